/*
 * Thin client for the launcher site's HTTP endpoints. Each public method builds a request with
 * istek (site root plus path, 12 s timeout, User-Agent with the app version, optional X-Oturum
 * session header), sends it synchronously through gonder on one shared HttpClient, and reads the
 * resulting Cevap. gonder turns IO failures, interruption and bodies that are not JSON objects
 * into a Cevap with durum "ag" and a message, so callers test tamam() or veri rather than catching
 * exceptions. The list and store methods then map JSON arrays into records. Calls block the caller
 * for up to the 8 s connect timeout plus the 12 s request timeout.
 */
package net.prilania.launcher;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** Launcher API'si için ince HTTP istemcisi. */
final class SiteApi {
    /** Site kökü; -Dprilania.site ile değiştirilebilir. */
    static final String KOK = System.getProperty("prilania.site", "https://launcher.example");

    /**
     * One client is shared by all requests; it only sets the connect timeout, while istek adds the
     * per-request timeout.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(8)).build();

    private SiteApi() {}

    /** durum: sitenin döndürdüğü durum; ağ ya da ayrıştırma hatasında "ag". */
    record Cevap(int kod, String durum, String mesaj, JsonObject veri) {
        /**
         * Success depends only on durum being exactly "tamam"; the HTTP status code in kod is not
         * consulted.
         */
        boolean tamam() { return "tamam".equals(durum); }
        String metin(String alan) {
            var e = veri == null ? null : veri.get(alan);
            return e == null || e.isJsonNull() ? null : e.getAsString();
        }
        double sayi(String alan) {
            var e = veri == null ? null : veri.get(alan);
            // A missing or JSON-null field reads as 0, so it cannot be told apart from a real
            // zero.
            return e == null || e.isJsonNull() ? 0 : e.getAsDouble();
        }
    }

    record Profil(String nick, String uuid, double rc) {}

