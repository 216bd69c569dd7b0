/*
 * JUnit tests for installing and launching the game against the fake Mojang and Fabric servers
 * that Sahteler.site() starts, plus the pure helpers for manifest rules, Maven paths, argument
 * splitting, command building and Java detection. Each test that touches disk gets a fresh
 * @TempDir and opens a Depo on it through Sahteler.depo. That call points the prilania.klasor
 * system property at the folder, so values written with depo.yaz reach the OyunKurulum, OyunBaslat
 * and OyunDene calls made afterwards. Several tests set JAVA_YOL to the JVM running the tests and
 * JAVA_UYUMLULUK_ATLA to true, so kur returns that JVM without a version check and without
 * downloading a runtime.
 */
package net.prilania.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Kurulum ve başlatma: Mojang/Fabric sahtelerine karşı ve komut kuralları. */
class OyunTest {

    /**
     * The java binary of the JVM running these tests, used as a Java that is known to start.
     */
    private static final Path JAVA = Path.of(System.getProperty("java.home"), "bin", "java");

    @Test
    void oyunDeneEsitlerKurarBaslatir(@TempDir Path d) throws Exception {
        Sahteler.site();
        // JAVA_ARGUMAN entries are added to the game's JVM command, as komutJvmArgumanKurallari
        // shows, so this property reaches the launched game process.
        Sahteler.depo(d).yaz(Ayar.JAVA_ARGUMAN, "-Dprilania.sahte.sure=0");
        PrintStream eski = System.out;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // OyunDene prints to System.out, so output is captured into a UTF-8 buffer to search it.
        // The finally block restores the real stream even when main throws; otherwise later tests
        // would print into this buffer.
        System.setOut(new PrintStream(b, true, StandardCharsets.UTF_8));
        try {
            OyunDene.main(new String[] {d.toString(), "26.3", "Deneme", "60"});
        } finally {
            System.setOut(eski);
        }
        String c = b.toString(StandardCharsets.UTF_8);
        // No JAVA_YOL is set here, so the printed command must use the runtime installed under
        // oyun/runtime from the fake runtime list rather than the test JVM.
        assertTrue(c.contains("java " + d.resolve("oyun/runtime/java-runtime-epsilon/bin/java")), c);
        assertTrue(c.contains("cikis: 0"), c);
        assertTrue(c.contains("Kullanıcı: Deneme"), c);                                    // oyunun kendi çıktısı
        assertTrue(c.contains("Sunucuya bağlanılıyor: " + OyunBaslat.SUNUCU), c);
        // The game's log is looked up under the version's profile folder profiller/26.3, so the
        // run must have written its log there.
        assertTrue(Files.readString(OyunBaslat.logDosyasi(d.resolve("profiller/26.3"))).contains("Stopping!"));
    }

    @Test
    void secilenEskiJavaReddedilirDenetimAtlanabilir(@TempDir Path d) throws Exception {
        Sahteler.site();
        Depo depo = Sahteler.depo(d);
        depo.yaz(Ayar.JAVA_YOL, JAVA.toString());
        int gerek = 25; // sahtede 26.3
        // The rejection can only be observed on a test JVM older than the required major version.
        // On newer JVMs only the skip path below is exercised.
        if (Runtime.version().feature() < gerek) {
            var e = assertThrows(IOException.class, () -> new OyunKurulum(depo, (a, o) -> { }).kur("26.3"));
            assertTrue(e.getMessage().contains("Java " + gerek + " gerekiyor"), e.getMessage());
        }
        // With the compatibility check skipped, the same old Java must be accepted and returned
        // unchanged by h.java().
        depo.yaz(Ayar.JAVA_UYUMLULUK_ATLA, "true");
        OyunKurulum.Hazir h = new OyunKurulum(depo, (a, o) -> { }).kur("26.3");
        assertEquals(JAVA, h.java());
        assertTrue(h.classpath().stream().noneMatch(p -> p.toString().contains("natives-windows")));
        // Skipping the check does not excuse a missing binary: a path that does not exist must
        // still fail installation.
        depo.yaz(Ayar.JAVA_YOL, d.resolve("yok/java").toString());
        assertThrows(IOException.class, () -> new OyunKurulum(depo, (a, o) -> { }).kur("26.3"));
    }

    @Test
    void ayniOzetliVarliklarBirKezIndirilir(@TempDir Path d) throws Exception {
        Sahteler.site();
        Depo depo = Sahteler.depo(d);
        depo.yaz(Ayar.JAVA_YOL, JAVA.toString());
        depo.yaz(Ayar.JAVA_UYUMLULUK_ATLA, "true");
        AtomicInteger indirilen = new AtomicInteger();   // icons/ ve minecraft/icons/ aynı nesne
        new OyunKurulum(depo, (a, o) -> {
            // Counts only progress reports under the asset label whose second value is positive.
            if (a.equals("Ses ve dokular indiriliyor") && o > 0) indirilen.incrementAndGet();
        }).kur("26.3");
        try (var s = Files.list(d.resolve("oyun/assets/objects"))) {
            // Summing the entries of every subfolder of assets/objects counts the object files on
            // disk. Equality with the counter means an object shared by several asset names was
            // downloaded only once.
            assertEquals(s.mapToLong(k -> k.toFile().list().length).sum(), indirilen.get());
        }
    }

