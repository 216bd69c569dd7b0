/*
 * SAHTE (stand-in): launcher'ın güncelleme sunucusu. Başlarken verilen sürüm için surum.json,
 * Windows kurulum dosyası (Prilania-Kurulum-<sürüm>.exe) ve jar'ı sunar. Dosyalar sahte baytlardır
 * (çalıştırılamaz); surum.json'daki SHA-256 bu baytlardan hesaplanır.
 */
package sahte;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;

/** surum.json ve kurulum dosyaları. */
final class SahteGuncelleme implements HttpHandler {

    private final String surum;
    private final byte[] exe, jar;

    SahteGuncelleme(String surum) {
        this.surum = surum;
        this.exe = Sahte.utf8("MZ\u0000Prilania Kurulum " + surum + " (sahte, çalıştırılamaz)\n");
        this.jar = Sahte.arsiv(Map.of("META-INF/MANIFEST.MF",
                Sahte.utf8("Manifest-Version: 1.0\nImplementation-Version: " + surum + "\n")));
    }

    private String exeAdi() { return "Prilania-Kurulum-" + surum + ".exe"; }

    private String jarAdi() { return "PrilaniaLauncher-" + surum + ".jar"; }

    @Override
    public void handle(HttpExchange h) throws IOException {
        try (h) {
            String ad = h.getRequestURI().getPath().substring("/guncelleme/".length());
            if (ad.equals("surum.json"))
                Sahte.json(h, 200, Map.of("surum", surum,
                        "windows", Map.of("dosya", exeAdi(), "sha256", Sahte.ozet("SHA-256", exe)),
                        "jar", Map.of("dosya", jarAdi())));
            else if (ad.equals(exeAdi())) Sahte.yanit(h, 200, "application/octet-stream", exe);
            else if (ad.equals(jarAdi())) Sahte.yanit(h, 200, "application/java-archive", jar);
            else Sahte.bulunamadi(h);
        }
    }
}