    static Cevap giris(String nick, String sifre, String kod) {
        Map<String, String> alanlar = new LinkedHashMap<>();
        alanlar.put("nick", nick);
        alanlar.put("sifre", sifre);
        if (kod != null && !kod.isBlank()) alanlar.put("kod", kod);
        alanlar.put("cihaz", cihaz());
        // Fields are joined in insertion order as a form body, with values URL-encoded and keys
        // literal; e.g. nick "a b" becomes "nick=a+b&sifre=…&cihaz=…", and kod is sent only when
        // it is not blank.
        var govde = alanlar.entrySet().stream()
            .map(en -> en.getKey() + "=" + enc(en.getValue()))
            .collect(Collectors.joining("&"));
        return gonder(istek("/callback/launcher/giris", null)
            .header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString(govde)).build());
    }

    static Cevap oyna(String token, String surum) {
        return gonder(istek("/callback/launcher/oyna", token)
            .header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString("surum=" + enc(surum))).build());
    }

    static Cevap profil(String token) {
        return gonder(istek("/callback/launcher/profil", token).GET().build());
    }

    static void cikis(String token) {
        // The response is discarded, so a failed logout is not reported to the caller.
        gonder(istek("/callback/launcher/cikis", token)
            .POST(HttpRequest.BodyPublishers.noBody()).build());
    }

    record Etkinlik(String baslik, String etiket, String bitis, long kalan, String metin,
                    String buton, String adres, String tema) {}
    record Haber(String baslik, String ozet, String gorsel, String tarih, String kategori, String adres) {}
    record Kategori(int id, int ust, String ad, String adres, String gorsel) {}
    record Urun(int id, int kategori, String ad, double fiyat, Double indirimli, int sure,
                String aciklama, String gorsel, String adres) {}
    record Magaza(List<Kategori> kategoriler, List<Urun> urunler, int topluIndirim) {}

    static List<Etkinlik> etkinlikler() {
        // Unlike the other readers this does not check tamam(); it only needs an "etkinlikler"
        // array in the body, and an event without "kalan" gets -1.
        var cevap = gonder(istek("/?rc-durum=1", null).GET().build());
        var liste = new ArrayList<Etkinlik>();
        if (cevap.veri() == null || !cevap.veri().has("etkinlikler")) return liste;
        for (var e : cevap.veri().getAsJsonArray("etkinlikler")) {
            var o = e.getAsJsonObject();
            liste.add(new Etkinlik(metin(o, "baslik"), metin(o, "etiket"), metin(o, "bitis"),
                o.has("kalan") ? o.get("kalan").getAsLong() : -1, metin(o, "metin"),
                metin(o, "buton"), metin(o, "adres"), metin(o, "tema")));
        }
        return liste;
    }

    static List<Haber> haberler() {
        var cevap = gonder(istek("/callback/launcher/ana", null).GET().build());
        var liste = new ArrayList<Haber>();
        // A failed request yields an empty list, the same as a site with no news.
        if (!cevap.tamam()) return liste;
        for (var e : cevap.veri().getAsJsonArray("haberler")) {
            var o = e.getAsJsonObject();
            liste.add(new Haber(metin(o, "baslik"), metin(o, "ozet"), metin(o, "gorsel"),
                metin(o, "tarih"), metin(o, "kategori"), metin(o, "adres")));
        }
        return liste;
    }

    static Magaza magaza() {
        var cevap = gonder(istek("/callback/launcher/magaza", null).GET().build());
        // Returns null on failure, unlike the list readers, so callers can tell a failed load from
        // an empty store.
        if (!cevap.tamam()) return null;
        var kat = new ArrayList<Kategori>();
        for (var e : cevap.veri().getAsJsonArray("kategoriler")) {
            var o = e.getAsJsonObject();
            kat.add(new Kategori(o.get("id").getAsInt(), o.get("ust").getAsInt(),
                metin(o, "ad"), metin(o, "adres"), metin(o, "gorsel")));
        }
        var urun = new ArrayList<Urun>();
        for (var e : cevap.veri().getAsJsonArray("urunler")) {
            var o = e.getAsJsonObject();
            var ind = o.get("indirimli");
            urun.add(new Urun(o.get("id").getAsInt(), o.get("kategori").getAsInt(), metin(o, "ad"),
                o.get("fiyat").getAsDouble(), ind == null || ind.isJsonNull() ? null : ind.getAsDouble(),
                o.get("sure").getAsInt(), metin(o, "aciklama"), metin(o, "gorsel"), metin(o, "adres")));
        }
        var ind = cevap.veri().get("indirim");
        // The bulk discount rate is read from indirim.oran; when indirim is absent or null the
        // rate is 0.
        int oran = ind == null || ind.isJsonNull() ? 0 : ind.getAsJsonObject().get("oran").getAsInt();
        return new Magaza(kat, urun, oran);
    }

    /** Oturum varsa siteden tarayıcı geçiş adresi ister; yoksa ya da olmazsa düz adresi döner. */
    static String tarayiciAdresi(String token, String hedef) {
        if (token != null) {
            var cevap = gonder(istek("/callback/launcher/tarayici", token)
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(
                    "hedef=" + enc(hedef))).build());
            // The returned adres is appended to KOK, so the site is expected to send a path;
            // without a session or on failure the plain path is used, e.g. hedef "/magaza" gives
            // KOK + "/magaza".
            if (cevap.tamam() && cevap.metin("adres") != null) return KOK + cevap.metin("adres");
        }
        return KOK + hedef;
    }

    /**
     * Same null rule as Cevap.metin, but for any object, such as an element of a JSON array.
     */
    private static String metin(JsonObject o, String alan) {
        var e = o.get(alan);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static HttpRequest.Builder istek(String yol, String token) {
        // The path is concatenated directly onto KOK, so it must start with "/" or "?", as every
        // caller's path does.
        var r = HttpRequest.newBuilder(URI.create(KOK + yol))
            .timeout(Duration.ofSeconds(12))
            .header("User-Agent", "PrilaniaLauncher/" + Uygulama.SURUM);
        if (token != null) r.header("X-Oturum", token);
        return r;
    }

    private static Cevap gonder(HttpRequest istek) {
        try {
            var cevap = HTTP.send(istek, HttpResponse.BodyHandlers.ofString());
            JsonObject json;
            try { json = JsonParser.parseString(cevap.body()).getAsJsonObject(); }
            catch (RuntimeException e) {
                return new Cevap(cevap.statusCode(), "ag",
                    "Siteden beklenmeyen cevap geldi (" + cevap.statusCode() + ").", null);
            }
            // A JSON body without durum is treated as "ag", and a missing mesaj becomes an empty
            // string.
            var d = json.has("durum") ? json.get("durum").getAsString() : "ag";
            var m = json.has("mesaj") ? json.get("mesaj").getAsString() : "";
            return new Cevap(cevap.statusCode(), d, m, json);
        } catch (IOException e) {
            return new Cevap(0, "ag", "Siteye ulaşılamadı. İnternet bağlantını kontrol et.", null);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so code further up the thread can still see the
            // interruption.
            Thread.currentThread().interrupt();
            return new Cevap(0, "ag", "İstek yarıda kaldı.", null);
        }
    }

    /**
     * URLEncoder uses form encoding, e.g. a space becomes "+", which matches the
     * x-www-form-urlencoded bodies sent here.
     */
    private static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

    private static String cihaz() {
        // The host name is read from COMPUTERNAME, or from HOSTNAME when that is unset, and joined
        // with the OS name, e.g. "PC / Windows 11"; with no host name only the OS name is sent.
        String ad = System.getenv("COMPUTERNAME");
        if (ad == null) ad = System.getenv("HOSTNAME");
        String oz = (ad == null ? "" : ad + " / ") + System.getProperty("os.name", "");
        return oz.length() > 64 ? oz.substring(0, 64) : oz; // en fazla 64 karakter
    }
}
