/*
 * Keeps one Minecraft version's mods folder in step with the server's list and records each
 * installed mod, keyed by project id, in prilania-modlar.json in the profile folder. esitle turns
 * pack and user-added slugs into files through Modrinth and follows required dependencies. It
 * drops mods whose libraries cannot be found, reuses files whose version id and SHA-512 match, and
 * downloads the rest. It then deletes files of records no longer wanted, lets uygula enable or
 * disable files by renaming them to .disabled, moves unrecorded files aside and writes the record.
 * ac, ekle and kaldir each change one record and write it at once. These methods synchronize on
 * the instance because they share the record map and the folder.
 */
package net.prilania.launcher;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Bir Minecraft sürümünün kendi mod klasörü: profil başına bir mods/.
 * Kurulan modlar prilania-modlar.json'da kaydedilir; mod dosyaları SHA-512 ile denetlenir.
 */
final class ModProfili {

    /**
     * PAKET comes from the server pack, EKLENEN was added by the user from the allowed list, and
     * BAGIMLILIK was pulled in only as a dependency. Only EKLENEN can be removed, and BAGIMLILIK
     * cannot be toggled directly.
     */
    enum Kaynak { PAKET, EKLENEN, BAGIMLILIK }

    /**
     * prilania-modlar.json'daki bir kayıt — bu sürüme ne takıldı, hangi dosya, hangi hash.
     * Kullanıcının "istek":false seçimi eşitlemelerde korunur.
     */
    static final class Kayit {
        String projeId;
        String slug;
        String ad;          // proje başlığı
        String aciklama;    // proje açıklaması
        String simge;       // proje simgesinin adresi
        String surumId;
        String surumNo;
        /**
         * The enabled file name, which yol extends with .disabled when needed.
         */
        String dosya;
        String sha512;
        Kaynak kaynak;
        boolean zorunlu;
        /**
         * istek is the user's wish and survives syncs, while acik is the state actually on disk as
         * set by uygula.
         */
        boolean istek = true;
        boolean acik = true;
        /** Bu modun gerektirdiği, kurulu projelerin kimlikleri. */
        List<String> gerekli = new ArrayList<>();

        /**
         * For example, dosya "x.jar" with acik false resolves to mods/x.jar.disabled.
         */
        Path yol(Path mods) {
            return mods.resolve(acik ? dosya : dosya + ".disabled");
        }
    }

    /**
     * hatalar holds user-facing messages, and yabancilar holds the names of unrecorded files moved
     * out of mods.
     */
    record Sonuc(List<String> hatalar, List<String> yabancilar) { }

    /**
     * A total of 0 signals that progress is not yet measurable, and a null ne signals completion.
     */
    interface Ilerleme { void durum(String ne, int bitti, int toplam); }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    final String mc;
    final Path kok;
    final Path mods;
    private final Path kayitDosyasi;
    /**
     * Keyed by projeId, and insertion order is kept so the file lists records in a stable order.
     */
    private final Map<String, Kayit> kayitlar = new LinkedHashMap<>();

    ModProfili(Depo depo, String mc) {
        this.mc = mc;
        this.kok = depo.profilKlasoru().resolve(mc);
        this.mods = kok.resolve("mods");
        this.kayitDosyasi = kok.resolve("prilania-modlar.json");
        // Existing records are loaded at construction, so every later call sees the previous
        // install.
        oku();
    }

    private void oku() {
        try {
            if (!Files.exists(kayitDosyasi)) return;
            List<Kayit> l = GSON.fromJson(Files.readString(kayitDosyasi),
                    new com.google.gson.reflect.TypeToken<List<Kayit>>() {}.getType());
            // If two records share a projeId, the later one wins.
            if (l != null) for (Kayit k : l) kayitlar.put(k.projeId, k);
        } catch (Exception e) {
            // bozuk kayıt: hiç kayıt yokmuş gibi davranılır
            kayitlar.clear();
        }
    }

