/*
 * SAHTE (stand-in): Mojang'ın indirme sunucuları (sürüm listesi, sürüm json'ları, istemci jar'ı,
 * kütüphaneler, ses/doku dizini ve nesneleri, Java çalışma ortamı listesi ve dosyaları) ile
 * Fabric meta / maven sunucusu (yükleyici listesi, profil json'u, yükleyici jar'ı).
 * Sürümler ve kütüphaneler stubs/veri/mojang.json'dan; jar'lar açılışta kurulur, SHA-1 ve boyutlar
 * bu baytlardan hesaplanır. Minecraft'ın kendisi yoktur: Fabric profilinin ana sınıfı
 * {@link SahteOyun}'dur. İstemci jar'ı JDK yazı tipinden çizilmiş bir ascii.png ve karakter tablosu
 * taşır. Java çalışma ortamı da sahtedir: bin/java, bu sahtenin çalıştığı JDK'yi çalıştıran betiktir.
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
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/** Mojang ve Fabric indirme uçları. */
final class SahteMojang implements HttpHandler {

    private static final String OYUN_SINIFI = SahteOyun.class.getName();

    private final JsonObject veri = Sahte.veri("mojang.json").getAsJsonObject();
    /** indirme yolu (önek sonrası) → içerik */
    private final Map<String, byte[]> dosyalar = new LinkedHashMap<>();
    /** Java bileşeni → (göreli yol → içerik) */
    private final Map<String, Map<String, byte[]>> javalar = new LinkedHashMap<>();

    SahteMojang() {
        for (JsonElement e : veri.getAsJsonArray("kutuphaneler")) {
            String ad = e.getAsJsonObject().get("ad").getAsString();
            dosyalar.put("/mojang/kutuphane/" + maven(ad), Sahte.arsiv(Map.of("sahte.txt",
                    Sahte.utf8("Sahte kütüphane: " + ad + "\n"))));
        }
        Map<String, byte[]> yazi = yaziTipi();
        JsonObject fabric = veri.getAsJsonObject("fabric");
        for (String v : new String[] {fabric.get("kararsiz").getAsString(), fabric.get("kararli").getAsString()})
            dosyalar.put("/fabric/maven/" + maven("net.fabricmc:fabric-loader:" + v), Sahte.arsiv(Map.of(
                    OYUN_SINIFI.replace('.', '/') + ".class", oyunSinifi(),
                    "fabric.mod.json", Sahte.utf8("{\"schemaVersion\":1,\"id\":\"fabricloader\",\"version\":\"" + v + "\"}"))));
        String javaKok = System.getProperty("java.home");
        for (JsonElement e : veri.getAsJsonArray("surumler")) {
            JsonObject s = e.getAsJsonObject();
            String id = s.get("id").getAsString();
            Map<String, byte[]> istemci = new LinkedHashMap<>(yazi);
            istemci.put("version.json", Sahte.utf8("{\"id\":\"" + id + "\",\"name\":\"" + id + "\"}"));
            dosyalar.put("/mojang/istemci/" + id + ".jar", Sahte.arsiv(istemci));
            dosyalar.put("/fabric/maven/" + maven("net.fabricmc:intermediary:" + id),
                    Sahte.arsiv(Map.of("mappings/mappings.tiny", Sahte.utf8("tiny\t2\t0\tofficial\tintermediary\n"))));
            JsonObject j = s.getAsJsonObject("java");
            javalar.computeIfAbsent(j.get("bilesen").getAsString(), b -> Map.of(
                    "bin/java", Sahte.utf8("#!/bin/sh\n# SAHTE: Mojang'ın Java'sı yerine sahte sunucunun çalıştığı JDK\n"
                            + "exec '" + javaKok + "/bin/java' \"$@\"\n"),
                    "release", Sahte.utf8("JAVA_VERSION=\"" + j.get("ana").getAsInt() + "\"\nIMPLEMENTOR=\"Prilania sahte\"\n")));
        }
        for (JsonElement e : veri.getAsJsonArray("varliklar"))
            dosyalar.put("/mojang/assets/" + nesneYolu(varlik(e.getAsString())), varlik(e.getAsString()));
    }

