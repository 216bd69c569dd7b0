package net.prilania.launcher;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.stream.Stream;

/** Launcher ve oyun kurulumunun güncellenmesi: surum.json okunur, daha yeniyse kurulum
 *  önbelleğe indirilip SHA-256'sı doğrulanır, sonra çalıştırılır.
 *  Önbellekte sağlaması tutan kurulum varsa yeniden indirilmez, onun yolu döner. */
final class Guncelleme {

    /**
     * Overridable with the prilania.guncelleme system property. File names are appended directly,
     * so the value must end with "/".
     */
    static final String KOK = System.getProperty("prilania.guncelleme", "https://updates.example/apps/main/public/indir/launcher/");

    /** exe/exeSha/jar null olabilir: surum.json'da ilgili bölüm yoksa. */
    record Bilgi(String surum, String exe, String exeSha, String jar) {}

    /**
     * NORMAL follows redirects but never from https to http.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    private Guncelleme() {}

    /** Daha yeni sürüm varsa Bilgi; yoksa ya da ulaşılamazsa null (yenileme sessiz). */
    static Bilgi kontrol() {
        try {
            HttpResponse<String> r = HTTP.send(HttpRequest.newBuilder(
                            URI.create(KOK + "surum.json"))
                            .timeout(Duration.ofSeconds(15))
                            .header("User-Agent", "PrilaniaLauncher/" + Uygulama.SURUM)
                            // ara önbellekten eski dosya gelmesin
                            .header("Cache-Control", "no-cache")
                            .build(),
                    HttpResponse.BodyHandlers.ofString());
            // Any non-200 answer counts as "no update" rather than an error.
            if (r.statusCode() != 200) return null;
            JsonObject j = JsonParser.parseString(r.body()).getAsJsonObject();
            // A missing "surum" key throws here and ends in the catch below, so the result is
            // null.
            String s = j.get("surum").getAsString();
            if (!yeni(s, Uygulama.SURUM)) return null;
            // eksik bölümlerin alanları null kalır
            JsonObject w = j.has("windows") ? j.getAsJsonObject("windows") : null;
            JsonObject jar = j.has("jar") ? j.getAsJsonObject("jar") : null;
            // If a present "windows" section lacks "dosya" or "sha256", the whole check fails and
            // returns null.
            return new Bilgi(s, w == null ? null : w.get("dosya").getAsString(),
                    w == null ? null : w.get("sha256").getAsString(),
                    jar == null ? null : jar.get("dosya").getAsString());
        } catch (Exception e) {
            // Network, parse and missing-field failures all look the same to the caller as "no
            // update".
            return null;
        }
    }

