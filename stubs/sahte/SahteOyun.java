/*
 * SAHTE (stand-in): Minecraft oyununun kendisi. Gerçek oyun yeniden yazılmaz; Fabric yükleyici
 * sahtesinin jar'ındaki bu ana sınıf, launcher'ın verdiği argümanları, oyun klasörünün mods/
 * klasöründeki açık modları ve options.txt'teki kaynak paketlerini günlük satırı olarak basar,
 * biraz "oynar" ve çıkar.
 *   -Dprilania.sahte.sure=<saniye>  oyunda kalma süresi (varsayılan 5)
 *   -Dprilania.sahte.cikis=<kod>    bu çıkış koduyla "çöker" (Ayarlar > Java > argümanlar)
 */
package sahte;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/** Başlatılan "oyun": ne ile başlatıldığını söyler ve çıkar. */
public final class SahteOyun {

    private SahteOyun() {}

    private static void gunluk(String seviye, String s) {
        System.out.println("[" + LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss"))
                + "] [Render thread/" + seviye + "]: " + s);
    }

    private static String arg(String[] a, String ad) {
        for (int i = 0; i + 1 < a.length; i++) if (a[i].equals(ad)) return a[i + 1];
        return null;
    }

    public static void main(String[] a) throws Exception {
        Path oyun = Path.of(arg(a, "--gameDir") == null ? "." : arg(a, "--gameDir"));
        gunluk("INFO", "Minecraft (Prilania sahte oyunu) başlıyor, Java " + System.getProperty("java.version")
                + ", " + Runtime.getRuntime().maxMemory() / 1048576 + " MB bellek");
        gunluk("INFO", "Kullanıcı: " + arg(a, "--username") + " (" + arg(a, "--uuid") + ")");
        gunluk("INFO", "Sürüm: " + arg(a, "--version") + ", varlık dizini " + arg(a, "--assetIndex"));
        gunluk("INFO", "Oyun klasörü: " + oyun.toAbsolutePath());
        List<String> modlar = new ArrayList<>();
        if (Files.isDirectory(oyun.resolve("mods")))
            try (Stream<Path> s = Files.list(oyun.resolve("mods"))) {
                s.map(p -> p.getFileName().toString()).filter(n -> n.endsWith(".jar")).sorted().forEach(modlar::add);
            }
        gunluk("INFO", "Açık modlar (" + modlar.size() + "): " + String.join(", ", modlar));
        gunluk("INFO", "Kaynak paketleri: " + kaynakPaketleri(oyun.resolve("options.txt")));
        String sunucu = arg(a, "--quickPlayMultiplayer");
        gunluk("INFO", sunucu == null ? "Ana menü açıldı" : "Sunucuya bağlanılıyor: " + sunucu);
        Thread.sleep(Long.getLong("prilania.sahte.sure", 5) * 1000);
        Integer kod = Integer.getInteger("prilania.sahte.cikis");
        if (kod != null && kod != 0) {
            gunluk("ERROR", "Oyun çöktü (sahte): prilania.sahte.cikis=" + kod);
            System.exit(kod);
        }
        gunluk("INFO", "Stopping!");
    }

    private static String kaynakPaketleri(Path options) throws IOException {
        if (!Files.exists(options)) return "options.txt yok";
        for (String s : Files.readAllLines(options))
            if (s.startsWith("resourcePacks:")) return s.substring("resourcePacks:".length());
        return "[]";
    }
}