    @Test
    void sha1TutmayanKutuphaneReddedilir(@TempDir Path d) throws Exception {
        Sahteler.site();
        JsonObject m = OyunKurulum.json(OyunKurulum.MANIFEST);
        String adres = m.getAsJsonArray("versions").get(0).getAsJsonObject().get("url").getAsString();
        JsonObject a = OyunKurulum.json(adres).getAsJsonArray("libraries").get(0).getAsJsonObject()
                .getAsJsonObject("downloads").getAsJsonObject("artifact");
        Path hedef = d.resolve("lib.jar");
        // The real URL and size are passed with a digest other than that of the served bytes, so
        // only checksum verification can make the download fail.
        var e = assertThrows(IOException.class, () -> OyunKurulum.tekIndir(new OyunKurulum.Is(
                a.get("url").getAsString(), hedef, "0".repeat(40), a.get("size").getAsLong(), false)));
        assertTrue(e.getMessage().contains("doğrulanamadı"), e.getMessage());
        // The target folder must remain empty: a failed download may leave neither the jar nor any
        // temporary file behind.
        try (var s = Files.list(d)) {
            assertEquals(0, s.count());
        }
    }

    private static JsonArray kural(String json) {
        return JsonParser.parseString(json).getAsJsonArray();
    }

    @Test
    void manifestKurallariVeMavenYollari() {
        // baska is an OS name that is guaranteed to differ from the current one, so an allow rule
        // for it must not match.
        String os = OyunKurulum.os(), baska = os.equals("windows") ? "linux" : "windows";
        // A missing rule list counts as allowed.
        assertTrue(OyunKurulum.kurallar(null, Map.of()));
        assertTrue(OyunKurulum.kurallar(kural("[{\"action\":\"allow\",\"os\":{\"name\":\"" + os + "\"}}]"), Map.of()));
        assertFalse(OyunKurulum.kurallar(kural("[{\"action\":\"allow\",\"os\":{\"name\":\"" + baska + "\"}}]"), Map.of()));
        // A later matching disallow overrides an earlier unconditional allow, so the result
        // follows the last rule that matches.
        assertFalse(OyunKurulum.kurallar(kural("[{\"action\":\"allow\"},{\"action\":\"disallow\",\"os\":{\"name\":\""
                + os + "\"}}]"), Map.of()));
        // An arch rule matches only when os.arch is exactly x86, so the expected result is
        // computed from the host.
        assertEquals(System.getProperty("os.arch").equals("x86"),
                OyunKurulum.kurallar(kural("[{\"action\":\"allow\",\"os\":{\"arch\":\"x86\"}}]"), Map.of()));
        JsonArray ozellik = kural("[{\"action\":\"allow\",\"features\":{\"is_quick_play_multiplayer\":true}}]");
        assertTrue(OyunKurulum.kurallar(ozellik, Map.of("is_quick_play_multiplayer", true)));
        // A feature rule matches only when the feature is present in the map with the same value.
        // An empty map means not allowed.
        assertFalse(OyunKurulum.kurallar(ozellik, Map.of()));

        // The group's dots become slashes, followed by artifact, version and artifact-version.jar.
        assertEquals("net/fabricmc/fabric-loader/0.17.3/fabric-loader-0.17.3.jar",
                OyunKurulum.maven("net.fabricmc:fabric-loader:0.17.3"));
        // A fourth part is a classifier appended after a hyphen.
        assertEquals("org/lwjgl/lwjgl/3.3.3/lwjgl-3.3.3-natives-linux.jar", OyunKurulum.maven("org.lwjgl:lwjgl:3.3.3:natives-linux"));
        // A trailing @ext replaces the default jar extension: a.b:c:1:x@zip becomes
        // a/b/c/1/c-1-x.zip.
        assertEquals("a/b/c/1/c-1-x.zip", OyunKurulum.maven("a.b:c:1:x@zip"));
    }

    @Test
    void argumanBolme() {
        // bol splits on runs of whitespace and honours both quote kinds. Quotes are removed, ""
        // yields an empty argument, and a double quote inside single quotes is kept literally.
        assertEquals(List.of("-Da=1", "iki kelime", "tek tırnak", "", "a\"b"),
                OyunBaslat.bol("  -Da=1 \"iki kelime\" 'tek tırnak' \"\" 'a\"b'  "));
        assertEquals(List.of(), OyunBaslat.bol("   "));
    }

