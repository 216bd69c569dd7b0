/*
 * Runs mod profiles and game preparation against the Sahteler test site, covering dependency
 * chains and per-version missing mods. It also covers enabling, disabling, adding and removing
 * mods, setting aside unknown files and downloading corrupt ones again, and hash checks on
 * download. The remaining tests cover where the mod list comes from, and the resource packs,
 * options and server list written before launch.
 */
package net.prilania.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sahte.SahteSite;

/** Modlar sayfasının eşitlemesi ve oyun hazırlığı, Modrinth ve site sahtelerine karşı. */
class ModlarTest {

    /**
     * JUnit makes one instance per test method, so the site is set up again for each test; one
     * test switches its mod endpoint off and restores it in finally.
     */
    private final SahteSite site = Sahteler.site();

    /** Uygulamanın kurduğu gibi ana pencere; Modlar sayfası onun içinde. */
    private static ModlarSayfasi sayfa(Depo depo) {
        Tema.kur(depo);
        Uzak.kur(depo);
        // The window's callbacks are no-ops; only its modlar page is used.
        return new AnaPencere(depo, "Deneme", new AnaPencere.Olaylar() {
            public void cikis() { }
            public void temaDegisti(String s) { }
        }).modlar;
    }

    private static Map<String, ModProfili.Kayit> kayitlar(ModProfili p) {
        // Keys records by slug; Collectors.toMap throws on a duplicate slug, so a profile holding
        // one mod twice fails the test.
        return p.kayitlar().stream().collect(Collectors.toMap(k -> k.slug, k -> k));
    }

    @Test
    void paketBagimliliklariylaEsitlenirEksikModBildirilir() throws Exception {
        ModlarSayfasi modlar = sayfa(Sahteler.depo(Sahteler.kalici("modlar")));
        // The progress callback is ignored. For 26.3 only entityculling has no matching file, and
        // it is reported in the result while the rest of the sync completes.
        ModProfili.Sonuc s = modlar.oyunIcinEsitle("26.3", (m, i, n) -> { });
        assertEquals(List.of("entityculling bu sürüm için yok (26.3)."), s.hatalar());
        var k = kayitlar(modlar.profilAl("26.3"));
        assertEquals(ModProfili.Kaynak.BAGIMLILIK, k.get("yacl").kaynak);                    // zoomify → yacl
        assertEquals(ModProfili.Kaynak.BAGIMLILIK, k.get("fabric-language-kotlin").kaynak);  // yacl → kotlin
        assertTrue(k.get("fabric-api").zorunlu);
        assertEquals("mc26.3-0.20.0-beta.1", k.get("lithium").surumNo);                       // alfa değil beta
        Path mods = modlar.profilAl("26.3").mods;
        // Every recorded file must exist on disk with the SHA-512 stored in its record.
        for (ModProfili.Kayit x : k.values())
            assertEquals(x.sha512, Modrinth.sha512(mods.resolve(x.dosya)), x.dosya);

        // 1.21.4'te yacl yok: onu isteyen zoomify zincirle düşer
        ModProfili.Sonuc eski = modlar.oyunIcinEsitle("1.21.4", (m, i, n) -> { });
        assertEquals(List.of("zoomify bu sürümde kurulamadı: gerekli bir kütüphane yok."), eski.hatalar());
        assertFalse(kayitlar(modlar.profilAl("1.21.4")).keySet().stream().anyMatch(x -> x.equals("zoomify") || x.equals("yacl")));

        // 1.21.11'de appleskin'in Forge kütüphanesi gerekliliği yok sayılır
        assertEquals(List.of(), modlar.oyunIcinEsitle("1.21.11", (m, i, n) -> { }).hatalar());
        assertTrue(kayitlar(modlar.profilAl("1.21.11")).containsKey("appleskin"));
    }

