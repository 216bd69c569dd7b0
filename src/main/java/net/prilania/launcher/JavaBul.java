/*
 * Collects candidate Java executables from the game folder's runtime directory, JAVA_HOME, PATH
 * entries and per-OS install roots, de-duplicated by real path in discovery order. bilgi checks
 * one candidate by running it with -XshowSettings:properties -version into a temp file, and parses
 * the version, architecture and vendor into a Kurulum; ana reduces the version text to a major
 * number. dene calls bilgi first, then starts the same binary with the chosen heap sizes and extra
 * arguments plus -version. It returns null on exit code 0, or a message with at most six output
 * lines. toplamBellek separately reports physical memory in MB.
 */
package net.prilania.launcher;

import com.sun.management.OperatingSystemMXBean;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/** Sistemdeki JVM'leri bulur ve doğrular.
 *  Doğrulama "dene": gerçek komutu (bellek + ek argümanlar + -version) çalıştırır, çökerse
 *  Java'nın kendi çıktısını gösterir. */
final class JavaBul {

    /** yol: java/javaw dosyasının gerçek yolu; ana: 21/17/8 gibi ana sürüm. */
    record Kurulum(Path yol, String surum, int ana, String mimari, String saglayici) {}

    private JavaBul() {}

    /**
     * Shared by the executable name and the install-root list; it matches only when
     * OyunKurulum.os() returns exactly "windows".
     */
    private static boolean windows() {
        return OyunKurulum.os().equals("windows");
    }

    private static String calistirilabilir() {
        // On Windows the console-less javaw.exe is searched for; bilgi and dene swap in java.exe
        // when it sits beside it.
        return windows() ? "javaw.exe" : "java";
    }

    /** Aday java yolları, tekrarsız (gerçek yola çözümlü). */
    static List<Path> adaylar(Depo depo) {
        // Insertion order is the search priority: game runtime, then JAVA_HOME, PATH and install
        // roots. Real paths make a binary reached by two routes appear once.
        Set<Path> s = new LinkedHashSet<>();
        // 1) oyun klasöründeki runtime
        Path rt = depo.oyunKlasoru().resolve("runtime");
        // Depth 0 here means the runtime folder and up to three levels of subfolders are checked.
        altlar(rt, s, 0);
        // 2) JAVA_HOME
        String jh = System.getenv("JAVA_HOME");
        if (jh != null && !jh.isBlank()) ekle(Path.of(jh), s);
        // 3) PATH üzerinden bulunanlar
        String path = System.getenv("PATH");
        if (path != null) for (String p : path.split(File.pathSeparator)) {
            if (p.isBlank()) continue;
            try {
                Path b = Path.of(p.trim()).resolve(calistirilabilir());
                // toRealPath resolves symlinks, so the same binary reached through several PATH
                // entries is added once; a bad entry throws and is skipped.
                if (Files.isRegularFile(b)) s.add(b.toRealPath());
            } catch (Exception ignored) {}
        }
        // 4) bilinen kurulum kökleri
        List<Path> kokler = new ArrayList<>();
        if (windows()) {
            // Either variable may be unset and is skipped; roots that don't exist are dropped by
            // altlar's isDirectory check.
            for (String pf : new String[]{System.getenv("ProgramFiles"), System.getenv("ProgramFiles(x86)")}) {
                if (pf == null) continue;
                for (String a : new String[]{"Java", "Eclipse Adoptium", "Eclipse Foundation", "Zulu", "Microsoft",
                        "BellSoft", "Amazon Corretto", "Semeru"})
                    kokler.add(Path.of(pf, a));
            }
            String la = System.getenv("LOCALAPPDATA");
            if (la != null) {
                // Store paketinin kullanıcı profilindeki runtime klasörü
                kokler.add(Path.of(la, "Packages", "Microsoft.4297127D64EC6_8wekyb3d8bbwe",
                        "LocalCache", "Local", "runtime"));
                kokler.add(Path.of(la, "Programs", "Eclipse Adoptium"));
            }
        } else if (OyunKurulum.os().equals("osx")) {
            kokler.add(Path.of("/Library/Java/JavaVirtualMachines"));
            kokler.add(Path.of(System.getProperty("user.home"), "Library/Java/JavaVirtualMachines"));
        } else {
            kokler.add(Path.of("/usr/lib/jvm"));
            kokler.add(Path.of("/usr/java"));
            kokler.add(Path.of("/opt"));
            kokler.add(Path.of(System.getProperty("user.home"), ".sdkman/candidates/java"));
        }
        // Each root gets the same depth limit, which also keeps broad roots such as /opt bounded.
        for (Path k : kokler) altlar(k, s, 0);
        return new ArrayList<>(s);
    }

    /** JDK köküyle gelen bin/java'yı ya da JVM alt klasörünün (Contents/Home) içindekini ekler. */
    private static void ekle(Path kok, Set<Path> s) {
        // The flat layout is tried first, and the method returns after the first file found, so a
        // root adds at most one executable.
        for (Path b : new Path[]{kok.resolve("bin").resolve(calistirilabilir()), // kök/bin
                kok.resolve("Contents/Home/bin/java")}) { // macOS düzeni
            if (Files.isRegularFile(b)) {
                try { s.add(b.toRealPath()); } catch (IOException ignored) {}
                return;
            }
        }
    }

