/*
 * SAHTE (stand-in): ağın sitesi. Launcher API'si (/callback/launcher/...), etkinlik durumu
 * (/?rc-durum=1), yanıtlardaki görseller ve tarayıcıda açılan sayfalar. Hesaplar, haberler,
 * etkinlikler, mağaza ve mod listesi stubs/veri'deki dosyalardan; oturumlar bellekte tutulur.
 */
package sahte;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.security.SecureRandom;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Sitenin launcher'a açtığı uçlar. */
public final class SahteSite implements HttpHandler {

    private static final ZoneId ISTANBUL = ZoneId.of("Europe/Istanbul");
    private static final SecureRandom RASTGELE = new SecureRandom();

    private final JsonArray hesaplar = Sahte.veri("hesaplar.json").getAsJsonObject().getAsJsonArray("hesaplar");
    /** oturum anahtarı → hesap */
    private final Map<String, JsonObject> oturumlar = new ConcurrentHashMap<>();
    /** nick (küçük harf) → bu giriş denemesi için üretilen iki adımlı kod */
    private final Map<String, String> kodlar = new ConcurrentHashMap<>();
    /** tek kullanımlık geçiş kodu → {hedef, nick} */
    private final Map<String, String[]> gecisler = new ConcurrentHashMap<>();

    /** Mod listesi ucu kapalıysa 503 döner (site çökmüş gibi); yalnız testler açıp kapatır. */
    private volatile boolean modlarKapali;

    public void modlarKapali(boolean kapali) { modlarKapali = kapali; }

    /** Açık oturum sayısı (sunucu durumunda çevrimiçi olarak gösterilir). */
    public int oturumSayisi() { return oturumlar.size(); }

    /** Son iki adımlı kod; yalnız testler konsolu okumadan kodu almak için kullanır. */
    public String kod(String nick) { return kodlar.get(nick.toLowerCase(Locale.ROOT)); }

    @Override
    public void handle(HttpExchange h) throws IOException {
        try (h) {
            String yol = h.getRequestURI().getPath();
            boolean post = "POST".equals(h.getRequestMethod());
            switch (yol) {
                case "/callback/launcher/giris" -> { if (post) giris(h); else bulunamadi(h); }
                case "/callback/launcher/profil" -> profil(h);
                case "/callback/launcher/cikis" -> {
                    String t = h.getRequestHeaders().getFirst("X-Oturum");
                    if (t != null) oturumlar.remove(t);
                    Sahte.json(h, 200, Map.of("durum", "tamam"));
                }
                case "/callback/launcher/oyna" -> oyna(h);
                case "/callback/launcher/tarayici" -> tarayici(h);
                case "/callback/launcher/ana" -> Sahte.json(h, 200, Map.of("durum", "tamam",
                        "haberler", Sahte.veri("ana.json").getAsJsonObject().get("haberler")));
                case "/callback/launcher/magaza" -> {
                    JsonObject m = Sahte.veri("magaza.json").getAsJsonObject();
                    m.addProperty("durum", "tamam");
                    Sahte.json(h, 200, m);
                }
                case "/callback/launcher/modlar" -> {
                    if (modlarKapali) Sahte.yanit(h, 503, "text/plain", Sahte.utf8("Bakımda"));
                    else Sahte.json(h, 200, Sahte.veri("modlar.json"));
                }
                default -> {
                    if (yol.equals("/") && "1".equals(Sahte.sorgu(h).get("rc-durum"))) etkinlikler(h);
                    else if (yol.startsWith("/gorsel/") && yol.endsWith(".png"))
                        Sahte.yanit(h, 200, "image/png", Sahte.png(gorsel(yol)));
                    else if (yol.startsWith("/gecis/")) gecis(h, yol.substring(7));
                    else sayfa(h, yol, null);
                }
            }
        }
    }

    private static void bulunamadi(HttpExchange h) throws IOException {
        Sahte.json(h, 404, Map.of("durum", "yok", "mesaj", "Böyle bir uç yok."));
    }

    private JsonObject hesap(String nick) {
        for (JsonElement e : hesaplar) {
            JsonObject o = e.getAsJsonObject();
            if (o.get("nick").getAsString().equalsIgnoreCase(nick)) return o;
        }
        return null;
    }

    private JsonObject oturum(HttpExchange h) {
        String t = h.getRequestHeaders().getFirst("X-Oturum");
        return t == null ? null : oturumlar.get(t);
    }

    private void giris(HttpExchange h) throws IOException {
        Map<String, String> f = Sahte.form(h);
        String nick = f.getOrDefault("nick", ""), kod = f.get("kod");
        JsonObject o = hesap(nick);
        if (o == null || !o.get("sifre").getAsString().equals(f.get("sifre"))) {
            Sahte.json(h, 200, Map.of("durum", "hata", "mesaj", "Kullanıcı adı ya da şifre yanlış."));
            return;
        }
        String anahtar = nick.toLowerCase(Locale.ROOT);
        if (o.get("tfa").getAsBoolean()) {
            if (kod == null) {
                String yeni = String.format("%06d", RASTGELE.nextInt(1_000_000));
                kodlar.put(anahtar, yeni);
                System.out.println("[sahte site] " + o.get("nick").getAsString() + " için iki adımlı kod: " + yeni
                        + " (" + f.getOrDefault("cihaz", "?") + ")");
                Sahte.json(h, 200, Map.of("durum", "tfa", "mesaj", "Doğrulama kodunu gir."));
                return;
            }
            if (!kod.equals(kodlar.get(anahtar))) {
                Sahte.json(h, 200, Map.of("durum", "tfa_yanlis", "mesaj", "Doğrulama kodu yanlış."));
                return;
            }
            kodlar.remove(anahtar);
        }
        String token = HexFormat.of().formatHex(RASTGELE.generateSeed(24));
        oturumlar.put(token, o);
        Sahte.json(h, 200, Map.of("durum", "tamam", "token", token, "nick", o.get("nick").getAsString()));
    }