    @Test
    void acKapaEkleKaldir(@TempDir Path d) throws Exception {
        Depo depo = Sahteler.depo(d);
        ModListesi liste = ModListesi.getir(depo);
        ModProfili p = new ModProfili(depo, "26.3");
        // One sync fills the records; afterwards yacl is required only by Zoomify.
        p.esitle(liste, (m, i, n) -> { });
        var k = kayitlar(p);
        assertEquals(List.of("Zoomify"), p.gerektirenler(k.get("yacl").projeId));

        p.ac(k.get("zoomify").projeId, false);             // kapatınca yalnız ona gereken kütüphaneler de kapanır
        // A disabled mod stays in the same folder with a .disabled suffix added to its file name.
        assertTrue(Files.exists(p.mods.resolve(k.get("zoomify").dosya + ".disabled")));
        assertTrue(Files.exists(p.mods.resolve(k.get("yacl").dosya + ".disabled")));
        assertTrue(Files.exists(p.mods.resolve(k.get("fabric-api").dosya)));  // başka modların da kütüphanesi
        // With zoomify off, nothing is listed as requiring yacl any more.
        assertEquals(List.of(), p.gerektirenler(k.get("yacl").projeId));
        p.ac(k.get("fabric-api").projeId, false);          // zorunlu mod kapanmaz
        assertTrue(Files.exists(p.mods.resolve(k.get("fabric-api").dosya)));
        // Turning zoomify back on enables yacl again as well.
        p.ac(k.get("zoomify").projeId, true);
        assertTrue(Files.exists(p.mods.resolve(k.get("yacl").dosya)));
        assertTrue(kayitlar(new ModProfili(depo, "26.3")).get("zoomify").istek);          // kayıt diske yazıldı

        // sodium-extra is expected to be refused with an IOException; iris is accepted and
        // recorded with an empty version until the next sync.
        assertThrows(java.io.IOException.class, () -> p.ekle(liste, "sodium-extra"));
        p.ekle(liste, "iris");
        assertEquals("", kayitlar(p).get("iris").surumId);      // dosya sonraki eşitlemede iner
        p.esitle(liste, (m, i, n) -> { });
        ModProfili.Kayit iris = kayitlar(p).get("iris");
        assertTrue(Files.exists(p.mods.resolve(iris.dosya)));
        assertEquals(ModProfili.Kaynak.EKLENEN, iris.kaynak);
        p.kaldir(k.get("sodium").projeId);                  // paketten gelen kaldırılmaz
        p.kaldir(iris.projeId);
        // Removing the added mod deletes its file and record, while the removal request for the
        // pack mod sodium leaves it in place.
        assertFalse(Files.exists(p.mods.resolve(iris.dosya)));
        assertFalse(kayitlar(p).containsKey("iris"));
        assertTrue(kayitlar(p).containsKey("sodium"));
    }

    @Test
    void yabanciDosyaKenaraBozukDosyaYenidenIner(@TempDir Path d) throws Exception {
        Depo depo = Sahteler.depo(d);
        ModListesi liste = ModListesi.getir(depo);
        ModProfili p = new ModProfili(depo, "26.3");
        p.esitle(liste, (m, i, n) -> { });
        ModProfili.Kayit sodium = kayitlar(p).get("sodium");
        // Three disturbances: an unknown jar, a leftover .indiriliyor partial file, and a pack mod
        // overwritten with bad bytes.
        Files.writeString(p.mods.resolve("elle-atilmis.jar"), "x");
        Files.writeString(p.mods.resolve("yarim.jar.indiriliyor"), "x");
        Files.writeString(p.mods.resolve(sodium.dosya), "bozuk");
        List<String> inen = new ArrayList<>();
        // Only progress messages starting with İndiriliyor are collected, to count what gets
        // downloaded again.
        ModProfili.Sonuc s = p.esitle(liste, (m, i, n) -> { if (m != null && m.startsWith("İndiriliyor")) inen.add(m); });
        // The unknown jar is moved to mods-devre-disi next to mods, the partial file is deleted,
        // and only Sodium is downloaded again, ending with its recorded hash.
        assertEquals(List.of("elle-atilmis.jar"), s.yabancilar());
        assertTrue(Files.exists(p.kok.resolve("mods-devre-disi").resolve("elle-atilmis.jar")));
        assertFalse(Files.exists(p.mods.resolve("yarim.jar.indiriliyor")));
        assertEquals(List.of("İndiriliyor: Sodium"), inen);
        assertEquals(sodium.sha512, Modrinth.sha512(p.mods.resolve(sodium.dosya)));
    }

    @Test
    void sha512TutmayanIndirmeReddedilir(@TempDir Path d) throws Exception {
        Sahteler.site();
        // The best matching jade file for 26.3 is copied with a hash that cannot match, so the
        // download must fail with a SHA-512 message.
        Modrinth.Dosya f = Modrinth.enUygun("jade", "26.3");
        Modrinth.Dosya yanlis = new Modrinth.Dosya(f.projeId(), f.surumId(), f.surumNo(), f.adres(), f.ad(),
                "0".repeat(128), f.boyut(), f.gerekli());
        Path hedef = d.resolve(f.ad());
        var e = assertThrows(java.io.IOException.class, () -> Modrinth.indir(yanlis, hedef));
        assertTrue(e.getMessage().contains("SHA-512"), e.getMessage());
        // After the rejected download the folder is empty: neither the target nor a partial file
        // remains.
        try (var s = Files.list(d)) {
            assertEquals(0, s.count());
        }
    }

