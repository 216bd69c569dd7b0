package net.prilania.launcher;

import com.formdev.flatlaf.FlatDarkLaf;
import com.formdev.flatlaf.FlatLaf;
import com.formdev.flatlaf.FlatLightLaf;
import com.formdev.flatlaf.fonts.inter.FlatInterFont;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.UIManager;

/** Ortak görsel yardımcılar ve arayüz temaları. Tüm renkler tek yerden
 *  yönetilir; ekranlar yalnızca bu alanlara bakar. Başlangıçta bir kez
 *  {@link #kur} çağrılır; UIManager ve ekran renkleri seçili temaya göre ayarlanır. */
final class Tema {
    private Tema() {}

    /** Seçilebilir temalar (kimlik → görünen ad). Sıra açılır liste sırasıdır.
     *  İlk sıra varsayılan Prilania temasıdır. Renkler net/prilania/launcher/temalar/ altındaki
     *  JSON dosyalarından gelir; yeni tema eklenirken yalnızca bir JSON ve buraya bir satır eklenir.
     *  "acik" aydınlık temadır. */
    static final Map<String, String> HAZIR = new LinkedHashMap<>();
    static {
        HAZIR.put("prilania", "Prilania");
        HAZIR.put("skyblock", "Skyblock");
        HAZIR.put("genpvp", "GenPvP");
        HAZIR.put("acik", "Açık");
    }

    /** Şu anki tema kimliği (örn. "prilania"). */
    static String ad = "prilania";
    /** Aydınlık tema mı? Türetilen vurgu tonları buna göre karartılır ya da aydınlatılır. */
    static boolean acik;

    // Arayüz katmanları: ARKA (pencere), PANEL (kart), PANEL2/3 (katmanlar), KENAR (ince çizgi),
    // BASLIK_ZEMIN (başlık).
    static Color ARKA, PANEL, PANEL2, PANEL3, KENAR, BASLIK_ZEMIN;
    static Color METIN, SOLUK, SOLUK2;     // açık metin, orta gri, soluk gri
    static Color VURGU1, VURGU2;           // gradient uçları (ana/oynat)
    static Color VURGU_METIN;              // vurgulu düz metin/aksan
    static Color VURGU_ZEMIN;              // vurgulu açık zemin (seçili satır)

    /**
     * Status colors are fixed and do not change with the theme.
     */
    static final Color YESIL = new Color(0x3FB950), SARI = new Color(0xE3B341), KIRMIZI = new Color(0xF85149);

    private static BufferedImage sahne;
    private static boolean ozelSahne;