    private static Map<String, String> oturumYok() {
        return Map.of("durum", "oturum", "mesaj", "Oturumun sona erdi, yeniden giriş yap.");
    }

    private void profil(HttpExchange h) throws IOException {
        JsonObject o = oturum(h);
        if (o == null) { Sahte.json(h, 200, oturumYok()); return; }
        Sahte.json(h, 200, Map.of("durum", "tamam", "nick", o.get("nick").getAsString(),
                "uuid", o.get("uuid").getAsString(), "rc", o.get("rc").getAsDouble()));
    }

    private void oyna(HttpExchange h) throws IOException {
        JsonObject o = oturum(h);
        String surum = Sahte.form(h).get("surum");
        if (o == null) { Sahte.json(h, 200, oturumYok()); return; }
        System.out.println("[sahte site] " + o.get("nick").getAsString() + " Minecraft " + surum + " açıyor");
        Sahte.json(h, 200, Map.of("durum", "tamam", "nick", o.get("nick").getAsString()));
    }

    /** Oturumdan tarayıcıya tek kullanımlık geçiş adresi. */
    private void tarayici(HttpExchange h) throws IOException {
        JsonObject o = oturum(h);
        String hedef = Sahte.form(h).getOrDefault("hedef", "/");
        if (o == null) { Sahte.json(h, 200, oturumYok()); return; }
        String kod = HexFormat.of().formatHex(RASTGELE.generateSeed(12));
        gecisler.put(kod, new String[] {hedef, o.get("nick").getAsString()});
        Sahte.json(h, 200, Map.of("durum", "tamam", "adres", "/gecis/" + kod));
    }

    private void gecis(HttpExchange h, String kod) throws IOException {
        String[] g = gecisler.remove(kod);
        if (g == null) {
            Sahte.yanit(h, 410, "text/html; charset=utf-8",
                    Sahte.utf8("<h1>Bu geçiş bağlantısı kullanılmış ya da geçersiz.</h1>"));
            return;
        }
        sayfa(h, g[0], g[1]);
    }

    /** Tarayıcıda açılan site sayfasının yerine geçen basit sayfa. */
    private static void sayfa(HttpExchange h, String yol, String nick) throws IOException {
        String kacis = yol.replace("&", "&amp;").replace("<", "&lt;");
        Sahte.yanit(h, 200, "text/html; charset=utf-8", Sahte.utf8("<!doctype html><meta charset=utf-8>"
                + "<title>Prilania</title><h1>Prilania sitesi (sahte)</h1><p>Sayfa: <code>" + kacis + "</code></p><p>"
                + (nick == null ? "Giriş yapılmadı." : "Launcher'dan giriş yapıldı: <b>" + nick + "</b>") + "</p>"));
    }

    /** Etkinlikler: bitiş tarihi her yıl tekrar eden "AA-GG SS:DD"; kalan süre saatten hesaplanır. */
    private static void etkinlikler(HttpExchange h) throws IOException {
        JsonArray l = new JsonArray();
        ZonedDateTime simdi = ZonedDateTime.now(ISTANBUL);
        for (JsonElement e : Sahte.veri("ana.json").getAsJsonObject().getAsJsonArray("etkinlikler")) {
            JsonObject o = e.getAsJsonObject();
            if (o.has("bitis")) {
                String b = o.get("bitis").getAsString();
                ZonedDateTime son = simdi.withMonth(Integer.parseInt(b.substring(0, 2)))
                        .withDayOfMonth(Integer.parseInt(b.substring(3, 5)))
                        .withHour(Integer.parseInt(b.substring(6, 8)))
                        .withMinute(Integer.parseInt(b.substring(9, 11))).withSecond(0).withNano(0);
                if (!son.isAfter(simdi)) son = son.plusYears(1);
                o.addProperty("bitis", "Bitiş " + son.format(DateTimeFormatter.ofPattern("d MMMM HH:mm",
                        Locale.forLanguageTag("tr"))));
                o.addProperty("kalan", java.time.Duration.between(simdi, son).getSeconds());
            }
            l.add(o);
        }
        Sahte.json(h, 200, Map.of("durum", "tamam", "etkinlikler", l));
    }

    /** Yanıtlarda adı geçen görsel: addan renklenen gradyan üstünde başlık. */
    static BufferedImage gorsel(String yol) {
        String ad = yol.substring(yol.lastIndexOf('/') + 1, yol.length() - 4);
        BufferedImage im = new BufferedImage(640, 360, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setPaint(new GradientPaint(0, 0, Sahte.renk(ad, 0.85f), 640, 360, Sahte.renk(ad + "#", 0.35f)));
        g.fillRect(0, 0, 640, 360);
        g.setColor(new Color(255, 255, 255, 60));
        for (int i = 0; i < 8; i++) g.fillOval((ad.hashCode() >>> i) % 560, 40 * i, 80 + 10 * i, 80 + 10 * i);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 40));
        g.drawString(ad.replace('-', ' ').toUpperCase(Locale.forLanguageTag("tr")), 32, 320);
        g.dispose();
        return im;
    }
}