    /** Üç seviye derinliğe kadar JVM köklerini tarar: düz yükleme (kök/bin/java),
     *  macOS düzeni (dizin/Contents/Home/bin/java) ve alt sürüm klasörleri. */
    private static void altlar(Path k, Set<Path> s, int derinlik) {
        // A missing path or a plain file ends the call silently; derinlik above 3 stops recursion.
        if (!Files.isDirectory(k) || derinlik > 3) return;
        ekle(k, s);
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(k)) {
            for (Path p : ds) {
                // bin folders are not descended into; their executable is reached through ekle on
                // the parent.
                if (Files.isDirectory(p) && !p.getFileName().toString().equals("bin")) altlar(p, s, derinlik + 1);
            }
        } catch (IOException ignored) {}
    }

    /** Yolun gerçekten çalışan bir Java olduğunu ve sürümünü doğrular; değilse null. */
    static Kurulum bilgi(Path yol) {
        Path cmd = yol;
        // The returned Kurulum keeps the original yol even when java.exe is run; without a sibling
        // java.exe, javaw.exe is run as is.
        if (yol.getFileName().toString().equalsIgnoreCase("javaw.exe")) {
            Path j = yol.resolveSibling("java.exe");
            if (Files.exists(j)) cmd = j; // javaw çıktı basamaz
        }
        Path cikti = null; // çıktı dosyaya gider: kendiliğinden kapanmayan aday beklemeyi kilitlemez
        try {
            cikti = Files.createTempFile("prilania-java", ".txt");
            // stderr is merged into the same file, so the property lines and the -version text are
            // parsed together.
            Process p = new ProcessBuilder(cmd.toString(), "-XshowSettings:properties", "-version")
                    .redirectErrorStream(true).redirectOutput(cikti.toFile()).start();
            // A candidate still running after 15 seconds is killed and treated as not a Java.
            if (!p.waitFor(15, TimeUnit.SECONDS)) { p.destroyForcibly(); return null; }
            byte[] b = Files.readAllBytes(cikti);
            String surum = null, mimari = null, sag = null;
            for (String s : new String(b, StandardCharsets.UTF_8).split("\\R")) {
                s = s.trim();
                // The substring offsets equal the prefix lengths: "java.version =" is 14
                // characters, "os.arch =" 9, "java.vendor =" 13.
                if (s.startsWith("java.version =")) surum = s.substring(14).trim();
                else if (s.startsWith("os.arch =")) mimari = s.substring(9).trim();
                else if (s.startsWith("java.vendor =")) sag = s.substring(13).trim();
            }
            // Without a java.version line the output is rejected; missing arch and vendor become
            // "?" and an empty string.
            if (surum == null) return null;
            return new Kurulum(yol, surum, ana(surum), mimari == null ? "?" : mimari, sag == null ? "" : sag);
        } catch (IOException e) {
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } finally {
            // Runs on every exit path, including timeouts and failed starts.
            if (cikti != null) cikti.toFile().delete();
        }
    }

    /** "17.0.9" → 17, "1.8.0_502" → 8 (eski şema), "21" → 21. */
    static int ana(String surum) {
        // Splitting on . _ + - turns "1.8.0_502" into [1, 8, 0, 502]; a leading 1 with more tokens
        // means the major is the second token. A first token that is not a number gives 0.
        String[] p = surum.split("[._+-]");
        try {
            int a = Integer.parseInt(p[0]);
            return a == 1 && p.length > 1 ? Integer.parseInt(p[1]) : a;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Seçilen Java + bellek + ek argümanlarla -version çağrısını gerçekten çalıştırır (oyun başlamaz).
     *  Sorun yoksa null; varsa açıklama ve çıktının ilk satırları döner. */
    static String dene(Path yol, int minMb, int maxMb, String argumanlar) {
        // Binaries that don't run at all are rejected here, so any later failure comes from the
        // heap sizes or extra arguments.
        Kurulum k = bilgi(yol);
        if (k == null) return "Bu Java çalıştırılamadı: " + yol;
        List<String> c = new ArrayList<>();
        Path cmd = yol.getFileName().toString().equalsIgnoreCase("javaw.exe")
                && Files.exists(yol.resolveSibling("java.exe")) ? yol.resolveSibling("java.exe") : yol;
        c.add(cmd.toString());
        c.add("-Xms" + minMb + "M");
        c.add("-Xmx" + maxMb + "M");
        // OyunBaslat.bol turns the user's argument string into tokens; -version goes after them so
        // the JVM processes every option and then exits without starting the game.
        c.addAll(OyunBaslat.bol(argumanlar));
        c.add("-version");
        try {
            Process p = new ProcessBuilder(c).redirectErrorStream(true).start();
            // Reading to end of stream before waitFor drains the output pipe, so the process
            // cannot stall on a full buffer.
            String cikti = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (!p.waitFor(20, TimeUnit.SECONDS)) { p.destroyForcibly(); return "Java yanıt vermedi."; }
            if (p.exitValue() == 0) return null;
            String[] s = cikti.trim().split("\\R");
            // Arrays.copyOf with min(6, length) keeps at most the first six lines; shorter output
            // is shown whole.
            return "Java bu ayarlarla açılmadı:\n" + String.join("\n", Arrays.copyOf(s, Math.min(6, s.length)));
        } catch (IOException e) {
            return "Java başlatılamadı: " + e.getMessage();
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller's thread can still see it.
            Thread.currentThread().interrupt();
            return "yarıda kaldı";
        }
    }

    /** Sistem belleği MB. Okunamazsa -1. */
    static long toplamBellek() {
        try {
            OperatingSystemMXBean os = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
            // The size is in bytes; dividing by 1048576 (1024×1024) gives MB, e.g. 17179869184 →
            // 16384.
            return os.getTotalMemorySize() / 1048576;
        } catch (Throwable t) {
            return -1;
        }
    }
}