    @Test
    void komutJvmArgumanKurallari(@TempDir Path d) throws Exception {
        Depo depo = Sahteler.depo(d);
        JsonObject vanilla = JsonParser.parseString("{\"arguments\":{"
                + "\"default-user-jvm\":[{\"rules\":[{\"action\":\"allow\"}],\"value\":[\"-Xmx2G\",\"-XX:+UseG1GC\"]}],"
                + "\"jvm\":[\"-cp\",\"${classpath}\"],\"game\":[\"--username\",\"${auth_player_name}\","
                + "{\"rules\":[{\"action\":\"allow\",\"features\":{\"is_quick_play_multiplayer\":true}}],"
                + "\"value\":[\"--quickPlayMultiplayer\",\"${quickPlayMultiplayer}\"]}]}}").getAsJsonObject();
        JsonObject fabric = JsonParser.parseString("{\"id\":\"fabric-x\",\"mainClass\":\"Ana\"}").getAsJsonObject();
        // Hazir is built by hand, so command building is tested without any download.
        OyunKurulum.Hazir h = new OyunKurulum.Hazir("26.3", vanilla, fabric, JAVA, List.of(d.resolve("a.jar")),
                d.resolve("istemci.jar"), d.resolve("assets"), "30");

        List<String> k = OyunBaslat.komut(h, depo, d.resolve("profil"), "Deneme", true);
        // The manifest's -Xmx2G is replaced by the launcher's memory flags -Xmx4096M and -Xms512M,
        // while -XX:+UseG1GC from default-user-jvm is kept. The classpath joins the libraries and
        // then the client jar with the platform path separator. The last komut argument being true
        // adds the quick-play arguments for OyunBaslat.SUNUCU.
        assertEquals(List.of(JAVA.toString(), "-Xmx4096M", "-Xms512M", "-XX:+UseG1GC", "-cp",
                d.resolve("a.jar") + java.io.File.pathSeparator + d.resolve("istemci.jar"), "Ana",
                "--username", "Deneme", "--quickPlayMultiplayer", OyunBaslat.SUNUCU), k);

        depo.yaz(Ayar.JAVA_ARGUMAN, "-XX:+UseZGC -Xmx1G -Dx=\"a b\"");   // kendi GC'si: varsayılanlar eklenmez
        depo.yaz(Ayar.BELLEK_MAX, "3072");
        depo.yaz(Ayar.KOMUT_SARMALAYICI, "prime-run");
        depo.yaz(Ayar.MC_TAM_EKRAN, "true");
        k = OyunBaslat.komut(h, depo, d.resolve("profil"), "Deneme", false);
        // The wrapper command comes before java, and BELLEK_MAX 3072 yields -Xmx3072M. Index 5,
        // the classpath, is skipped by the two sublists.
        assertEquals(List.of("prime-run", JAVA.toString(), "-Xmx3072M", "-Xms512M", "-cp"), k.subList(0, 5));
        // The user's -Xmx1G is absent because the launcher's own heap flag wins. The user
        // arguments come after the classpath and before the main class, with quotes removed.
        // --fullscreen follows from MC_TAM_EKRAN, and there is no quick play because the last
        // komut argument is false.
        assertEquals(List.of("-XX:+UseZGC", "-Dx=a b", "Ana", "--username", "Deneme", "--fullscreen"), k.subList(6, k.size()));
    }

    @Test
    void javaBulunurDenenir(@TempDir Path d) throws Exception {
        assertEquals(17, JavaBul.ana("17.0.9"));
        // The legacy 1.x scheme maps "1.8.0_502" to 8, while an unparseable string gives 0.
        assertEquals(8, JavaBul.ana("1.8.0_502"));
        assertEquals(21, JavaBul.ana("21"));
        assertEquals(0, JavaBul.ana("bilinmiyor"));
        assertEquals(Runtime.version().feature(), JavaBul.bilgi(JAVA).ana());
        // A path with no binary gives null instead of throwing.
        assertNull(JavaBul.bilgi(d.resolve("java")));
        // dene returns null when Java starts with the given settings, and an error message
        // otherwise.
        assertNull(JavaBul.dene(JAVA, 64, 128, ""));
        assertTrue(JavaBul.dene(JAVA, 64, 128, "-XX:+BoyleBirAyarYok").startsWith("Java bu ayarlarla açılmadı"));
        assertTrue(JavaBul.dene(d.resolve("java"), 64, 128, "").startsWith("Bu Java çalıştırılamadı"));
        // toRealPath resolves links, so the candidate list is expected to hold the resolved path
        // of the test JVM.
        assertTrue(JavaBul.adaylar(Sahteler.depo(d)).contains(JAVA.toRealPath()));
    }
}
