/*
 * SAHTE (stand-in): Prilania launcher'ının eriştiği dış sunucuların yerine geçen tek program.
 * Sitenin, güncelleme sunucusunun, Minecraft sunucusunun durum sorgusunun, avatar görsellerinin,
 * Modrinth'in ve Mojang / Fabric indirme sunucularının yerini tutar; yalnız 127.0.0.1'i dinler.
 * Portlar stubs/bayraklar dosyasındaki ayarlardan okunur (prilania.site, prilania.sunucu.port).
 *
 *   java @stubs/bayraklar -cp target/test-classes:target/prilania-launcher.jar sahte.Sahte [güncelleme sürümü]
 */
package sahte;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/** Sahte sunucuları başlatır; ortak HTTP, JSON, görsel ve arşiv yardımcılarını taşır. */
public final class Sahte {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private static SahteSite site;

    private Sahte() {}

    public static void main(String[] a) throws Exception {
        System.setProperty("java.awt.headless", "true");
        baslat(a.length > 0 ? a[0] : "0.0.0");
        System.out.println("Sahte sunucular hazır: " + System.getProperty("prilania.site")
                + " ve Minecraft durumu 127.0.0.1:" + System.getProperty("prilania.sunucu.port")
                + ". Durdurmak için Ctrl+C.");
    }

    /** Bütün sahteleri bir kez başlatır; sonraki çağrılar bir şey yapmaz. Site sahtesini döner. */
    public static synchronized SahteSite baslat(String guncellemeSurumu) throws IOException {
        if (site != null) return site;
        System.setProperty("java.awt.headless", "true");
        // All the imitated services share this one loopback port and are told apart only by path
        // prefix, whereas the real Modrinth, Mojang and Fabric services each answer on their own
        // host.
        int port = URI.create(System.getProperty("prilania.site", "http://127.0.0.1:18080")).getPort();
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        SahteSite yeni = new SahteSite();
        SahteMojang mojang = new SahteMojang();
        s.createContext("/", yeni);
        s.createContext("/guncelleme/", new SahteGuncelleme(guncellemeSurumu));
        s.createContext("/mc-heads/", new SahteAvatar());
        s.createContext("/modrinth/", new SahteModrinth());
        s.createContext("/mojang/", mojang);
        s.createContext("/fabric/", mojang);
        s.setExecutor(Executors.newFixedThreadPool(16, r -> {
            Thread t = new Thread(r, "sahte-http");
            t.setDaemon(true);
            return t;
        }));
        s.start();
        new SahteSunucu(Integer.getInteger("prilania.sunucu.port", 18565), yeni).start();
        site = yeni;
        return yeni;
    }

    // ---- HTTP ----

    static void yanit(HttpExchange h, int kod, String tur, byte[] govde) throws IOException {
        h.getResponseHeaders().set("Content-Type", tur);
        h.sendResponseHeaders(kod, govde.length == 0 ? -1 : govde.length);
        try (var out = h.getResponseBody()) { out.write(govde); }
    }

    static void json(HttpExchange h, int kod, Object o) throws IOException {
        yanit(h, kod, "application/json; charset=utf-8", GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    static void bulunamadi(HttpExchange h) throws IOException {
        yanit(h, 404, "text/plain; charset=utf-8", ("Bulunamadı: " + h.getRequestURI().getPath())
                .getBytes(StandardCharsets.UTF_8));
    }

    /** İsteğin geldiği kök adres; yanıtlardaki adresler buna göre kurulur. */
    static String kok(HttpExchange h) {
        // This always builds a plain http address from the Host header, so every URL in a response
        // points back at this server; the real Modrinth, Mojang and Fabric services hand out https
        // URLs on their own hosts.
        return "http://" + h.getRequestHeaders().getFirst("Host");
    }

    /** "a=1&b=2" biçimindeki sorgu ya da form gövdesi. */
    static Map<String, String> alanlar(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String p : s.split("&")) {
            int i = p.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(p.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    static Map<String, String> form(HttpExchange h) throws IOException {
        try (InputStream in = h.getRequestBody()) {
            return alanlar(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    static Map<String, String> sorgu(HttpExchange h) {
        return alanlar(h.getRequestURI().getRawQuery());
    }

    // ---- veri ve içerik ----

    /** stubs/veri altındaki veri dosyası. */
    static JsonElement veri(String ad) {
        try (InputStream in = Sahte.class.getResourceAsStream("/veri/" + ad)) {
            if (in == null) throw new IllegalStateException("veri dosyası yok: " + ad);
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static String ozet(String algoritma, byte[] b) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance(algoritma).digest(b));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] png(BufferedImage im) {
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            ImageIO.write(im, "png", b);
            return b.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Ada göre hep aynı çıkan doygun bir renk. */
    static Color renk(String ad, float parlaklik) {
        return Color.getHSBColor((ad.hashCode() & 0xFFFF) / 65536f, 0.65f, parlaklik);
    }

    /** Verilen ad → içerik eşlemesinden zip/jar arşivi. */
    static byte[] arsiv(Map<String, byte[]> dosyalar) {
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            try (ZipOutputStream z = new ZipOutputStream(b)) {
                for (var e : dosyalar.entrySet()) {
                    ZipEntry g = new ZipEntry(e.getKey());
                    g.setTime(0); // aynı girdi hep aynı baytları versin
                    z.putNextEntry(g);
                    z.write(e.getValue());
                    z.closeEntry();
                }
            }
            return b.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
