/*
 * Loads the server's mod list from JSON into per-version pack mods, a list of allowed slugs,
 * per-version resource packs, per-mod info and an optional default-settings string. getir tries
 * the site endpoint first and saves the response body to modlar.json in the store folder only once
 * it parses. If that fails it reads the saved copy, and then the resource bundled beside the
 * class. It throws IllegalStateException only when all three sources fail, so callers never
 * receive null.
 */
package net.prilania.launcher;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Sunucunun yayımladığı mod listesi. Bağlantı varsa siteden çekilir;
 * çekilemezse son bilinen liste kullanılır, o da yoksa sürümle gelen liste.
 */
final class ModListesi {

    record PaketModu(String id, boolean zorunlu) {}
    record Bilgi(String kategori, String aciklama) {}
    record KaynakPaketi(String id, boolean acik) {}

    private final Map<String, List<PaketModu>> paketler = new LinkedHashMap<>();
    private final List<String> izinli = new ArrayList<>();
    private final Map<String, Bilgi> bilgi = new LinkedHashMap<>();
    /** Sürüm başına kaynak paketleri ve varsayılan açık/kapalı durumları. */
    private final Map<String, List<KaynakPaketi>> kaynakPaketleri = new LinkedHashMap<>();
    private final String varsayilanAyarlar;

    /**
     * "paketler" and "izinli" are required: if either is missing, the parse throws, and getir
     * treats that as a failed source and falls back to the next one. The other keys are optional.
     */
    private ModListesi(JsonObject k) {
        for (Map.Entry<String, JsonElement> px : k.getAsJsonObject("paketler").entrySet()) {
            var modlar = new ArrayList<PaketModu>();
            for (JsonElement el : px.getValue().getAsJsonArray()) {
                JsonObject o = el.getAsJsonObject();
                // A pack entry without "zorunlu" counts as not required.
                modlar.add(new PaketModu(
                        o.get("id").getAsString(),
                        o.has("zorunlu") && o.get("zorunlu").getAsBoolean()));
            }
            paketler.put(px.getKey(), modlar);
        }
        for (JsonElement el : k.getAsJsonArray("izinli")) izinli.add(el.getAsString());
        if (k.has("kaynakPaketleri")) {
            for (Map.Entry<String, JsonElement> px : k.getAsJsonObject("kaynakPaketleri").entrySet()) {
                var lst = new ArrayList<KaynakPaketi>();
                for (JsonElement el : px.getValue().getAsJsonArray()) {
                    JsonObject o = el.getAsJsonObject();
                    lst.add(new KaynakPaketi(o.get("id").getAsString(),
                            o.has("acik") && o.get("acik").getAsBoolean()));
                }
                kaynakPaketleri.put(px.getKey(), lst);
            }
        }
        // Stays null when the list carries no default settings.
        this.varsayilanAyarlar = k.has("varsayilanAyarlar")
                ? k.get("varsayilanAyarlar").getAsString() : null;
        if (k.has("bilgi")) {
            for (Map.Entry<String, JsonElement> px : k.getAsJsonObject("bilgi").entrySet()) {
                JsonObject o = px.getValue().getAsJsonObject();
                // A missing category becomes an empty string, and a missing description stays
                // null.
                bilgi.put(px.getKey(), new Bilgi(
                        o.has("kategori") ? o.get("kategori").getAsString() : "",
                        o.has("aciklama") ? o.get("aciklama").getAsString() : null));
            }
        }
    }

    /**
     * A version with no pack entry yields an immutable empty list rather than null.
     */
    List<PaketModu> paket(String mc) { return paketler.getOrDefault(mc, List.of()); }
    /**
     * Returns the internal list itself, not a copy.
     */
    List<String> izinli() { return izinli; }
    /** Bu sürüm için bilinen her mod (paket + izinli). */
    Set<String> hepsi(String mc) {
        // Insertion order puts pack mods first and then allowed slugs, with an id present in both
        // kept once. For example, pack [a, b] and allowed [b, c] give {a, b, c}.
        var s = new LinkedHashSet<String>();
        for (PaketModu p : paket(mc)) s.add(p.id());
        s.addAll(izinli);
        return s;
    }
    /** Bu sürümün kaynak paketleri; kaydı yoksa boş liste. */
    List<KaynakPaketi> kaynakPaketleri(String mc) { return kaynakPaketleri.getOrDefault(mc, List.of()); }
    /** Sunucunun önerdiği başlangıç ayarları; yoksa null. */
    String varsayilanAyarlar() { return varsayilanAyarlar; }

    /**
     * Returns null for an id that has no info entry.
     */
    Bilgi bilgi(String id) { return bilgi.get(id); }

    /**
     * Shared client whose 8-second connect timeout is separate from the 12-second per-request
     * timeout below.
     */
    private static final java.net.http.HttpClient HTTP = java.net.http.HttpClient.newBuilder()
            .connectTimeout(java.time.Duration.ofSeconds(8)).build();

    /** Tazele; olmazsa son kopya; o da yoksa sürüm kaynağı. Bu yüzden hiç null dönmez. */
    static ModListesi getir(Depo depo) {
        Path kopya = depo.klasor().resolve("modlar.json");
        try {
            var r = HTTP.send(
                    java.net.http.HttpRequest.newBuilder(java.net.URI.create(SiteApi.KOK + "/callback/launcher/modlar"))
                            .timeout(java.time.Duration.ofSeconds(12))
                            .header("User-Agent", "PrilaniaLauncher/" + Uygulama.SURUM)
                            .GET().build(),
                    java.net.http.HttpResponse.BodyHandlers.ofString());
            // A status other than 200 leaves the saved copy untouched and falls through to it.
            if (r.statusCode() == 200) {
                // The body is parsed before it is written, so a malformed response throws here and
                // the previous saved copy survives.
                var liste = new ModListesi(JsonParser.parseString(r.body()).getAsJsonObject());
                Files.writeString(kopya, r.body());
                return liste;
            }
        } catch (Exception ignored) { /* bir sonraki yedeğe */ }
        try {
            if (Files.exists(kopya)) {
                // A saved copy that fails to read or parse is skipped silently in favour of the
                // bundled list.
                return new ModListesi(JsonParser.parseString(Files.readString(kopya)).getAsJsonObject());
            }
        } catch (Exception ignored) { }
        // The resource is looked up relative to this class's package. If it is absent the stream
        // is null, readAllBytes throws, and the catch reports it.
        try (var in = ModListesi.class.getResourceAsStream("rc-launcher-modlar.json")) {
            return new ModListesi(JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject());
        } catch (Exception hata) {
            // Sürümle pakette de yoksa yapılacak bir şey yok — sessizce düşmek yerine bildir.
            throw new IllegalStateException("mod listesi yok", hata);
        }
    }
}