    @Test
    void modListesiSiteSonraKopyaSonraSurumleGelen(@TempDir Path d) throws Exception {
        Depo depo = Sahteler.depo(d);
        // The first call reads the site's list, which includes dynamic-fps as a 26.3 pack entry
        // with the flag false.
        assertTrue(ModListesi.getir(depo).paket("26.3").contains(new ModListesi.PaketModu("dynamic-fps", false)));
        try {
            // With the site's mod endpoint off, the copy saved in modlar.json by the earlier call
            // is used. Once that file is deleted, the list that ships with the jar is used; it
            // lacks lambdynamiclights but has a pack for every version in OynaCubugu.SURUMLER.
            site.modlarKapali(true);
            assertTrue(ModListesi.getir(depo).izinli().contains("lambdynamiclights"));   // son kopya
            Files.delete(d.resolve("modlar.json"));
            ModListesi jar = ModListesi.getir(depo);                                      // sürümle gelen
            assertFalse(jar.izinli().contains("lambdynamiclights"));
            assertTrue(jar.izinli().containsAll(List.of("iris", "jade")));
            for (var v : OynaCubugu.SURUMLER) assertFalse(jar.paket(v.ad()).isEmpty(), v.ad());
        } finally {
            // Switched back on in finally so that later code using the same site sees the endpoint
            // working.
            site.modlarKapali(false);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void oyunHazirligiPaketlerAyarlarSunucuListesi(@TempDir Path d) throws Exception {
        Depo depo = Sahteler.depo(d);
        ModListesi liste = ModListesi.getir(depo);
        Path kok = d.resolve("profil");
        Files.createDirectories(kok);
        // The player's own server entry is written first, as the only element of an NBT compound
        // list in servers.dat.
        Map<String, Object> benim = new java.util.LinkedHashMap<>(Map.of("name", "Benim", "ip", "benim.example"));
        Files.write(kok.resolve("servers.dat"), OyunHazirlik.Nbt.yaz(new java.util.LinkedHashMap<>(Map.of("servers",
                new OyunHazirlik.Nbt.Liste(OyunHazirlik.Nbt.COMPOUND, new ArrayList<>(List.of(benim)))))));

        // An empty list means no errors. Preparation fetches resource packs and writes lang and
        // pack lines into options.txt. It also puts the project server first with acceptTextures
        // set to 1, keeping the player's entry second.
        assertEquals(List.of(), OyunHazirlik.hazirla(kok, liste, "26.3", (m, i, n) -> { }));
        assertTrue(Files.exists(kok.resolve("resourcepacks/fresh-animations-1.10.1.zip")));
        assertTrue(Files.exists(kok.resolve("resourcepacks/stay-true-1.21.5-1.zip")));    // sürümsüz yedek
        List<String> options = Files.readAllLines(kok.resolve("options.txt"));
        assertTrue(options.contains("lang:tr_tr"));
        assertTrue(options.contains("resourcePacks:[\"vanilla\",\"file/fresh-animations-1.10.1.zip\"]"), options.toString());
        assertTrue(options.contains("incompatibleResourcePacks:[\"file/fresh-animations-1.10.1.zip\"]"));

        var kayit = (Map<String, Object>) OyunHazirlik.Nbt.oku(Files.readAllBytes(kok.resolve("servers.dat")));
        List<Object> sunucular = ((OyunHazirlik.Nbt.Liste) kayit.get("servers")).ogeler();
        assertEquals(2, sunucular.size());
        assertEquals(OyunHazirlik.SUNUCU, ((Map<String, Object>) sunucular.get(0)).get("ip"));
        assertEquals((byte) 1, ((Map<String, Object>) sunucular.get(0)).get("acceptTextures"));
        assertEquals("benim.example", ((Map<String, Object>) sunucular.get(1)).get("ip"));

        // Oyuncunun ayarları ezilmez; paketin adı değiştiyse options.txt'teki eski ad düzeltilir.
        Path kayitlar = kok.resolve("prilania-paketler.json");
        // Rewriting the recorded pack file name to an older one makes the recorded name differ
        // from the current pack.
        Files.writeString(kayitlar, Files.readString(kayitlar).replace("fresh-animations-1.10.1.zip", "fresh-animations-1.9.zip"));
        Files.writeString(kok.resolve("options.txt"), "guiScale:2\nresourcePacks:[\"vanilla\",\"file/fresh-animations-1.9.zip\"]\n");
        assertEquals(List.of(), OyunHazirlik.hazirla(kok, liste, "26.3", (m, i, n) -> { }));
        // guiScale is kept, the old pack name is rewritten to the current one, and neither a lang
        // nor an incompatibleResourcePacks line is added to the existing file.
        assertEquals(List.of("guiScale:2", "resourcePacks:[\"vanilla\",\"file/fresh-animations-1.10.1.zip\"]"),
                Files.readAllLines(kok.resolve("options.txt")));
        // A second run does not add the project server again; the list stays at two entries.
        assertEquals(2, ((OyunHazirlik.Nbt.Liste) ((Map<String, Object>) OyunHazirlik.Nbt.oku(
                Files.readAllBytes(kok.resolve("servers.dat")))).get("servers")).ogeler().size());

        // Boş listeli (öğe türü END) servers.dat: eklenen sunucuyla liste yine okunur.
        Files.write(kok.resolve("servers.dat"), OyunHazirlik.Nbt.yaz(new java.util.LinkedHashMap<>(Map.of("servers",
                new OyunHazirlik.Nbt.Liste((byte) 0, new ArrayList<>())))));
        assertEquals(List.of(), OyunHazirlik.hazirla(kok, liste, "26.3", (m, i, n) -> { }));
        // The project server becomes the first element of the formerly empty list, which still
        // reads back.
        assertEquals(OyunHazirlik.SUNUCU, ((Map<String, Object>) ((OyunHazirlik.Nbt.Liste) ((Map<String, Object>)
                OyunHazirlik.Nbt.oku(Files.readAllBytes(kok.resolve("servers.dat")))).get("servers")).ogeler().get(0)).get("ip"));
    }
}
