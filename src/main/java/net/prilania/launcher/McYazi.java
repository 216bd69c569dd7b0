package net.prilania.launcher;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

/**
 * Minecraft'ın bitmap yazı tipi (ascii.png) ve sunucu metninin (MOTD) renkli parçalara
 * çözülmesi. Yazı tipi önbellekte ({@code onbellek/mcyazi}) tutulur; yoksa istemci jar'ından
 * alınır, o da verilmediyse son sürümün istemci jar'ı indirilip yalnız bu iki dosya saklanır.
 */
final class McYazi {

    /** Tek renk ve kalınlıkta bir metin parçası. */
    record Parca(String metin, Color renk, boolean kalin) {}

    /** MOTD'un varsayılan metin rengi: Minecraft grisi (§7). */
    static final Color MOTD_GRI = new Color(0xAAAAAA);

    /** §0-§f sırasıyla Minecraft'ın 16 adlı rengi. */
    private static final String[] ADLAR = {"black", "dark_blue", "dark_green", "dark_aqua", "dark_red",
            "dark_purple", "gold", "gray", "dark_gray", "blue", "green", "aqua", "red", "light_purple",
            "yellow", "white"};
    private static final int[] RENKLER = {0x000000, 0x0000AA, 0x00AA00, 0x00AAAA, 0xAA0000, 0xAA00AA,
            0xFFAA00, 0xAAAAAA, 0x555555, 0x5555FF, 0x55FF55, 0x55FFFF, 0xFF5555, 0xFF55FF, 0xFFFF55,
            0xFFFFFF};

    private static final String PNG = "assets/minecraft/textures/font/ascii.png";
    private static final String TANIM = "assets/minecraft/font/include/default.json";

    private static volatile McYazi hazir;

    /** Karakter → glif maskesi [satır][sütun] (hücre pikseli). */
    private final Map<Character, boolean[][]> glifler = new HashMap<>();
    /** Karakter → glifin dolu sütunlarının genişliği (hücre pikseli). */
    private final Map<Character, Integer> genislikler = new HashMap<>();
    /** Hücre pikselinden yazı pikseline oran (8 piksel yüksek hücrede 1). */
    private final float oran;

    private McYazi(BufferedImage im, JsonObject tanim) {
        JsonObject saglayici = null;
        for (JsonElement e : tanim.getAsJsonArray("providers")) {
            JsonObject o = e.getAsJsonObject();
            if ("bitmap".equals(o.get("type").getAsString())
                    && o.get("file").getAsString().endsWith("font/ascii.png")) saglayici = o;
        }
        if (saglayici == null) throw new IllegalArgumentException("ascii.png tanımı yok");
        var satirlar = saglayici.getAsJsonArray("chars");
        int hw = im.getWidth() / satirlar.get(0).getAsString().length(), hh = im.getHeight() / satirlar.size();
        oran = 8f / hh;
        for (int r = 0; r < satirlar.size(); r++) {
            String s = satirlar.get(r).getAsString();
            for (int c = 0; c < s.length(); c++) {
                char k = s.charAt(c);
                if (k == 0) continue;
                boolean[][] m = new boolean[hh][hw];
                int gen = 0;
                for (int y = 0; y < hh; y++)
                    for (int x = 0; x < hw; x++)
                        if ((im.getRGB(c * hw + x, r * hh + y) >>> 24) > 0) {
                            m[y][x] = true;
                            gen = Math.max(gen, x + 1);
                        }
                glifler.put(k, m);
                genislikler.put(k, gen);
            }
        }
    }

    /** Yüklenmiş yazı tipi; yüklenene dek null. */
    static McYazi hazir() { return hazir; }

    /**
     * Yazı tipini önbellekten, yoksa verilen istemci jar'ından, o da yoksa son sürümün
     * indirilen istemci jar'ından yükler ve {@link #hazir()} olarak kurar.
     */
    static McYazi yukle(Depo depo, Path istemciJar) throws IOException {
        Path klasor = depo.klasor().resolve("onbellek").resolve("mcyazi");
        Path png = klasor.resolve("ascii.png"), tanim = klasor.resolve("default.json");
        if (!Files.exists(png) || !Files.exists(tanim)) {
            Path jar = istemciJar, gecici = null;
            if (jar == null) {
                JsonObject m = OyunKurulum.json(OyunKurulum.MANIFEST);
                String son = m.getAsJsonObject("latest").get("release").getAsString();
                JsonObject surum = null;
                for (JsonElement e : m.getAsJsonArray("versions"))
                    if (e.getAsJsonObject().get("id").getAsString().equals(son)) surum = e.getAsJsonObject();
                if (surum == null) throw new IOException("Minecraft " + son + " bulunamadı.");
                JsonObject c = OyunKurulum.json(surum.get("url").getAsString())
                        .getAsJsonObject("downloads").getAsJsonObject("client");
                Files.createDirectories(klasor);
                gecici = jar = klasor.resolve("istemci.jar");
                OyunKurulum.tekIndir(new OyunKurulum.Is(c.get("url").getAsString(), jar,
                        c.get("sha1").getAsString(), c.get("size").getAsLong(), false));
            }
            try (ZipFile z = new ZipFile(jar.toFile())) {
                byte[] p = oku(z, PNG), t = oku(z, TANIM);
                Files.createDirectories(klasor);
                Files.write(png, p);
                Files.write(tanim, t);
            } finally {
                if (gecici != null) Files.deleteIfExists(gecici);
            }
        }
        BufferedImage im = ImageIO.read(png.toFile());
        if (im == null) throw new IOException("ascii.png okunamadı");
        McYazi y = new McYazi(im, JsonParser.parseString(
                Files.readString(tanim, StandardCharsets.UTF_8)).getAsJsonObject());
        hazir = y;
        return y;
    }