    private void yaz() throws IOException {
        Files.createDirectories(kok);
        // Writing to a sibling file and moving it atomically means a reader never sees a
        // half-written record. A file system that cannot move atomically makes this throw.
        Path g = kayitDosyasi.resolveSibling("prilania-modlar.json.yeni");
        Files.writeString(g, GSON.toJson(new ArrayList<>(kayitlar.values())));
        Files.move(g, kayitDosyasi, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * The list is a copy, but the Kayit objects in it are the same live instances.
     */
    synchronized List<Kayit> kayitlar() { return new ArrayList<>(kayitlar.values()); }
    synchronized boolean kurulu() { return !kayitlar.isEmpty(); }

    /** Listeyi eşitler: eksiği indirir, değişmişi değiştirir, artığı — yalnız kayıtlı olanı —
     *  kaldırır. Dosya değişmediyse dokunulmaz. */
    synchronized Sonuc esitle(ModListesi liste, Ilerleme ilr) {
        var hatalar = new ArrayList<String>();
        var yabancilar = new ArrayList<String>();
        try {
            Files.createDirectories(mods);
            ilr.durum("Mod listesi denetleniyor", 0, 0);

            // İstenenler: paket + önceki eklentiler (izinli listeden düşmüşse bildirilerek kaldırılır).
            var kokler = new LinkedHashMap<String, Kaynak>();
            // Holds pack slugs, which are matched later against each record's slug, not its
            // project id.
            var zorunlu = new HashSet<String>();
            for (ModListesi.PaketModu p : liste.paket(mc)) {
                kokler.put(p.id(), Kaynak.PAKET);
                if (p.zorunlu()) zorunlu.add(p.id());
            }
            // Kullanıcının önceki açık/kapalı seçimleri slug'a göre korunur.
            var eskiIstek = new LinkedHashMap<String, Boolean>();
            for (Kayit k : kayitlar.values()) {
                // Dependencies keep no wish because uygula enables them only through the mods that
                // need them.
                if (k.slug != null && k.kaynak != Kaynak.BAGIMLILIK) eskiIstek.put(k.slug, k.istek);
                // A user-added mod becomes a root again only while it is still allowed. A pack
                // entry with the same slug takes precedence over it.
                if (k.kaynak == Kaynak.EKLENEN && !kokler.containsKey(k.slug)) {
                    if (liste.izinli().contains(k.slug)) kokler.put(k.slug, Kaynak.EKLENEN);
                    else hatalar.add(k.ad + " artık izinli listede değil, kaldırıldı.");
                }
            }

            // Zincir: istenenlerin 'gerekli' bağımlılıkları izinli listede olmasalar da çekilir.
            var istenen = new LinkedHashMap<String, Modrinth.Dosya>();
            var kaynak = new LinkedHashMap<String, Kaynak>();
            var slug = new LinkedHashMap<String, String>();
            Deque<String> kuyruk = new ArrayDeque<>();
            for (var e : kokler.entrySet()) {
                // A root with no file for this version is reported and skipped.
                Modrinth.Dosya d = Modrinth.enUygun(e.getKey(), mc);
                if (d == null) {
                    hatalar.add(e.getKey() + " bu sürüm için yok (" + mc + ").");
                    continue;
                }
                // From here on everything is keyed by project id, and slug maps roots back to the
                // id they were listed under.
                istenen.put(d.projeId(), d);
                kaynak.put(d.projeId(), e.getValue());
                slug.put(d.projeId(), e.getKey());
                kuyruk.addAll(d.gerekli());
            }

            // Her bağımlılığı hangi projelerin istediği.
            var isteyen = new LinkedHashMap<String, Set<String>>();
            // Only the edges from roots are recorded here. The edges from dependencies are added
            // as they are resolved below.
            for (Modrinth.Dosya d : istenen.values()) {
                for (String g : d.gerekli())
                    isteyen.computeIfAbsent(g, x -> new HashSet<>()).add(d.projeId());
            }
            // Bağımlılıklar çözülür; bu sürüm için bulunamayanlar eksik sayılır.
            var eksik = new HashSet<String>();
            while (!kuyruk.isEmpty()) {
                String id = kuyruk.poll();
                // Skipping ids already resolved or known missing keeps cyclic dependencies from
                // looping forever.
                if (istenen.containsKey(id) || eksik.contains(id)) continue;
                Modrinth.Dosya d = Modrinth.enUygun(id, mc);
                if (d == null) {
                    // A project whose loaders lack "fabric" is neither installed nor counted
                    // missing, so the mods requiring it stay. If the project lookup returns
                    // nothing, the id counts as missing.
                    Modrinth.Proje p = Modrinth.projeler(List.of(id)).get(id);
                    // Fabric için olmayan bağımlılık atlanır.
                    if (p != null && !p.yukleyiciler().contains("fabric")) continue;
                    eksik.add(id);
                    continue;
                }
                istenen.put(id, d);
                kaynak.put(id, Kaynak.BAGIMLILIK);
                for (String g : d.gerekli()) isteyen.computeIfAbsent(g, x -> new HashSet<>()).add(id);
                kuyruk.addAll(d.gerekli());
            }
            // Eksik bir kütüphaneyi gerektirenler zincirleme olarak kurulumdan düşürülür.
            Deque<String> dusurulen = new ArrayDeque<>(eksik);
            var dusen = new HashSet<String>();
            while (!dusurulen.isEmpty()) {
                String eksikId = dusurulen.poll();
                for (String pId : isteyen.getOrDefault(eksikId, Set.of())) {
                    // dusen makes each project drop and requeue only once.
                    if (!dusen.add(pId)) continue;
                    Modrinth.Dosya d = istenen.remove(pId);
                    // Only roots get a message, since the user never chose a dependency directly.
                    if (kaynak.get(pId) != Kaynak.BAGIMLILIK)
                        hatalar.add(slug.getOrDefault(pId, d == null ? pId : d.ad())
                                + " bu sürümde kurulamadı: gerekli bir kütüphane yok.");
                    dusurulen.add(pId);
                }
            }
            // Yalnız düşürülen öğelerce istenen bağımlılıklar kurulmaz.
            for (var e : isteyen.entrySet()) {
                // This single pass removes dependencies whose every requester was dropped. The
                // requester sets are never empty, so allMatch never succeeds vacuously.
                if (kaynak.get(e.getKey()) == Kaynak.BAGIMLILIK && e.getValue().stream().allMatch(dusen::contains))
                    istenen.remove(e.getKey());
            }

            // Doğrulama + eksiği indir. Eşleşenler temiz kabul edilerek indirilmez.
            var bilgi = Modrinth.projeler(istenen.keySet());
            // The total counts reused files as well as downloads.
            int bitti = 0, toplam = istenen.size();
            var yeni = new LinkedHashMap<String, Kayit>();
            for (Modrinth.Dosya d : istenen.values()) {
                bitti++;
                Kayit eski = kayitlar.get(d.projeId());
                Modrinth.Proje p = bilgi.get(d.projeId());
                var k = new Kayit();
                k.projeId = d.projeId();
                k.slug = slug.getOrDefault(d.projeId(), p == null ? null : p.slug());
                k.ad = p == null ? d.ad() : p.ad();
                k.aciklama = p == null ? null : p.aciklama();
                k.simge = p == null ? null : p.simge();
                k.kaynak = kaynak.get(d.projeId());
                k.zorunlu = k.slug != null && zorunlu.contains(k.slug);
                // A required mod is always wished. Otherwise the earlier choice is kept by slug,
                // and new mods default to wished.
                k.istek = k.zorunlu || eskiIstek.getOrDefault(k.slug, true);
                k.surumId = d.surumId();
                k.surumNo = d.surumNo();
                k.dosya = d.ad();
                k.sha512 = d.sha512();
                k.gerekli = new ArrayList<>(d.gerekli());
                // Only ids that survived resolution are kept, so uygula never follows an edge to
                // an uninstalled project.
                k.gerekli.removeIf(g -> !istenen.containsKey(g));

                // Önce açık kurulur; uygula() sonra istek ve bağımlılıklara göre kapatır.
                k.acik = true;

                Path hedef = mods.resolve(d.ad());
                Path mevcut = eski == null ? null : eski.yol(mods);
                // A file is reused only if the version id is unchanged, the file exists under its
                // recorded name and its hash matches. The empty surumId set by ekle therefore
                // always forces a download.
                boolean saglam = eski != null && eski.surumId.equals(d.surumId())
                        && Files.exists(mevcut) && d.sha512().equalsIgnoreCase(Modrinth.sha512(mevcut));
                if (saglam) {
                    // A reused file that was disabled is renamed to the enabled name, and uygula
                    // may rename it back.
                    if (!mevcut.equals(hedef)) // .disabled'dan açılırken
                        Files.move(mevcut, hedef, StandardCopyOption.REPLACE_EXISTING);
                } else {
                    ilr.durum("İndiriliyor: " + k.ad, bitti, toplam);
                    // The new file goes under the enabled name, and an older file under a
                    // different name is removed afterwards.
                    Modrinth.indir(d, hedef);
                    if (mevcut != null && !mevcut.equals(hedef)) Files.deleteIfExists(mevcut);
                }
                yeni.put(k.projeId, k);
            }

            // Listede kalmayan kayıtlı dosyalar kaldırılır.
            for (Kayit k : kayitlar.values()) {
                if (yeni.containsKey(k.projeId)) continue;
                Files.deleteIfExists(mods.resolve(k.dosya));
                Files.deleteIfExists(mods.resolve(k.dosya + ".disabled"));
            }
            // The records are swapped only after every download succeeded. An IOException earlier
            // leaves the map and the file as they were.
            kayitlar.clear();
            kayitlar.putAll(yeni);

            // uygula and yabancilariAyikla both need the new records, and yaz runs last to save
            // the acik states they set.
            uygula();
            yabancilar.addAll(yabancilariAyikla());
            yaz();
            ilr.durum(null, toplam, toplam);
        } catch (IOException g) {
            hatalar.add("Modlar eşitlenemedi: " + (g.getMessage() == null ? "bağlantı hatası" : g.getMessage()));
        }
        return new Sonuc(hatalar, yabancilar);
    }

    /**
     * İstenen ya da zorunlu modlar ve onların gerektirdikleri açılır;
     * geri kalanlar .disabled adıyla kapatılır.
     */
    private void uygula() throws IOException {
        // A breadth-first walk starts from wished or required non-dependency mods and follows
        // gerekli. If A is wished, A requires B and B requires C, then all three are enabled. If A
        // is unwished, B and C are disabled unless another enabled mod needs them.
        var acik = new HashSet<String>();
        Deque<String> k = new ArrayDeque<>();
        for (Kayit x : kayitlar.values())
            if (x.kaynak != Kaynak.BAGIMLILIK && (x.istek || x.zorunlu)) k.add(x.projeId);
        while (!k.isEmpty()) {
            String id = k.poll();
            if (!acik.add(id)) continue;
            Kayit x = kayitlar.get(id);
            // An id in gerekli may have no record, and it is then just marked without being
            // followed.
            if (x != null) k.addAll(x.gerekli);
        }
        for (Kayit x : kayitlar.values()) {
            boolean olmali = acik.contains(x.projeId);
            // A file already in the right state that exists on disk is left alone.
            if (olmali == x.acik && Files.exists(x.yol(mods))) continue;
            // The enabled name is preferred when both names exist.
            Path simdi = Files.exists(mods.resolve(x.dosya)) ? mods.resolve(x.dosya)
                    : mods.resolve(x.dosya + ".disabled");
            // acik follows the target state even when neither file exists.
            x.acik = olmali;
            if (Files.exists(simdi) && !simdi.equals(x.yol(mods)))
                Files.move(simdi, x.yol(mods), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Bu projeyi gerektiren açık modların adları. */
    synchronized List<String> gerektirenler(String projeId) {
        var l = new ArrayList<String>();
        for (Kayit x : kayitlar.values())
            if (x.acik && !x.projeId.equals(projeId) && x.gerekli.contains(projeId)) l.add(x.ad);
        return l;
    }

    /** Açma/kapama yalnız dosya adını değiştirir, yeniden indirme yok. */
    synchronized void ac(String projeId, boolean ac) throws IOException {
        Kayit x = kayitlar.get(projeId);
        // Required and dependency records are ignored without error.
        if (x == null || x.zorunlu || x.kaynak == Kaynak.BAGIMLILIK) return;
        x.istek = ac;
        uygula();
        yaz();
    }

    /** İzinli listeden mod ekler; dosya sonraki eşitlemede indirilir. */
    synchronized void ekle(ModListesi liste, String slug) throws IOException {
        if (!liste.izinli().contains(slug))
            throw new IOException("Bu mod izinli listede değil.");
        // Adding a slug already recorded does nothing.
        for (Kayit x : kayitlar.values()) if (slug.equals(x.slug)) return;
        Modrinth.Dosya d = Modrinth.enUygun(slug, mc);
        if (d == null) throw new IOException("Bu mod " + mc + " için yok.");
        var k = new Kayit();
        k.projeId = d.projeId();
        k.slug = slug;
        // The slug stands in as the name until the next sync fills in the project title.
        k.ad = slug;
        k.kaynak = Kaynak.EKLENEN;
        k.surumId = "";      // boş: sonraki eşitleme dosyayı indirir
        k.dosya = d.ad();
        k.acik = false;       // dosya henüz yok
        kayitlar.put(k.projeId, k);
        yaz();
    }

    synchronized void kaldir(String projeId) throws IOException {
        Kayit x = kayitlar.get(projeId);
        // Removal does not run uygula, so the dependencies this mod enabled keep their state until
        // the next toggle or sync.
        if (x == null || x.kaynak != Kaynak.EKLENEN) return; // paketten gelen kaldırılmaz, açılır/kapanır
        Files.deleteIfExists(mods.resolve(x.dosya));
        Files.deleteIfExists(mods.resolve(x.dosya + ".disabled"));
        kayitlar.remove(projeId);
        yaz();
    }

    /** mods'ta kaydı olmayan dosyalar mods-devre-disi'ne taşınır; yarım indirmeler silinir.
     *  Taşınanların adları döner. */
    private List<String> yabancilariAyikla() throws IOException {
        var bu = new HashSet<String>();
        // Both the enabled and the disabled name count as belonging to a record.
        for (Kayit x : kayitlar.values()) { bu.add(x.dosya); bu.add(x.dosya + ".disabled"); }
        var l = new ArrayList<String>();
        Path kenar = kok.resolve("mods-devre-disi");
        try (var akis = Files.newDirectoryStream(mods)) {
            for (Path p : akis) {
                String ad = p.getFileName().toString();
                if (Files.isDirectory(p) || bu.contains(ad)) continue;
                // Partial downloads are deleted rather than moved aside.
                if (ad.endsWith(".indiriliyor")) { Files.deleteIfExists(p); continue; }
                Files.createDirectories(kenar);
                // A file of the same name already in mods-devre-disi is overwritten.
                Files.move(p, kenar.resolve(ad), StandardCopyOption.REPLACE_EXISTING);
                l.add(ad);
            }
        }
        return l;
    }
}
