/*
 * SAHTE (stand-in): Modrinth API'si (v2), launcher'ın sorduğu kadarı: /projects?ids=,
 * /project/{kimlik|slug}/version, indirilen dosyalar ve proje simgeleri. Projeler, sürümleri ve
 * bağımlılıkları stubs/veri/modrinth.json'dan; mod jar'ları ve kaynak paketi zip'leri açılışta
 * kurulur, boyut ve SHA-512 bu baytlardan hesaplanır. Gerçek modların kodu yoktur.
 */
package sahte;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Modrinth API'sinin launcher'ın kullandığı parçası. */
final class SahteModrinth implements HttpHandler {

    /** Kurulmuş bir sürüm: veri dosyasındaki kayıt + dosyası. */
    private record Surum(String id, JsonObject proje, JsonObject kayit, String dosyaAdi, byte[] dosya) {}

    private final Map<String, JsonObject> projeler = new LinkedHashMap<>(); // kimlik ve slug → proje
    private final Map<String, List<Surum>> surumler = new LinkedHashMap<>(); // proje kimliği → yeniden eskiye
    private final Map<String, Surum> dosyalar = new LinkedHashMap<>();       // sürüm kimliği → sürüm

    SahteModrinth() {
        for (JsonElement e : Sahte.veri("modrinth.json").getAsJsonObject().getAsJsonArray("projeler")) {
            JsonObject p = e.getAsJsonObject();
            projeler.put(p.get("id").getAsString(), p);
            projeler.put(p.get("slug").getAsString(), p);
        }
        for (JsonObject p : new HashSet<>(projeler.values())) {
            String slug = p.get("slug").getAsString();
            boolean paket = "resourcepack".equals(p.get("tur").getAsString());
            List<Surum> l = new ArrayList<>();
            for (JsonElement e : p.getAsJsonArray("surumler")) {
                JsonObject s = e.getAsJsonObject();
                String no = s.get("no").getAsString();
                // Version ids here are the first 8 hex characters of a SHA-1 over slug@number, so
                // they are the same on every start; real Modrinth ids are 8 base62 characters.
                String id = Sahte.ozet("SHA-1", Sahte.utf8(slug + "@" + no)).substring(0, 8);
                String ad = slug + "-" + no.replaceAll("[^A-Za-z0-9.+_-]", "_") + (paket ? ".zip" : ".jar");
                byte[] b = paket
                        ? Sahte.arsiv(Map.of("pack.mcmeta", Sahte.utf8("{\"pack\":{\"pack_format\":46,\"description\":\""
                                + p.get("ad").getAsString() + " " + no + "\"}}")))
                        : Sahte.arsiv(Map.of("fabric.mod.json", Sahte.utf8("{\"schemaVersion\":1,\"id\":\""
                                + slug.replace('-', '_') + "\",\"version\":\"" + no + "\",\"name\":\""
                                + p.get("ad").getAsString() + "\"}")));
                Surum v = new Surum(id, p, s, ad, b);
                l.add(v);
                dosyalar.put(id, v);
            }
            surumler.put(p.get("id").getAsString(), l);
        }
    }

    @Override
    public void handle(HttpExchange h) throws IOException {
        try (h) {
            String yol = h.getRequestURI().getPath().substring("/modrinth".length());
            Map<String, String> q = Sahte.sorgu(h);
            String[] p = yol.split("/");
            if (yol.equals("/v2/projects") && q.containsKey("ids")) {
                JsonArray l = new JsonArray();
                Set<JsonObject> gorulen = new HashSet<>();
                for (JsonElement e : JsonParser.parseString(q.get("ids")).getAsJsonArray()) {
                    JsonObject pr = projeler.get(e.getAsString());
                    if (pr != null && gorulen.add(pr)) l.add(proje(h, pr));
                }
                Sahte.json(h, 200, l);
            } else if (p.length == 5 && p[2].equals("project") && p[4].equals("version")) {
                JsonObject pr = projeler.get(p[3]);
                if (pr == null) { Sahte.json(h, 404, Map.of("error", "not_found")); return; }
                // Only loaders and game_versions narrow the list; the real endpoint also accepts a
                // featured filter, which this stub ignores.
                Set<String> yukleyici = kume(q.get("loaders")), oyun = kume(q.get("game_versions"));
                JsonArray l = new JsonArray();
                for (Surum s : surumler.get(pr.get("id").getAsString())) {
                    JsonObject v = surum(h, s);
                    if (kesisir(v.getAsJsonArray("loaders"), yukleyici) && kesisir(v.getAsJsonArray("game_versions"), oyun))
                        l.add(v);
                }
                Sahte.json(h, 200, l);
            } else if (p.length == 4 && p[1].equals("dosya") && dosyalar.containsKey(p[2])
                    && dosyalar.get(p[2]).dosyaAdi().equals(p[3])) {
                // Files are served from this host and only when the name matches the version's own
                // file; real Modrinth downloads come from its separate CDN host.
                Sahte.yanit(h, 200, "application/octet-stream", dosyalar.get(p[2]).dosya());
            } else if (p.length == 3 && p[1].equals("simge") && projeler.containsKey(p[2].replace(".png", ""))) {
                Sahte.yanit(h, 200, "image/png", Sahte.png(simge(projeler.get(p[2].replace(".png", "")))));
            } else Sahte.bulunamadi(h);
        }
    }