    /** Seçili temayı kurar ve FlatLaf'ı Inter ailesiyle ayarlar. Tema renklerine isteğe bağlı
     *  vurgu rengini ve sahne zeminini (yol; null/boş ya da okunamayan → gömülü yedek) uygular. */
    static void kur(Depo cfg) {
        // Must run first, because every color used below, including the FlatLaf extra defaults,
        // comes from here.
        jetonlar(cfg.al("tema.ad", "prilania"), cfg.al("tema.vurgu", null), cfg.al("tema.sahne", null));
        FlatInterFont.install();
        FlatLaf.setPreferredFontFamily("Inter");
        FlatLaf.setPreferredLightFontFamily("Inter Light");
        FlatLaf.setPreferredSemiboldFontFamily("Inter SemiBold");
        // Tüm bileşenlerin varsayılan vurgu, zemin ve metin renkleri temadan gelir.
        FlatLaf.setGlobalExtraDefaults(Map.of("@accentColor", hex(VURGU2),
                "@background", hex(PANEL), "@foreground", hex(METIN)));
        if (acik) FlatLightLaf.setup(); else FlatDarkLaf.setup();
        poppinsYukle(); // başlığa Poppins'i, arayüz gövdesine Inter'i ver
        // defaultFont exists only after setup() above; calling this earlier would fail on a null
        // font.
        UIManager.put("defaultFont", UIManager.getFont("defaultFont").deriveFont(13f));
        UIManager.put("Component.arc", 10);
        UIManager.put("Button.arc", 10);
        UIManager.put("TextComponent.arc", 10);
        UIManager.put("Component.focusWidth", 1);
        UIManager.put("Component.innerFocusWidth", 0);
        UIManager.put("Component.borderColor", KENAR);
        // Odak halkası da tema vurgusu olsun.
        UIManager.put("Component.focusedBorderColor", VURGU2);
        // Alpha 85 of 255 is about one-third opacity.
        UIManager.put("Component.focusColor", new Color(VURGU2.getRed(), VURGU2.getGreen(), VURGU2.getBlue(), 85));
        // Giriş kutuları ve butonlar kartla uyumlu zeminde, ince kenarlı.
        UIManager.put("TextField.background", PANEL2);
        UIManager.put("PasswordField.background", PANEL2);
        UIManager.put("Button.background", PANEL2);
        UIManager.put("Button.hoverBackground", PANEL3);
        UIManager.put("Button.borderColor", KENAR);
        // Kaydırma çubuğu: ince, yuvarlak, tema renklerinde.
        UIManager.put("ScrollBar.width", 10);
        // An arc far larger than the width gives fully rounded ends.
        UIManager.put("ScrollBar.thumbArc", 999);
        UIManager.put("ScrollBar.thumbInsets", new Insets(2, 2, 2, 2));
        UIManager.put("ScrollBar.track", PANEL);
        UIManager.put("ScrollBar.thumb", PANEL3);
        UIManager.put("ScrollBar.showButtons", false);
        UIManager.put("ScrollPane.border", BorderFactory.createEmptyBorder());
        // Slider vurgu renkleriyle temalansın.
        UIManager.put("Slider.thumbColor", VURGU2);
        UIManager.put("Slider.trackValueColor", VURGU1);
        UIManager.put("Slider.trackColor", PANEL3);
        // Seçili onay kutusu zemini vurgu, işareti beyaz.
        UIManager.put("CheckBox.icon.selectedBackground", VURGU1);
        UIManager.put("CheckBox.icon.checkmarkColor", Color.WHITE);
        // Pencere, ipucu ve menü zeminleri tema yüzeyleriyle aynı olsun.
        UIManager.put("OptionPane.background", PANEL);
        UIManager.put("Panel.background", PANEL);
        UIManager.put("ToolTip.background", PANEL3);
        UIManager.put("PopupMenu.background", PANEL2);
        UIManager.put("MenuItem.background", PANEL2);
        UIManager.put("MenuItem.selectionBackground", PANEL3);
    }