    private static byte[] oku(ZipFile z, String ad) throws IOException {
        ZipEntry e = z.getEntry(ad);
        if (e == null) throw new IOException(ad + " istemci jar'ında yok");
        try (var in = z.getInputStream(e)) { return in.readAllBytes(); }
    }

    /**
     * Sunucu metnini (§ kodlu düz metin, ya da text/color/bold/extra taşıyan bileşen veya dizisi)
     * \n'lerden bölünmüş satırlara ve her satırı renkli parçalara çözer. Renk verilmeyen metin
     * {@code varsayilan} renkte olur; alt bileşenler rengi ve kalınlığı üstünden alır.
     */
    static List<List<Parca>> coz(JsonElement metin, Color varsayilan) {
        List<List<Parca>> satirlar = new ArrayList<>();
        satirlar.add(new ArrayList<>());
        bilesen(metin, varsayilan, false, satirlar);
        return satirlar;
    }

    private static void bilesen(JsonElement e, Color renk, boolean kalin, List<List<Parca>> satirlar) {
        if (e == null || e.isJsonNull()) return;
        if (e.isJsonPrimitive()) {
            kodlu(e.getAsString(), renk, kalin, satirlar);
        } else if (e.isJsonArray()) {
            for (JsonElement x : e.getAsJsonArray()) bilesen(x, renk, kalin, satirlar);
        } else {
            JsonObject o = e.getAsJsonObject();
            if (o.has("color")) {
                Color c = renk(o.get("color").getAsString());
                if (c != null) renk = c;
            }
            if (o.has("bold")) kalin = o.get("bold").getAsBoolean();
            if (o.has("text")) kodlu(o.get("text").getAsString(), renk, kalin, satirlar);
            if (o.has("extra")) bilesen(o.get("extra"), renk, kalin, satirlar);
        }
    }

    /** Adlı renk ("gold") ya da "#RRGGBB"; tanınmazsa null. */
    private static Color renk(String ad) {
        for (int i = 0; i < ADLAR.length; i++) if (ADLAR[i].equals(ad)) return new Color(RENKLER[i]);
        return Tema.cozRenk(ad.startsWith("#") ? ad : null);
    }

    /** § kodlarını uygular: §0-§f renk (kalınlığı da sıfırlar), §l kalın, §r bileşenin kendi hâline döner. */
    private static void kodlu(String s, Color renk, boolean kalin, List<List<Parca>> satirlar) {
        Color r = renk;
        boolean k = kalin;
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '§' && i + 1 < s.length()) {
                ekle(satirlar, b, r, k);
                char kod = Character.toLowerCase(s.charAt(++i));
                int sira = "0123456789abcdef".indexOf(kod);
                if (sira >= 0) { r = new Color(RENKLER[sira]); k = false; }
                else if (kod == 'l') k = true;
                else if (kod == 'r') { r = renk; k = kalin; }
            } else if (c == '\n') {
                ekle(satirlar, b, r, k);
                satirlar.add(new ArrayList<>());
            } else b.append(c);
        }
        ekle(satirlar, b, r, k);
    }

    private static void ekle(List<List<Parca>> satirlar, StringBuilder b, Color renk, boolean kalin) {
        if (b.length() == 0) return;
        satirlar.get(satirlar.size() - 1).add(new Parca(b.toString(), renk, kalin));
        b.setLength(0);
    }

    /** Tablodaki glif; yoksa '?'. */
    private char glif(char c) {
        return glifler.containsKey(c) ? c : '?';
    }

    /** Karakterin ilerleme genişliği (yazı pikseli): boş glif boşluk gibi 4, diğerleri sütunlar + 1. */
    private float ilerleme(char c, boolean kalin) {
        Integer g = genislikler.get(glif(c));
        float w = g == null || g == 0 ? 4 : g * oran + 1;
        return kalin ? w + 1 : w;
    }

    /** Satırın 1 ölçekteki genişliği, yazı pikseli cinsinden. */
    float genislik(List<Parca> satir) {
        float w = 0;
        for (Parca p : satir)
            for (char c : p.metin().toCharArray()) w += ilerleme(c, p.kalin());
        return w;
    }

    /**
     * Satırı sol üstü (x, y) olacak biçimde, her yazı pikseli {@code olcek} ekran pikseli olarak
     * çizer; {@code golge} ise Minecraft'ın koyu gölgesi bir piksel sağ alta düşer.
     */
    void ciz(Graphics2D g, List<Parca> satir, int x, int y, int olcek, boolean golge) {
        if (golge) satirCiz(g, satir, x + olcek, y + olcek, olcek, true);
        satirCiz(g, satir, x, y, olcek, false);
    }

    private void satirCiz(Graphics2D g, List<Parca> satir, int x, int y, int olcek, boolean golge) {
        float cx = x, p = oran * olcek;
        for (Parca parca : satir) {
            Color c = parca.renk();
            g.setColor(golge ? new Color((c.getRGB() & 0xFCFCFC) >> 2) : c);
            for (char k : parca.metin().toCharArray()) {
                boolean[][] m = glifler.get(glif(k));
                if (m != null)
                    for (int kat = 0; kat < (parca.kalin() ? 2 : 1); kat++) // kalın: bir piksel sağa ikinci kez
                        for (int r = 0; r < m.length; r++)
                            for (int s = 0; s < m[r].length; s++)
                                if (m[r][s])
                                    g.fillRect(Math.round(cx + s * p + kat * olcek), Math.round(y + r * p),
                                            Math.max(1, Math.round(p)), Math.max(1, Math.round(p)));
                cx += ilerleme(k, parca.kalin()) * olcek;
            }
        }
    }
}
