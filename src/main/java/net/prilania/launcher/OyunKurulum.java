/*
 * Prepares everything needed to launch a given game version and returns it as a Hazir record. kur
 * reads the version manifest and the version's JSON, then fetches a stable Fabric loader profile.
 * It downloads the client jar and libraries, then the asset objects, and finally picks or installs
 * a Java runtime. Each JSON document is cached under the game folder, and several steps fall back
 * to that cache when the network fails. All file transfers go through indir and tekIndir, which
 * check size and SHA-1, and every stage reports progress through the Ilerleme callback.
 */
package net.prilania.launcher;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

/** Sürüm, kütüphane, ses/doku ve Java indirme ve kurulum. */
final class OyunKurulum {

    /**
     * Each endpoint can be overridden with a system property; the second argument of getProperty
     * is the default used when the property is unset.
     */
    static final String MANIFEST = System.getProperty("prilania.mojang", "https://piston-meta.mojang.com/mc/game/version_manifest_v2.json");
    static final String JAVA_MANIFEST = System.getProperty("prilania.java",
            "https://launchermeta.mojang.com/v1/products/java-runtime/2ec0cc96c44e5a76b9c8b7c39df7210883d12871/all.json");
    static final String FABRIC = System.getProperty("prilania.fabric", "https://meta.fabricmc.net/v2");
    static final String ASSET = System.getProperty("prilania.asset", "https://resources.download.minecraft.net/");