    private static void jetonlar(String kimlik, String vurgu, String sahneYolu) {
        // Unknown ids fall back to the default, so a resource is only looked up for listed themes.
        if (!HAZIR.containsKey(kimlik)) kimlik = "prilania";
        ad = kimlik;
        JsonObject t;
        // The path is relative to this class's package. A missing file gives a null stream, which
        // fails inside the try and is rethrown as IllegalStateException.
        try (var in = Tema.class.getResourceAsStream("temalar/" + kimlik + ".json")) {
            t = JsonParser.parseReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            throw new IllegalStateException("tema okunamadi: " + kimlik, e);
        }
        acik = t.get("acik").getAsBoolean();
        // Tema renkleri yalnız JSON'dan gelir; eksik alan hata verir (yedek yok).
        ARKA = renk(t, "arka"); PANEL = renk(t, "panel"); PANEL2 = renk(t, "panel2");
        PANEL3 = renk(t, "panel3"); KENAR = renk(t, "kenar"); BASLIK_ZEMIN = renk(t, "baslikZemin");
        METIN = renk(t, "metin"); SOLUK = renk(t, "soluk"); SOLUK2 = renk(t, "soluk2");
        VURGU1 = renk(t, "vurgu1"); VURGU2 = renk(t, "vurgu2");
        VURGU_METIN = renk(t, "vurguMetin"); VURGU_ZEMIN = renk(t, "vurguZemin");
        // Kullanıcı vurgusu (hex geçerliyse) ana vurguyu ve türevlerini ezer; değilse JSON vurgusu kalır.
        Color ozelVurgu = cozRenk(vurgu);
        if (ozelVurgu != null) {
            VURGU2 = ozelVurgu;                                             // ana uç, aynen atanır
            // Example: (200,100,50) mixed 22% toward black gives (156,78,39).
            VURGU1 = karistir(ozelVurgu, Color.BLACK, 0.22f);               // gradient daha koyu uç
            VURGU_METIN = acik ? karistir(ozelVurgu, Color.BLACK, 0.15f)
                    : karistir(ozelVurgu, Color.WHITE, 0.30f);              // metin/aksan
            VURGU_ZEMIN = karistir(PANEL, ozelVurgu, acik ? 0.14f : 0.18f);// seçili/aktif zemin
        }
        // Sayfa zemini sahnesi: gömülü gri desen tema renklerine boyanır;
        // kullanıcı bir arka plan seçtiyse o diskten olduğu gibi (boyanmadan) gelir.
        sahne = null;
        ozelSahne = false;
        if (sahneYolu != null && !sahneYolu.isBlank()) {
            try (var in = Files.newInputStream(Path.of(sahneYolu))) {
                sahne = ImageIO.read(in);
                // ImageIO.read returns null for unsupported formats; the embedded texture is then
                // used instead.
                ozelSahne = sahne != null;
            } catch (Exception ignored) { /* silinmiş/bozuk → gömülü yedek */ }
        }
        // Tinting runs after the accent override, so the texture follows the user's accent too.
        if (sahne == null) sahne = boya(gorsel("sayfa-zemin.jpg"));
    }

    /** Sayfa zemini sahnesi: tema renklerine boyanmış gri desen ya da kullanıcının arka planı
     *  (temadan bağımsız). */
    static BufferedImage sahne() { return sahne; }

    /**
     * True only when a user image was actually decoded.
     */
    static boolean ozelSahne() { return ozelSahne; }