    /** Sürüm karşılaştırma: nokta-ayraçlı sayısal.
     *  Ayrıştırılamayan her durum "güncelleme yok" = false. */
    static boolean yeni(String uzak, String mevcut) {
        // sayısal olmayan yerel sürüm güncellenmez
        if (mevcut == null || !mevcut.matches("[0-9.]+") || uzak == null) return false;
        // "1.10" vs "1.9" gives 10 > 9, so true. "1.2" vs "1.2.0" gives false, because missing
        // parts count as 0.
        String[] a = uzak.split("\\."), b = mevcut.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x, y;
            try {
                x = i < a.length ? Integer.parseInt(a[i]) : 0;
                y = i < b.length ? Integer.parseInt(b[i]) : 0;
            } catch (NumberFormatException e) {
                // A non-numeric or empty part on either side, e.g. "1..2", means no update.
                return false;
            }
            // The first differing part decides. Later parts are never looked at.
            if (x != y) return x > y;
        }
        return false;
    }

    /** Kurulu ortamı kendiliğinden güncelleyebiliyor muyuz: Windows'ta exe ile kurulmuş mu?
     *  (Kurulum klasörü = java.home'un bir üstü.) */
    static Path kurulum() {
        // PrilaniaLauncher.jar ve Prilania.exe'si olmayan kurulum uygulama-içi güncellenemez
        if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win")) return null;
        // An empty java.home has no parent, so k is null and the result is null.
        Path jh = Path.of(System.getProperty("java.home", ""));
        Path k = jh.getParent();
        return (k != null && Files.exists(k.resolve("PrilaniaLauncher.jar"))
                && Files.exists(k.resolve("Prilania.exe"))) ? k : null;
    }

    /** Kurulum exe'sini önbelleğe indir, SHA-256'sını doğrula. Geçmiş hatalı/yarım indirmeler
     *  silinir; aynı sürümün sağlam dosyası varsa yeniden indirilmez. İlerleme 0-100 bildirilir. */
    static Path indir(Depo depo, Bilgi b, Consumer<Integer> ilerleme) throws Exception {
        // Dosya adı kök'e birleştiriliyor (path traversal savunması): yalnız kurulum exe'si kabul edilir
        if (b.exe() == null || !b.exe().matches("Prilania-Kurulum-[0-9.]+\\.exe") || b.exeSha() == null) {
            // The pattern allows no path separators, so resolving the name below cannot leave the
            // cache folder.
            throw new IllegalStateException("Kurulum dosyası bulunamadı");
        }
        Path klasor = depo.klasor().resolve("onbellek").resolve("guncelleme");
        Files.createDirectories(klasor);
        Path hedef = klasor.resolve(b.exe());
        // A cache hit needs a matching hash. A file with a wrong hash falls through and is deleted
        // below.
        if (Files.exists(hedef) && b.exeSha().equalsIgnoreCase(sha256(hedef))) return hedef;
        // Önceki/hatalı kalıntıları temizle — disk dolduran eski sürümler birikmesin
        try (Stream<Path> s = Files.list(klasor)) {
            // This runs only after a cache miss. It removes every file here, including other
            // versions and partial ".indiriliyor" files.
            for (Path p : s.toList()) Files.deleteIfExists(p);
        }
        HttpResponse<InputStream> r = HTTP.send(HttpRequest.newBuilder(
                        URI.create(KOK + b.exe()))
                        .timeout(Duration.ofMinutes(15))
                        .header("User-Agent", "PrilaniaLauncher/" + Uygulama.SURUM)
                        .build(),
                HttpResponse.BodyHandlers.ofInputStream());
        if (r.statusCode() != 200) {
            // The unread body is closed so the connection is released before throwing.
            r.body().close();
            throw new IllegalStateException("İndirme hatası (" + r.statusCode() + ")");
        }
        // This is -1 when the header is absent. Progress is then never reported.
        long toplam = r.headers().firstValueAsLong("Content-Length").orElse(-1);
        // Data goes to a temporary name first, so the target name never holds unverified bytes.
        Path gecici = klasor.resolve(b.exe() + ".indiriliyor");
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        try (InputStream in = r.body(); OutputStream out = Files.newOutputStream(gecici)) {
            byte[] tampon = new byte[65536];
            long okunan = 0;
            int n, son = -1;
            while ((n = in.read(tampon)) > 0) {
                out.write(tampon, 0, n);
                md.update(tampon, 0, n);
                okunan += n;
                if (toplam > 0) {
                    // For example, 32 768 of 65 536 bytes gives 50. It is reported only on change,
                    // so there are at most about 101 callbacks.
                    int y = (int) (okunan * 100 / toplam);
                    if (y != son) { son = y; ilerleme.accept(y); }
                }
            }
        }
        // The hash was computed while streaming, so the file is not read a second time.
        if (!HexFormat.of().formatHex(md.digest()).equalsIgnoreCase(b.exeSha())) {
            Files.deleteIfExists(gecici);
            throw new IllegalStateException("İndirilen dosya doğrulanamadı");
        }
        // The move happens only after the hash matches. A failed check leaves no target file.
        Files.move(gecici, hedef, StandardCopyOption.REPLACE_EXISTING);
        return hedef;
    }

    /** Kurulumu verilen klasöre sessiz kurulum olarak başlatır. */
    static void kur(Path exe, Path klasor, boolean yenidenAc) throws Exception {
        List<String> k = new ArrayList<>(List.of(exe.toString(), "/S"));
        if (yenidenAc) k.add("/YENIDEN");
        k.add("/D=" + klasor); // tırnaksız, en sonda
        // The installer is started and not waited for.
        new ProcessBuilder(k).start();
    }

    /**
     * Reads in 64 KiB chunks and returns lowercase hex. Callers compare case-insensitively.
     */
    private static String sha256(Path p) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        try (InputStream in = Files.newInputStream(p)) {
            byte[] b = new byte[65536];
            int n;
            while ((n = in.read(b)) > 0) md.update(b, 0, n);
        }
        return HexFormat.of().formatHex(md.digest());
    }
}
