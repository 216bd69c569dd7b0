/*
 * Holds the setting keys stored through Depo, plus helpers that turn stored strings into memory
 * sizes, an environment-variable map, JVM proxy properties and a play-time label. The helpers read
 * through Depo.al and Depo.sayi, so a missing key falls back to the default passed there, and a
 * non-numeric value does too for numeric reads. ortamYaz is the only helper that writes, and
 * Depo.yaz saves the file on each call.
 */
package net.prilania.launcher;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** Ayar anahtarlari ve bunlara bagli yardimci hesaplar. */
final class Ayar {

    private Ayar() {}

    static final String KLASOR_OYUN = "klasor.oyun", KLASOR_PROFIL = "klasor.profiller";
    static final String KONSOL_FONT = "konsol.font", KONSOL_BOYUT = "konsol.boyut";
    static final String MC_TAM_EKRAN = "mc.tamEkran", MC_OZEL_BOYUT = "mc.ozelBoyut";
    static final String MC_GENISLIK = "mc.genislik", MC_YUKSEKLIK = "mc.yukseklik";
    static final String LAUNCHER_GIZLE = "launcher.oyundaGizle", LAUNCHER_CIK = "launcher.kapanincaCik";
    static final String KONSOL_BASLAT = "konsol.baslatinca", KONSOL_COKUNCE = "konsol.cokunce";
    static final String KONSOL_GIZLE = "konsol.cikincaGizle";
    static final String SURE_GOSTER = "sure.goster", SURE_KAYDET = "sure.kaydet";
    static final String SURE_TOPLAM = "sure.toplam", SURE_SAAT = "sure.saat";
    static final String GUCLU_GPU = "mc.gucluGpu";
    static final String KOMUT_ONCE = "komut.once", KOMUT_SARMALAYICI = "komut.sarmalayici",
            KOMUT_SONRA = "komut.sonra";
    static final String ORTAM = "ortam";
    static final String JAVA_YOL = "java.yol", JAVA_UYUMLULUK_ATLA = "java.uyumlulukAtla";
    static final String BELLEK_MIN = "java.bellekMin", BELLEK_MAX = "java.bellekMax",
            BELLEK_UYARI = "java.bellekUyari";
    static final String JAVA_ARGUMAN = "java.argumanlar";
    static final String PROXY_TUR = "proxy.tur", PROXY_ADRES = "proxy.adres",
            PROXY_PORT = "proxy.port";

    static final String GUNCELLEME_OTO = "guncelleme.otomatik",
            GUNCELLEME_SAAT = "guncelleme.saat";

    /** Xmx (MB); yeni anahtar yoksa eski "oyun.bellek" (GB) ayari okunur. */
    static int bellekMax(Depo depo) {
        // An unparsable BELLEK_MAX gives 4096, not the legacy value. Example: no BELLEK_MAX and
        // "oyun.bellek"=6 gives 6144, and with neither key the result is 4*1024=4096.
        return depo.al(BELLEK_MAX, null) != null
                ? depo.sayi(BELLEK_MAX, 4096) : depo.sayi("oyun.bellek", 4) * 1024;
    }

    static int bellekMin(Depo depo) {
        // Clamped to bellekMax, so the minimum never exceeds the maximum. Example: stored 8192
        // with a maximum of 4096 returns 4096.
        return Math.min(depo.sayi(BELLEK_MIN, 512), bellekMax(depo));
    }

    private static final Gson GSON = new Gson();

    static Map<String, String> ortam(Depo depo) {
        try {
            // A stored "null" parses to null and becomes an empty map. Malformed JSON throws a
            // RuntimeException and also yields an empty map. LinkedHashMap keeps the stored key
            // order.
            Map<String, String> harita = GSON.fromJson(depo.al(ORTAM, "{}"),
                    new TypeToken<LinkedHashMap<String, String>>() {}.getType());
            return harita == null ? new LinkedHashMap<>() : harita;
        } catch (RuntimeException e) { return new LinkedHashMap<>(); }
    }

    static void ortamYaz(Depo depo, Map<String, String> harita) {
        // An empty map removes the key through yaz(null) instead of storing "{}".
        depo.yaz(ORTAM, harita.isEmpty() ? null : GSON.toJson(harita));
    }

    /** Proxy ayarini JVM system property'lerine donusturur. */
    static void proxyUygula(Depo depo) {
        // Any value other than "yok" or "http", including the default "sistem", falls to the
        // default branch. The "http" branch sets properties only for a non-blank address and a
        // port of one to five digits, and it applies the same host and port to both http and
        // https.
        switch (depo.al(PROXY_TUR, "sistem")) {
            case "yok" -> System.setProperty("java.net.useSystemProxies", "false");
            case "http" -> {
                String adres = depo.al(PROXY_ADRES, ""), port = depo.al(PROXY_PORT, "");
                if (!adres.isBlank() && port.matches("\\d{1,5}"))
                    for (String p : new String[] {"http", "https"}) {
                        System.setProperty(p + ".proxyHost", adres.trim());
                        System.setProperty(p + ".proxyPort", port);
                    }
            }
            default -> System.setProperty("java.net.useSystemProxies", "true");
        }
    }

    /** Sure etiketi: saat=true ise "1,5 saat", degilse "1 sa 30 dk" / "5 dk". */
    static String sure(long saniye, boolean saat) {
        // Uses Turkish formatting with a comma decimal, so 5400 seconds gives "1,5 saat".
        if (saat) return String.format(Locale.forLanguageTag("tr"),
                "%.1f saat", saniye / 3600.0);
        // Example: 5400 gives sa=1 and dk=30, so "1 sa 30 dk". 30 seconds gives dk=0, which is
        // raised to "1 dk" because saniye>0. Zero gives "0 dk".
        long sa = saniye / 3600, dk = (saniye % 3600) / 60;
        return sa > 0 ? sa + " sa " + dk + " dk" : Math.max(dk, saniye > 0 ? 1 : 0) + " dk";
    }
}