    /** ["a","b"] biçimindeki süzgeç; verilmediyse null (süzme yok). */
    private static Set<String> kume(String json) {
        if (json == null) return null;
        Set<String> s = new HashSet<>();
        for (JsonElement e : JsonParser.parseString(json).getAsJsonArray()) s.add(e.getAsString());
        return s;
    }

    private static boolean kesisir(JsonArray a, Set<String> suzgec) {
        if (suzgec == null) return true;
        for (JsonElement e : a) if (suzgec.contains(e.getAsString())) return true;
        return false;
    }

    /**
     * This returns only seven project fields, while the real project object also carries
     * downloads, categories, versions and more; its icon_url can be null there, but here it always
     * points at a generated icon.
     */
    private static JsonObject proje(HttpExchange h, JsonObject p) {
        JsonObject o = new JsonObject();
        o.addProperty("id", p.get("id").getAsString());
        o.addProperty("slug", p.get("slug").getAsString());
        o.addProperty("title", p.get("ad").getAsString());
        o.addProperty("description", p.get("aciklama").getAsString());
        o.addProperty("project_type", p.get("tur").getAsString());
        o.addProperty("icon_url", Sahte.kok(h) + "/modrinth/simge/" + p.get("slug").getAsString() + ".png");
        o.add("loaders", p.get("yukleyiciler"));
        return o;
    }

    /**
     * Each version here has exactly one primary file and lists only required dependencies, by
     * project_id; real versions can have several files and optional, incompatible or embedded
     * dependencies.
     */
    private JsonObject surum(HttpExchange h, Surum s) {
        JsonObject k = s.kayit();
        JsonObject v = new JsonObject();
        v.addProperty("id", s.id());
        v.addProperty("project_id", s.proje().get("id").getAsString());
        v.addProperty("version_number", k.get("no").getAsString());
        v.addProperty("version_type", k.get("tur").getAsString());
        v.add("game_versions", k.get("oyun"));
        v.add("loaders", k.has("yukleyici") ? k.get("yukleyici") : s.proje().get("yukleyiciler"));
        JsonObject dosya = new JsonObject();
        dosya.addProperty("url", Sahte.kok(h) + "/modrinth/dosya/" + s.id() + "/" + s.dosyaAdi());
        dosya.addProperty("filename", s.dosyaAdi());
        dosya.addProperty("primary", true);
        dosya.addProperty("size", s.dosya().length);
        JsonObject ozet = new JsonObject();
        ozet.addProperty("sha512", Sahte.ozet("SHA-512", s.dosya()));
        ozet.addProperty("sha1", Sahte.ozet("SHA-1", s.dosya()));
        dosya.add("hashes", ozet);
        JsonArray f = new JsonArray();
        f.add(dosya);
        v.add("files", f);
        JsonArray bag = new JsonArray();
        if (k.has("gerekli"))
            for (JsonElement g : k.getAsJsonArray("gerekli")) {
                JsonObject d = new JsonObject();
                d.addProperty("project_id", projeler.get(g.getAsString()).get("id").getAsString());
                d.addProperty("dependency_type", "required");
                bag.add(d);
            }
        v.add("dependencies", bag);
        return v;
    }

    /** Proje simgesi: addan renklenen kare üstünde baş harf. */
    private static BufferedImage simge(JsonObject p) {
        String ad = p.get("ad").getAsString();
        BufferedImage im = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(Sahte.renk(ad, 0.75f));
        g.fillRect(0, 0, 96, 96);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 52));
        String harf = ad.substring(0, 1);
        g.drawString(harf, (96 - g.getFontMetrics().stringWidth(harf)) / 2, 68);
        g.dispose();
        return im;
    }
}