    /** grup:artefakt:sürüm[:sınıflandırıcı] → maven yolu. */
    private static String maven(String ad) {
        String[] p = ad.split(":");
        return p[0].replace('.', '/') + "/" + p[1] + "/" + p[2] + "/" + p[1] + "-" + p[2]
                + (p.length > 3 ? "-" + p[3] : "") + ".jar";
    }

    /** İçerik dosyanın adından: başka klasörlerdeki aynı adlı varlıklar (icons/, minecraft/icons/)
     *  gerçek dizindeki gibi aynı özetli tek nesnedir. */
    private static byte[] varlik(String ad) {
        return Sahte.utf8("Sahte Minecraft varlığı: " + ad.substring(ad.lastIndexOf('/') + 1) + "\n");
    }

    private static String nesneYolu(byte[] b) {
        String h = Sahte.ozet("SHA-1", b);
        return h.substring(0, 2) + "/" + h;
    }

    private static byte[] oyunSinifi() {
        try (InputStream in = SahteOyun.class.getResourceAsStream("SahteOyun.class")) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** JDK yazı tipinden çizilmiş 16x16 hücreli ascii.png ve onu tanımlayan karakter tablosu. */
    private static Map<String, byte[]> yaziTipi() {
        char[] tablo = new char[256];
        for (char c = 0x20; c < 0x7F; c++) tablo[c] = c;
        String tr = "ÇçĞğİıÖöŞşÜü«»·";
        for (int i = 0; i < tr.length(); i++) tablo[0x80 + i] = tr.charAt(i);
        BufferedImage im = new BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = im.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 8));
        g.setColor(Color.WHITE);
        JsonArray satirlar = new JsonArray();
        for (int r = 0; r < 16; r++) {
            StringBuilder s = new StringBuilder();
            for (int c = 0; c < 16; c++) {
                char k = tablo[r * 16 + c];
                s.append(k);
                if (k <= ' ') continue;
                g.setClip(c * 8, r * 8, 8, 8);
                g.drawString(String.valueOf(k), c * 8, r * 8 + 6);
            }
            satirlar.add(s.toString());
        }
        g.dispose();
        JsonObject saglayici = new JsonObject();
        saglayici.addProperty("type", "bitmap");
        saglayici.addProperty("file", "minecraft:font/ascii.png");
        saglayici.addProperty("ascent", 7);
        saglayici.add("chars", satirlar);
        JsonArray l = new JsonArray();
        l.add(saglayici);
        JsonObject tanim = new JsonObject();
        tanim.add("providers", l);
        return Map.of("assets/minecraft/textures/font/ascii.png", Sahte.png(im),
                "assets/minecraft/font/include/default.json", Sahte.utf8(Sahte.GSON.toJson(tanim)));
    }

    @Override
    public void handle(HttpExchange h) throws IOException {
        try (h) {
            String yol = h.getRequestURI().getPath(), kok = Sahte.kok(h);
            byte[] d = dosyalar.get(yol);
            String[] p = yol.split("/");
            if (d != null) Sahte.yanit(h, 200, "application/octet-stream", d);
            else if (yol.equals("/mojang/mc/game/version_manifest_v2.json")) Sahte.json(h, 200, liste(kok));
            else if (yol.startsWith("/mojang/v1/packages/") && surum(p[4].replace(".json", "")) != null)
                Sahte.json(h, 200, surumJson(kok, surum(p[4].replace(".json", ""))));
            else if (yol.startsWith("/mojang/varlik-dizini/")) Sahte.json(h, 200, varlikDizini());
            else if (yol.equals("/mojang/java-runtime/all.json")) Sahte.json(h, 200, javaListesi(kok));
            else if (p.length == 5 && p[2].equals("java-runtime") && javalar.containsKey(p[3]) && p[4].equals("manifest.json"))
                Sahte.json(h, 200, javaManifest(kok, p[3]));
            else if (p.length > 5 && p[2].equals("java-runtime") && javalar.containsKey(p[3]) && p[4].equals("dosya")
                    && javalar.get(p[3]).containsKey(yol.substring(yol.indexOf("/dosya/") + 7)))
                Sahte.yanit(h, 200, "application/octet-stream", javalar.get(p[3]).get(yol.substring(yol.indexOf("/dosya/") + 7)));
            else if (yol.startsWith("/fabric/v2/versions/loader/") && p.length == 6 && surum(p[5]) != null)
                Sahte.json(h, 200, yukleyiciler(p[5]));
            else if (yol.startsWith("/fabric/v2/versions/loader/") && p.length == 9 && surum(p[5]) != null
                    && yukleyiciVar(p[6]) && yol.endsWith("/profile/json"))
                Sahte.json(h, 200, profil(kok, p[5], p[6]));
            else if (yol.startsWith("/fabric/v2/versions/loader/")) Sahte.json(h, 200, new JsonArray());
            else Sahte.bulunamadi(h);
        }
    }

    private JsonObject surum(String id) {
        for (JsonElement e : veri.getAsJsonArray("surumler"))
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
        return null;
    }

    private static JsonObject indirme(String adres, byte[] b) {
        JsonObject o = new JsonObject();
        o.addProperty("sha1", Sahte.ozet("SHA-1", b));
        o.addProperty("size", b.length);
        o.addProperty("url", adres);
        return o;
    }

    private static byte[] json(JsonElement e) {
        return Sahte.utf8(Sahte.GSON.toJson(e));
    }

    private JsonObject liste(String kok) {
        JsonObject o = new JsonObject();
        JsonObject son = new JsonObject();
        son.addProperty("release", veri.get("son").getAsString());
        // latest.snapshot repeats the release id here, whereas Mojang's manifest names the newest
        // snapshot, which is usually a different version.
        son.addProperty("snapshot", veri.get("son").getAsString());
        o.add("latest", son);
        JsonArray l = new JsonArray();
        for (JsonElement e : veri.getAsJsonArray("surumler")) {
            String id = e.getAsJsonObject().get("id").getAsString();
            JsonObject v = indirme(kok + "/mojang/v1/packages/" + id + ".json", json(surumJson(kok, e.getAsJsonObject())));
            v.addProperty("id", id);
            v.addProperty("type", "release");
            // Each entry keeps only url, sha1, id and type. Mojang's manifest entries also carry
            // time, releaseTime and complianceLevel, which this stub never sends.
            v.remove("size");
            l.add(v);
        }
        o.add("versions", l);
        return o;
    }

    private JsonObject varlikDizini() {
        JsonObject nesneler = new JsonObject();
        for (JsonElement e : veri.getAsJsonArray("varliklar")) {
            byte[] b = varlik(e.getAsString());
            JsonObject n = new JsonObject();
            n.addProperty("hash", Sahte.ozet("SHA-1", b));
            n.addProperty("size", b.length);
            nesneler.add(e.getAsString(), n);
        }
        JsonObject o = new JsonObject();
        o.add("objects", nesneler);
        return o;
    }

    private JsonObject surumJson(String kok, JsonObject s) {
        String id = s.get("id").getAsString(), dizin = s.get("varlikDizini").getAsString();
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("type", "release");
        o.addProperty("mainClass", "net.minecraft.client.main.Main");
        o.addProperty("assets", dizin);
        // The asset index reference lacks the totalSize field that Mojang's version files include.
        JsonObject ai = indirme(kok + "/mojang/varlik-dizini/" + dizin + ".json", json(varlikDizini()));
        ai.addProperty("id", dizin);
        o.add("assetIndex", ai);
        JsonObject dl = new JsonObject();
        // downloads holds only client, while Mojang's version files also list the server jar and
        // the mapping files and add logging, time and releaseTime fields, none of which appear
        // here.
        dl.add("client", indirme(kok + "/mojang/istemci/" + id + ".jar", dosyalar.get("/mojang/istemci/" + id + ".jar")));
        o.add("downloads", dl);
        JsonObject jv = new JsonObject();
        jv.addProperty("component", s.getAsJsonObject("java").get("bilesen").getAsString());
        jv.addProperty("majorVersion", s.getAsJsonObject("java").get("ana").getAsInt());
        o.add("javaVersion", jv);
        JsonArray kut = new JsonArray();
        for (JsonElement e : veri.getAsJsonArray("kutuphaneler")) {
            JsonObject k = e.getAsJsonObject();
            String yol = maven(k.get("ad").getAsString());
            JsonObject a = indirme(kok + "/mojang/kutuphane/" + yol, dosyalar.get("/mojang/kutuphane/" + yol));
            a.addProperty("path", yol);
            JsonObject l = new JsonObject();
            l.addProperty("name", k.get("ad").getAsString());
            JsonObject d = new JsonObject();
            d.add("artifact", a);
            l.add("downloads", d);
            if (k.has("os")) l.add("rules", JsonParser.parseString(
                    "[{\"action\":\"allow\",\"os\":{\"name\":\"" + k.get("os").getAsString() + "\"}}]"));
            kut.add(l);
        }
        o.add("libraries", kut);
        o.add("arguments", JsonParser.parseString("{"
                + "\"game\":[\"--username\",\"${auth_player_name}\",\"--version\",\"${version_name}\","
                + "\"--gameDir\",\"${game_directory}\",\"--assetsDir\",\"${assets_root}\",\"--assetIndex\","
                + "\"${assets_index_name}\",\"--uuid\",\"${auth_uuid}\",\"--accessToken\",\"${auth_access_token}\","
                + "\"--userType\",\"${user_type}\",\"--versionType\",\"${version_type}\","
                + "{\"rules\":[{\"action\":\"allow\",\"features\":{\"has_custom_resolution\":true}}],"
                + "\"value\":[\"--width\",\"${resolution_width}\",\"--height\",\"${resolution_height}\"]},"
                + "{\"rules\":[{\"action\":\"allow\",\"features\":{\"is_quick_play_multiplayer\":true}}],"
                + "\"value\":[\"--quickPlayMultiplayer\",\"${quickPlayMultiplayer}\"]}],"
                + "\"jvm\":[{\"rules\":[{\"action\":\"allow\",\"os\":{\"name\":\"osx\"}}],\"value\":[\"-XstartOnFirstThread\"]},"
                + "{\"rules\":[{\"action\":\"allow\",\"os\":{\"arch\":\"x86\"}}],\"value\":\"-Xss1M\"},"
                + "\"-Djava.library.path=${natives_directory}\",\"-Dminecraft.launcher.brand=${launcher_name}\","
                + "\"-Dminecraft.launcher.version=${launcher_version}\",\"-cp\",\"${classpath}\"],"
                + "\"default-user-jvm\":[{\"rules\":[{\"action\":\"allow\"}],\"value\":[\"-Xmx2G\","
                + "\"-XX:+UnlockExperimentalVMOptions\",\"-XX:+UseG1GC\",\"-XX:G1NewSizePercent=20\","
                + "\"-XX:G1ReservePercent=20\",\"-XX:MaxGCPauseMillis=50\",\"-XX:G1HeapRegionSize=32M\"]}]}"));
        return o;
    }

    private boolean yukleyiciVar(String v) {
        JsonObject f = veri.getAsJsonObject("fabric");
        return v.equals(f.get("kararsiz").getAsString()) || v.equals(f.get("kararli").getAsString());
    }

    /** Önce kararsız, sonra kararlı yükleyici (Fabric meta'nın yeniden eskiye sırası). */
    private JsonArray yukleyiciler(String mc) {
        JsonArray l = new JsonArray();
        JsonObject f = veri.getAsJsonObject("fabric");
        for (String tur : new String[] {"kararsiz", "kararli"}) {
            String v = f.get(tur).getAsString();
            // Each entry lacks the build number in loader and the launcherMeta object that Fabric
            // meta sends with every loader entry.
            l.add(JsonParser.parseString("{\"loader\":{\"separator\":\".\",\"maven\":\"net.fabricmc:fabric-loader:" + v
                    + "\",\"version\":\"" + v + "\",\"stable\":" + tur.equals("kararli") + "},"
                    + "\"intermediary\":{\"maven\":\"net.fabricmc:intermediary:" + mc + "\",\"version\":\"" + mc
                    + "\",\"stable\":true}}"));
        }
        return l;
    }

    private JsonObject profil(String kok, String mc, String v) {
        JsonObject o = new JsonObject();
        o.addProperty("id", "fabric-loader-" + v + "-" + mc);
        o.addProperty("inheritsFrom", mc);
        o.addProperty("type", "release");
        o.addProperty("mainClass", OYUN_SINIFI);
        o.add("arguments", JsonParser.parseString(
                "{\"game\":[],\"jvm\":[\"-DFabricMcEmu= net.minecraft.client.main.Main \"]}"));
        JsonArray kut = new JsonArray();
        for (String ad : new String[] {"net.fabricmc:fabric-loader:" + v, "net.fabricmc:intermediary:" + mc}) {
            JsonObject l = new JsonObject();
            l.addProperty("name", ad);
            l.addProperty("url", kok + "/fabric/maven/");
            byte[] b = dosyalar.get("/fabric/maven/" + maven(ad));
            l.addProperty("sha1", Sahte.ozet("SHA-1", b));
            l.addProperty("size", b.length);
            kut.add(l);
        }
        o.add("libraries", kut);
        return o;
    }

    private JsonObject javaListesi(String kok) {
        JsonObject linux = new JsonObject();
        for (var e : javalar.entrySet()) {
            JsonObject m = new JsonObject();
            m.add("manifest", indirme(kok + "/mojang/java-runtime/" + e.getKey() + "/manifest.json",
                    json(javaManifest(kok, e.getKey()))));
            m.add("version", JsonParser.parseString("{\"name\":\"sahte\"}"));
            JsonArray a = new JsonArray();
            a.add(m);
            linux.add(e.getKey(), a);
        }
        JsonObject o = new JsonObject();
        o.add("linux", linux);
        o.add("linux-arm64", linux); // betik sahtenin JDK'sini açar: ARM Linux'ta da çalışır
        // These platforms get empty objects, unlike Mojang's list, which offers runtimes for
        // Windows and macOS. A launcher on those hosts therefore finds no runtime here. The
        // version objects above also lack the released field Mojang gives.
        for (String bos : new String[] {"linux-i386", "mac-os", "mac-os-arm64", "windows-x64", "windows-arm64", "windows-x86"})
            o.add(bos, new JsonObject());
        return o;
    }

    private JsonObject javaManifest(String kok, String bilesen) {
        JsonObject f = new JsonObject();
        f.add("bin", JsonParser.parseString("{\"type\":\"directory\"}"));
        f.add("lib", JsonParser.parseString("{\"type\":\"directory\"}"));
        for (var e : javalar.get(bilesen).entrySet()) {
            JsonObject d = new JsonObject();
            d.addProperty("type", "file");
            d.addProperty("executable", e.getKey().startsWith("bin/"));
            JsonObject raw = new JsonObject();
            // Only raw downloads are listed, while Mojang's runtime manifests also offer
            // lzma-compressed downloads for most files.
            raw.add("raw", indirme(kok + "/mojang/java-runtime/" + bilesen + "/dosya/" + e.getKey(), e.getValue()));
            d.add("downloads", raw);
            f.add(e.getKey(), d);
        }
        f.add("lib/java", JsonParser.parseString("{\"type\":\"link\",\"target\":\"../bin/java\"}"));
        JsonObject o = new JsonObject();
        o.add("files", f);
        return o;
    }
}