    /**
     * One client is shared by every request, including the eight download threads; it allows 10
     * seconds to connect and follows redirects.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10)).followRedirects(HttpClient.Redirect.NORMAL).build();

    private final Path oyun;
    private final Ilerleme ilr;
    private final Depo depo;

    interface Ilerleme { void durum(String asama, double oran); /* oran<0: belirsiz */ }

    /**
     * Result of kur: the version and loader JSON, the Java executable, the classpath in order
     * (Fabric entries first), the client jar, the assets root and the asset index id.
     */
    record Hazir(String mc, JsonObject vanilla, JsonObject fabric, Path java,
                 List<Path> classpath, Path clientJar, Path assets, String assetIndex) {}

    OyunKurulum(Depo depo, Ilerleme ilr) {
        this.depo = depo;
        this.oyun = depo.oyunKlasoru();
        this.ilr = ilr;
    }

    /**
     * Anything that is neither Windows nor macOS is treated as Linux, and these three names are
     * matched against the manifest's os.name rules.
     */
    static String os() {
        String o = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        return o.contains("win") ? "windows" : o.contains("mac") ? "osx" : "linux";
    }

    static boolean arm() {
        String a = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        return a.contains("aarch64") || a.contains("arm");
    }

    private static String javaPlatform() {
        return switch (os()) {
            case "windows" -> arm() ? "windows-arm64" : "windows-x64";
            case "osx" -> arm() ? "mac-os-arm64" : "mac-os";
            default -> arm() ? "linux-arm64" : "linux";
        };
    }

    /** Manifest kural değerlendirmesi. os.version için basit bir yaklaşım. */
    static boolean kurallar(JsonArray rules, Map<String, Boolean> ozellik) {
        if (rules == null) return true;
        // Starts from deny, and each matching rule overwrites the decision, so the last matching
        // rule wins; a null rule list allows, but an empty array denies.
        boolean izin = false;
        for (JsonElement e : rules) {
            JsonObject r = e.getAsJsonObject();
            boolean uyar = true;
            if (r.has("os")) {
                JsonObject o = r.getAsJsonObject("os");
                if (o.has("name") && !o.get("name").getAsString().equals(os())) uyar = false;
                if (o.has("arch")) {
                    String a = o.get("arch").getAsString();
                    boolean x86 = System.getProperty("os.arch", "").equals("x86");
                    if (a.equals("x86") && !x86) uyar = false;
                    if (a.equals("arm64") && !arm()) uyar = false;
                }
                if (o.has("versionRange")) {
                    // Versions are turned into numbers by surumSayi; the range is inclusive at min
                    // and exclusive at max.
                    double v = surumSayi(System.getProperty("os.version", "0"));
                    JsonObject vr = o.getAsJsonObject("versionRange");
                    if (vr.has("min") && v < surumSayi(vr.get("min").getAsString())) uyar = false;
                    if (vr.has("max") && v >= surumSayi(vr.get("max").getAsString())) uyar = false;
                }
            }
            // Every listed feature must equal the caller's value, and a feature missing from
            // ozellik counts as false; kur passes an empty map, so any rule that requires a
            // feature set to true does not match.
            if (r.has("features")) {
                for (Map.Entry<String, JsonElement> f : r.getAsJsonObject("features").entrySet())
                    if (ozellik.getOrDefault(f.getKey(), false) != f.getValue().getAsBoolean()) uyar = false;
            }
            // Only rules whose conditions all hold change the decision, so a non-matching allow or
            // disallow has no effect.
            if (uyar) izin = "allow".equals(r.get("action").getAsString());
        }
        return izin;
    }

    /**
     * Packs dotted versions into one comparable double, with each later part scaled down by
     * another factor of 100000; for example "10.15.7" gives 10 + 15/100000 + 7/10^10 ≈ 10.00015,
     * which sorts below "11" (11.0).
     */
    private static double surumSayi(String s) {
        String[] p = s.split("[^0-9]+");
        double v = 0, k = 1;
        for (String x : p) {
            if (x.isEmpty()) continue;
            // Each part is cut to 9 digits so parseLong cannot overflow, then capped at 99999 so
            // it cannot spill into the place of the part before it; empty pieces, such as the one
            // before a leading letter, are skipped.
            v += Math.min(99999, Long.parseLong(x.length() > 9 ? x.substring(0, 9) : x)) * k;
            k /= 100_000;
        }
        return v;
    }

    private static String metin(String adres) throws IOException {
        try {
            HttpResponse<String> r = HTTP.send(HttpRequest.newBuilder(URI.create(adres))
                    .timeout(Duration.ofSeconds(30))
                    .header("User-Agent", "PrilaniaLauncher/" + Uygulama.SURUM).GET().build(),
                    HttpResponse.BodyHandlers.ofString());
            // Any status other than 200, including other 2xx codes, fails the request with the
            // address and the code in the message.
            if (r.statusCode() != 200) throw new IOException(adres + " -> " + r.statusCode());
            return r.body();
        } catch (InterruptedException e) {
            // Restores the interrupt flag before converting the interruption into an IOException,
            // so callers only need to handle IOException.
            Thread.currentThread().interrupt();
            throw new IOException("yarida kaldi", e);
        }
    }

    static JsonObject json(String adres) throws IOException {
        return JsonParser.parseString(metin(adres)).getAsJsonObject();
    }

    /**
     * Reuses the cached copy when it exists and either no hash is given or the hash matches;
     * otherwise it downloads, overwrites the cache and parses the fresh text.
     */
    private JsonObject jsonDosya(String adres, Path yerel, String sha1) throws IOException {
        if (Files.exists(yerel) && (sha1 == null || sha1.equalsIgnoreCase(sha1(yerel))))
            return JsonParser.parseString(Files.readString(yerel)).getAsJsonObject();
        // The file is written before it is parsed, so a response that is not valid JSON still
        // replaces the cached copy.
        String m = metin(adres);
        Files.createDirectories(yerel.getParent());
        Files.writeString(yerel, m);
        return JsonParser.parseString(m).getAsJsonObject();
    }

    /**
     * Streams the file through a 64 KiB buffer and returns the digest as lowercase hex; callers
     * compare it case-insensitively.
     */
    static String sha1(Path p) throws IOException {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            try (InputStream in = Files.newInputStream(p)) {
                byte[] b = new byte[65536]; int n;
                while ((n = in.read(b)) > 0) md.update(b, 0, n);
            }
            return HexFormat.of().formatHex(md.digest());
        } catch (NoSuchAlgorithmException e) { throw new IOException(e); }
    }

    /** adres, hedef, sha1, boyut, calistirilabilir */
    record Is(String adres, Path hedef, String sha1, long boyut, boolean calistirilabilir) {}

    /** Eksik ve bozuk dosyaları sekiz paralel işçiyle indirir. */
    private void indir(String asama, List<Is> isler) throws IOException {
        // Only jobs that fail saglam are queued, so a second run over files that already pass
        // returns without any network traffic.
        List<Is> eksik = new ArrayList<>();
        long toplam = 0;
        for (Is i : isler) {
            if (saglam(i)) continue;
            eksik.add(i);
            // Jobs with an unknown size (-1) count as 1 byte, so they still advance the progress
            // and the total is never zero.
            toplam += Math.max(i.boyut(), 1);
        }
        if (eksik.isEmpty()) return;

        AtomicLong biten = new AtomicLong();
        long t = toplam;
        ilr.durum(asama, 0);
        // Daemon threads keep a stuck download from holding the JVM open at exit.
        ExecutorService h = Executors.newFixedThreadPool(8, r -> {
            Thread x = new Thread(r, "indir"); x.setDaemon(true); return x;
        });
        try {
            List<Future<?>> f = new ArrayList<>();
            for (Is i : eksik)
                f.add(h.submit(() -> {
                    tekIndir(i);
                    // Progress is the sum of bytes from finished jobs divided by the total, so it
                    // only moves when a whole file completes, in whatever order the threads
                    // finish.
                    ilr.durum(asama, biten.addAndGet(Math.max(i.boyut(), 1)) / (double) t);
                    return null;
                }));
            // Results are awaited in submission order, and the first failure found is rethrown
            // with its IOException unwrapped; the finally block then interrupts the jobs still
            // running.
            for (Future<?> x : f) {
                try { x.get(); }
                catch (ExecutionException e) {
                    throw e.getCause() instanceof IOException io ? io : new IOException(e.getCause());
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("yarida kaldi", e);
        } finally { h.shutdownNow(); }
    }

    /**
     * A file is accepted when it exists, its size matches (when a positive size is known) and its
     * SHA-1 matches (when one is given); with neither, existence alone is enough.
     */
    private static boolean saglam(Is i) throws IOException {
        if (!Files.exists(i.hedef())) return false;
        if (i.boyut() > 0 && Files.size(i.hedef()) != i.boyut()) return false;
        return i.sha1() == null || i.sha1().equalsIgnoreCase(sha1(i.hedef()));
    }

    static void tekIndir(Is i) throws IOException {
        IOException son = null;
        // Up to three attempts; each writes to a ".indiriliyor" file next to the target, so the
        // target itself never holds a partial or unverified download.
        for (int deneme = 0; deneme < 3; deneme++) {
            Path g = i.hedef().resolveSibling(i.hedef().getFileName() + ".indiriliyor");
            try {
                Files.createDirectories(i.hedef().getParent());
                HttpResponse<InputStream> r = HTTP.send(HttpRequest.newBuilder(URI.create(i.adres()))
                        .timeout(Duration.ofSeconds(120))
                        .header("User-Agent", "PrilaniaLauncher/" + Uygulama.SURUM).GET().build(),
                        HttpResponse.BodyHandlers.ofInputStream());
                try (InputStream in = r.body()) {
                    // The status is checked inside the try-with-resources so the response stream
                    // is closed even when the code is not 200.
                    if (r.statusCode() != 200) throw new IOException(i.adres() + " -> " + r.statusCode());
                    Files.copy(in, g, StandardCopyOption.REPLACE_EXISTING);
                }
                if (i.sha1() != null && !i.sha1().equalsIgnoreCase(sha1(g)))
                    throw new IOException(i.hedef().getFileName() + " doğrulanamadı");
                // The file is moved into place only after the hash check; ATOMIC_MOVE works here
                // because the temp file sits in the same directory.
                Files.move(g, i.hedef(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                if (i.calistirilabilir()) i.hedef().toFile().setExecutable(true);
                return;
            } catch (IOException e) {
                son = e;
                // The partial file is removed and the loop retries at once with no delay; after
                // the third failure the last error is thrown.
                Files.deleteIfExists(g);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("yarida kaldi", e);
            }
        }
        throw son;
    }

    /**
     * The steps must run in this order: the version JSON supplies the client jar, library and
     * asset index entries and the Java requirement that the later steps read.
     */
    Hazir kur(String mc) throws IOException {
        ilr.durum("Sürüm bilgisi alınıyor", -1);

        // Vanilla sürüm json'u
        String adres = null, sha = null;
        // The manifest itself must be reachable, since a network error here is thrown before any
        // cached version JSON is consulted.
        for (JsonElement e : json(MANIFEST).getAsJsonArray("versions")) {
            JsonObject v = e.getAsJsonObject();
            if (v.get("id").getAsString().equals(mc)) {
                adres = v.get("url").getAsString();
                sha = v.has("sha1") ? v.get("sha1").getAsString() : null;
                break;
            }
        }
        Path vDosya = oyun.resolve("versions").resolve(mc).resolve(mc + ".json");
        JsonObject vanilla;
        // A version missing from the manifest can still be used if its JSON already exists
        // locally; otherwise the fetch is checked against the manifest's sha1 when one is present.
        if (adres == null) {
            if (!Files.exists(vDosya))
                throw new IOException("Minecraft " + mc + " bulunamadı.");
            vanilla = JsonParser.parseString(Files.readString(vDosya)).getAsJsonObject();
        } else
            vanilla = jsonDosya(adres, vDosya, sha);

        // Fabric yükleyicisi - sonuç önbelleğe alınır; ağ hatasında önceki kurulum çalışsın
        Path fDosya = oyun.resolve("versions").resolve("fabric-" + mc)
                .resolve("fabric-" + mc + ".json");
        JsonObject fabric;
        try {
            String yukleyici = null;
            for (JsonElement e : JsonParser.parseString(metin(FABRIC + "/versions/loader/" + mc))
                    .getAsJsonArray()) {
                JsonObject l = e.getAsJsonObject().getAsJsonObject("loader");
                // The first loader marked stable in the list is used; if none is stable, the
                // IOException below falls through to the cached profile.
                if (l.get("stable").getAsBoolean()) { yukleyici = l.get("version").getAsString(); break; }
            }
            if (yukleyici == null) throw new IOException("Fabric yükleyici bulunamadı.");
            String m = metin(FABRIC + "/versions/loader/" + mc + "/" + yukleyici + "/profile/json");
            Files.createDirectories(fDosya.getParent());
            Files.writeString(fDosya, m);
            fabric = JsonParser.parseString(m).getAsJsonObject();
        } catch (IOException e) {
            // Any failure in this block, whether network, a missing stable loader or a write
            // error, falls back to the last saved profile, and is rethrown only when none exists.
            if (!Files.exists(fDosya)) throw e;
            fabric = JsonParser.parseString(Files.readString(fDosya)).getAsJsonObject();
        }

        Path lib = oyun.resolve("libraries");
        List<Is> isler = new ArrayList<>();

        // İstemci jar'ı
        JsonObject cj = vanilla.getAsJsonObject("downloads").getAsJsonObject("client");
        // The client jar goes into the same download batch as the libraries, checked by its
        // manifest size and SHA-1.
        Path clientJar = oyun.resolve("versions").resolve(mc).resolve(mc + ".jar");
        isler.add(new Is(cj.get("url").getAsString(), clientJar, cj.get("sha1").getAsString(),
                cj.get("size").getAsLong(), false));

        // Sınıf yolu: önce Fabric kütüphaneleri, sonra aynı anahtarı taşımayan vanilla kütüphaneleri
        Map<String, Path> cp = new LinkedHashMap<>();
        // Fabric libraries carry only a Maven name and an optional repository URL, so the path is
        // built with maven; entries without a url use the default repository, and size and sha1
        // are optional.
        for (JsonElement e : fabric.getAsJsonArray("libraries")) {
            JsonObject l = e.getAsJsonObject();
            String ad = l.get("name").getAsString();
            String yol = maven(ad);
            String kok = l.has("url") ? l.get("url").getAsString() : "https://maven.fabricmc.net/";
            Path h = lib.resolve(yol);
            isler.add(new Is(kok + yol, h,
                    l.has("sha1") ? l.get("sha1").getAsString() : null,
                    l.has("size") ? l.get("size").getAsLong() : -1, false));
            cp.put(anahtar(ad), h);
        }
        for (JsonElement e : vanilla.getAsJsonArray("libraries")) {
            JsonObject l = e.getAsJsonObject();
            // Libraries whose rules deny the current OS or architecture are skipped; no feature
            // flags are passed.
            if (!kurallar(l.getAsJsonArray("rules"), Map.of())) continue;
            // Entries without an artifact download, such as those that only list other download
            // types, add nothing to the classpath.
            if (!l.has("downloads") || !l.getAsJsonObject("downloads").has("artifact")) continue;
            JsonObject a = l.getAsJsonObject("downloads").getAsJsonObject("artifact");
            String ad = l.get("name").getAsString();
            if (cp.containsKey(anahtar(ad))) continue; // Fabric aynı kütüphaneyi zaten taşıyor
            Path h = lib.resolve(a.get("path").getAsString());
            isler.add(new Is(a.get("url").getAsString(), h, a.get("sha1").getAsString(),
                    a.get("size").getAsLong(), false));
            cp.put(anahtar(ad), h);
        }

        indir("Oyun dosyaları indiriliyor", isler);

        // Sesler ve dokular
        JsonObject ai = vanilla.getAsJsonObject("assetIndex");
        String indeks = ai.get("id").getAsString();
        Path assets = oyun.resolve("assets");
        JsonObject nesneler = jsonDosya(ai.get("url").getAsString(),
                assets.resolve("indexes").resolve(indeks + ".json"), ai.get("sha1").getAsString());
        Map<String, Is> a = new LinkedHashMap<>(); // aynı özetli nesneler tek dosyadır, bir kez indirilir
        for (Map.Entry<String, JsonElement> e : nesneler.getAsJsonObject("objects").entrySet()) {
            JsonObject o = e.getValue().getAsJsonObject();
            String h = o.get("hash").getAsString();
            // Objects are stored by hash under a folder named by its first two characters, for
            // example hash "ab12…" goes to "objects/ab/ab12…", and the same relative path is
            // appended to the ASSET base URL.
            String yol = h.substring(0, 2) + "/" + h;
            a.putIfAbsent(h, new Is(ASSET + yol, assets.resolve("objects").resolve(yol), h,
                    o.get("size").getAsLong(), false));
        }
        ilr.durum("Ses ve dokular denetleniyor", -1);
        indir("Ses ve dokular indiriliyor", new ArrayList<>(a.values()));

        // Java: el ile seçilmiş yol varsa onu kullan, yoksa Mojang'ın Java'sını kur.
        String ozel = depo.al("java.yol", "");
        Path java;
        // A non-blank java.yol setting replaces the managed runtime entirely, and no runtime
        // download happens in that case.
        if (!ozel.isBlank()) {
            java = Path.of(ozel.trim());
            if (!Files.isRegularFile(java))
                throw new IOException("Seçili Java bulunamadı: " + java
                        + ". Ayarlar > Java'dan değiştir.");
            int gerek = vanilla.getAsJsonObject("javaVersion").get("majorVersion").getAsInt();
            // Unless the user set java.uyumlulukAtla, the selected Java is run through JavaBul and
            // must report at least the major version the version JSON asks for; if it cannot be
            // queried, the launch stops.
            if (!depo.evet("java.uyumlulukAtla", false)) {
                JavaBul.Kurulum k = JavaBul.bilgi(java);
                if (k == null) throw new IOException("Seçili Java çalıştırılamadı: " + java);
                if (k.ana() < gerek)
                    throw new IOException("Seçili Java " + k.ana() + ", Minecraft " + mc
                            + " için Java " + gerek + " gerekiyor. Ayarlar > Java'dan"
                            + " otomatik Java'ya dön ya da başka bir Java seç.");
            }
        } else {
            java = java(vanilla.getAsJsonObject("javaVersion").get("component").getAsString());
        }
        ilr.durum("Hazır", 1);
        return new Hazir(mc, vanilla, fabric, java, new ArrayList<>(cp.values()), clientJar, assets, indeks);
    }

    /**
     * Builds a duplicate-detection key without the version: "a.b:c:1.0" gives "a.b:c", and
     * "a.b:c:1.0:natives" gives "a.b:c:natives", so a vanilla library of another version is still
     * replaced by Fabric's.
     */
    private static String anahtar(String maven) {
        String[] p = maven.split(":");
        return p.length >= 4 ? p[0] + ":" + p[1] + ":" + p[3] : p[0] + ":" + p[1];
    }

    /** Maven koordinatından dosya yolu: grup:artefakt:sürüm[:sınıflandırıcı][@uzantı] */
    static String maven(String ad) {
        // Example: "a.b:c:1.0:x@zip" gives "a/b/c/1.0/c-1.0-x.zip"; without "@" the extension is
        // jar, and the input needs at least three parts.
        String[] p = ad.split(":");
        String uzanti = "jar";
        String son = p[p.length - 1];
        if (son.contains("@")) {
            uzanti = son.substring(son.indexOf('@') + 1);
            p[p.length - 1] = son.substring(0, son.indexOf('@'));
        }
        String dosya = p[1] + "-" + p[2] + (p.length > 3 ? "-" + p[3] : "") + "." + uzanti;
        return p[0].replace('.', '/') + "/" + p[1] + "/" + p[2] + "/" + dosya;
    }

    /**
     * Installs the runtime component named by the version JSON into runtime/<component> and
     * returns its java executable (javaw.exe on Windows).
     */
    private Path java(String bilesen) throws IOException {
        Path kok = oyun.resolve("runtime").resolve(bilesen);
        Path calistir = kok.resolve("bin").resolve(os().equals("windows") ? "javaw.exe" : "java");
        // On macOS the runtime is laid out as a bundle, so the bin directory sits under
        // jre.bundle/Contents/Home.
        if (os().equals("osx")) calistir = kok.resolve("jre.bundle/Contents/Home/bin/java");
        Path tamam = kok.resolve(".prilania-tamam");
        try {
            JsonObject platform = json(JAVA_MANIFEST).getAsJsonObject(javaPlatform());
            JsonArray secenek = platform == null ? null : platform.getAsJsonArray(bilesen);
            if (secenek == null || secenek.isEmpty())
                throw new IOException("Bu sistem için Java bulunamadı (" + bilesen + ").");
            // The first listed build for this platform and component is used, and its manifest
            // sha1 acts as the installed-version stamp.
            JsonObject m = secenek.get(0).getAsJsonObject().getAsJsonObject("manifest");
            String sha = m.get("sha1").getAsString();
            // The marker file holds that sha1, so a matching stamp plus an existing executable
            // skips both the file listing and any hashing of runtime files.
            if (Files.exists(tamam) && Files.readString(tamam).trim().equals(sha) && Files.exists(calistir))
                return calistir;

            JsonObject liste = jsonDosya(m.get("url").getAsString(),
                    oyun.resolve("runtime").resolve(bilesen + ".json"), sha);
            List<Is> isler = new ArrayList<>();
            for (Map.Entry<String, JsonElement> e : liste.getAsJsonObject("files").entrySet()) {
                JsonObject f = e.getValue().getAsJsonObject();
                Path h = kok.resolve(e.getKey());
                switch (f.get("type").getAsString()) {
                    // Directories are created while the list is scanned, and files are queued with
                    // their executable flag so tekIndir can set it after the move.
                    case "directory" -> Files.createDirectories(h);
                    case "file" -> {
                        JsonObject raw = f.getAsJsonObject("downloads").getAsJsonObject("raw");
                        isler.add(new Is(raw.get("url").getAsString(), h, raw.get("sha1").getAsString(),
                                raw.get("size").getAsLong(), f.has("executable") && f.get("executable").getAsBoolean()));
                    }
                }
            }
            indir("Java indiriliyor", isler);
            // Symbolic links are made only after all files are downloaded and never on Windows;
            // existing entries, including dangling links, are left untouched.
            for (Map.Entry<String, JsonElement> e : liste.getAsJsonObject("files").entrySet()) {
                JsonObject f = e.getValue().getAsJsonObject();
                if ("link".equals(f.get("type").getAsString()) && !os().equals("windows")) {
                    Path h = kok.resolve(e.getKey());
                    if (!Files.exists(h, LinkOption.NOFOLLOW_LINKS)) {
                        Files.createDirectories(h.getParent());
                        Files.createSymbolicLink(h, Path.of(f.get("target").getAsString()));
                    }
                }
            }
            // The marker is written last, so an install interrupted at any earlier point is
            // checked again on the next run.
            Files.writeString(tamam, sha);
            return calistir;
        } catch (IOException e) {
            if (Files.exists(calistir)) return calistir; // çevrimdışı: elde olanı kullan
            throw e;
        }
    }

}