    /** Gri tonlamalı dokuyu tema renkleriyle boyar: koyu→ARKA, orta→ARKA ile VURGU1 karışımı,
     *  parlak→VURGU_METIN. */
    private static BufferedImage boya(BufferedImage gri) {
        int w = gri.getWidth(), h = gri.getHeight();
        // RGB with no alpha: the tinted texture is always opaque.
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Color orta = karistir(ARKA, VURGU1, 0.55f);
        int[] lut = new int[256];
        for (int i = 0; i < 256; i++) {
            float t = i / 255f;
            // The first half of the gray range goes from ARKA to orta, the second from orta to
            // VURGU_METIN; i=64 gives t≈0.25, which is 50% of the way from ARKA to orta.
            Color c = t < .5f ? karistir(ARKA, orta, t * 2f)
                    : karistir(orta, VURGU_METIN, (t - .5f) * 2f);
            lut[i] = c.getRGB();
        }
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) im.setRGB(x, y, lut[gri.getRGB(x, y) & 0xFF]);
        return im;
    }

    /** Hex geçerliyse rengi, değilse null döner. */
    static Color cozRenk(String s) {
        // The whole string must match: six hex digits, with an optional leading '#'. Three-digit
        // or alpha forms return null.
        if (s == null || !s.matches("#?[0-9A-Fa-f]{6}")) return null;
        return new Color(Integer.parseInt(s.replace("#", ""), 16));
    }

    private static Color renk(JsonObject t, String alan) {
        // A missing field throws on getAsString; a value that is not six hex digits yields null.
        return cozRenk(t.get(alan).getAsString());
    }

    static String hex(Color c) {
        return String.format("#%02X%02X%02X", c.getRed(), c.getGreen(), c.getBlue());
    }

    /** a ile b arasında oran (0..1) kadar karışım. */
    static Color karistir(Color a, Color b, float oran) {
        // oran is expected in 0..1; values outside it can push a channel past 0..255, and the
        // Color constructor throws. The result is always opaque.
        return new Color(Math.round(a.getRed() + (b.getRed() - a.getRed()) * oran),
                Math.round(a.getGreen() + (b.getGreen() - a.getGreen()) * oran),
                Math.round(a.getBlue() + (b.getBlue() - a.getBlue()) * oran));
    }

    /**
     * alfa must be in 0..255.
     */
    static Color saydam(Color c, int alfa) { return new Color(c.getRed(), c.getGreen(), c.getBlue(), alfa); }

    /** Poppins başlık yazı tipleri, ağırlığa göre. */
    private static final Map<Integer, Font> POPPINS = new HashMap<>();

    private static void poppinsYukle() {
        // Loads only once; if no weight loaded, every call retries.
        if (!POPPINS.isEmpty()) return;
        for (Map.Entry<Integer, String> e : Map.of(500, "Medium", 600, "SemiBold",
                700, "Bold", 800, "ExtraBold", 900, "Black").entrySet()) {
            try (var in = Tema.class.getResourceAsStream("yazi/Poppins-" + e.getValue() + ".ttf")) {
                Font f = Font.createFont(Font.TRUETYPE_FONT, in);
                GraphicsEnvironment.getLocalGraphicsEnvironment().registerFont(f);
                POPPINS.put(e.getKey(), f);
            } catch (Exception ignored) { /* yoksa Inter'den düşer */ }
        }
    }

    /** Başlık yazı tipi: Poppins; o ağırlık yüklenemediyse kalın arayüz yazısı. */
    static Font baslikFont(int agirlik, float boyut) {
        poppinsYukle();
        Font f = POPPINS.get(agirlik);
        // Weight lives in the font file itself, so the font is derived PLAIN.
        return f != null ? f.deriveFont(Font.PLAIN, boyut) : font(Font.BOLD, boyut);
    }

    /** Arayüz yazı tipi. Kalın istendiğinde "Inter SemiBold" ailesi yüklüyse o kullanılır;
     *  değilse defaultFont istenen stilde türetilir. */
    static Font font(int stil, float boyut) {
        Font f = UIManager.getFont("defaultFont");
        if (stil == Font.BOLD) {
            // Font falls back to a default family when the name is unknown, so the family check
            // tells whether Inter SemiBold is installed. The size is rounded only for this
            // constructor; deriveFont restores the fractional size.
            Font yari = new Font("Inter SemiBold", Font.PLAIN, Math.round(boyut));
            if (yari.getFamily().equals("Inter SemiBold")) return yari.deriveFont(boyut);
        }
        return f.deriveFont(stil, boyut);
    }

    /** Çizim kalitesi ipuçları: metin ve kenarlar yumuşatılmış, görseller bicubic. */
    static void yumusak(Graphics2D g) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
    }

    /** Birincil eylem gradyanı: VURGU2'den VURGU1'e çapraz. */
    static GradientPaint gradyan(float x, float y, float w, float h) {
        // The end point is offset by the same amount on both axes, so the gradient runs at 45°
        // whatever the aspect ratio.
        return new GradientPaint(x, y, VURGU2, x + Math.max(w, h), y + Math.max(w, h), VURGU1);
    }

    // ---- Görseller: gorsel/ kaynak dizininden yüklenir ----
    private static final Map<String, BufferedImage> GORSEL = new HashMap<>();
    /**
     * Weak keys drop an image's scaled copies once the image itself is unreachable; images cached
     * in GORSEL stay reachable, so their entries persist.
     */
    private static final Map<BufferedImage, Map<Long, BufferedImage>> OLCEKLI = new WeakHashMap<>();

    /**
     * Synchronized because GORSEL is a plain HashMap. A failed load caches a 1×1 transparent
     * image, so the result is never null and the load is not retried.
     */
    static synchronized BufferedImage gorsel(String ad) {
        return GORSEL.computeIfAbsent(ad, k -> {
            try (var in = Tema.class.getResourceAsStream("gorsel/" + k)) {
                return ImageIO.read(in);
            } catch (Exception e) { return new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB); }
        });
    }

    /** Logo simgesi, istenen boyutta. */
    static BufferedImage simge(int s) {
        // Ana görselden kenarı yarı yarıya inen adımlarla küçültülür; son adım hedef boyuta ölçekler.
        BufferedImage im = gorsel("logo.png");
        int w = im.getWidth();
        while (w / 2 >= s) im = olcekle(im, w /= 2, w);
        // If s is larger than the logo, the loop never runs and the image is scaled up.
        return w == s ? im : olcekle(im, s, s);
    }

    /** Görseli bicubic örnekleyerek cihaz piksel boyutunda çizer. Ölçeklenmiş kopyalar görsel
     *  başına en fazla üç boyut için önbellekte tutulur. */
    static void ciz(Graphics2D g, BufferedImage im, int x, int y, int w, int h) {
        if (im == null || w <= 0 || h <= 0) return;
        // Mantık → cihaz boyutu: HiDPI'da doku fiziksel piksel ızgarasında örneklenir.
        AffineTransform t = g.getTransform();
        // At a 1.5 scale, w=100 gives pw=150; the minimum of 1 avoids zero-size images.
        int pw = Math.max(1, (int) Math.round(w * t.getScaleX()));
        int ph = Math.max(1, (int) Math.round(h * t.getScaleY()));
        Map<Long, BufferedImage> m = OLCEKLI.computeIfAbsent(im,
                k -> new LinkedHashMap<>(4, 0.75f, true) {
                    @Override protected boolean removeEldestEntry(Map.Entry<Long, BufferedImage> e) {
                        return size() > 3;
                    }
                });
        // Packs the device width into the high 32 bits and the height into the low 32; both are at
        // least 1, so keys never collide (64×32 gives 0x0000004000000020).
        long anahtar = ((long) pw << 32) | ph;
        BufferedImage c = m.get(anahtar);
        if (c == null) {
            c = (pw == im.getWidth() && ph == im.getHeight()) ? im : kaliteli(im, pw, ph);
            if (c != im) m.put(anahtar, c); // görselin kendisi değer olursa zayıf anahtar hiç bırakılmaz
        }
        g.drawImage(c, x, y, w, h, null);
    }

    /** Hedefin iki katından büyükse yarıya inen adımlarla küçültür, sonra hedef boyuta ölçekler. */
    private static BufferedImage kaliteli(BufferedImage im, int w, int h) {
        BufferedImage c = im;
        // Halves only while both sides are still at least twice the target. Example: 1000×800 to
        // 200×150 goes to 500×400, then 250×200, then a final scale.
        while (c.getWidth() / 2 >= w && c.getHeight() / 2 >= h)
            c = olcekle(c, c.getWidth() / 2, c.getHeight() / 2);
        return olcekle(c, w, h);
    }

    /** Görseli bicubic ve kaliteli örnekleyerek boyutlandırır. */
    static BufferedImage olcekle(BufferedImage kaynak, int w, int h) {
        // ARGB keeps the source's transparency.
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = im.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.drawImage(kaynak, 0, 0, w, h, null);
        g.dispose();
        return im;
    }

    /** Uygulama simgesi birden çok çözünürlükte; işletim sistemi en uygununu seçer. */
    static List<BufferedImage> simgeler() {
        List<BufferedImage> l = new ArrayList<>();
        for (int s : new int[]{16, 20, 24, 32, 48, 64, 128, 256}) l.add(simge(s));
        return l;
    }

}
