/*
 * Builds the launcher's home page as a vertical stack: a panel of event banners, a fixed grid of
 * three mode cards and a news card. The constructor sets up empty or placeholder containers and
 * then calls yenile, which fetches events and news on background threads through SiteApi and hands
 * each list back to the Swing event thread, where bantlar and haberler rebuild their panels.
 * Banners, mode cards and news rows paint themselves with Java2D, keep hover in their own uzerinde
 * flag and send clicks to the owning AnaPencere through siteAc or magazaAc. ModKarti keeps its
 * rendered picture in an offscreen cache keyed by pixel size, hover and panel colour.
 */
package net.prilania.launcher;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.LinearGradientPaint;
import java.awt.RadialGradientPaint;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Ana sayfa: etkinlik bantları, mod ızgarası ve son haberler.
 * Bant ve haber satırı tıklanınca ilgili site sayfası, mod kartı tıklanınca
 * o modun mağazası açılır.
 */
final class AnaSayfa extends JPanel {

    /**
     * Window used for navigation by the click handlers; the inner classes are non-static so they
     * can reach it, while ModKarti is static and gets its click listener from ModIzgarasi.
     */
    private final AnaPencere pencere;
    /**
     * Starts empty, so the mode grid sits at the top until events arrive; bantlar(List) clears and
     * refills it on every refresh.
     */
    private final JPanel bantlar = new JPanel();
    /**
     * Holds the loading label until haberler(List) replaces its contents with rows or an error
     * label.
     */
    private final JPanel haberListe = new JPanel();

    AnaSayfa(AnaPencere pencere) {
        this.pencere = pencere;
        setOpaque(false);
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        bantlar.setOpaque(false);
        bantlar.setLayout(new BoxLayout(bantlar, BoxLayout.Y_AXIS));
        bantlar.setAlignmentX(LEFT_ALIGNMENT);
        // The order of add calls is the on-screen order from top to bottom: banners, grid, a 22 px
        // gap, then the news card.
        add(bantlar);

        ModIzgarasi izgara = new ModIzgarasi();
        izgara.setAlignmentX(LEFT_ALIGNMENT);
        add(izgara);
        add(Box.createVerticalStrut(22));

        // Son haberler; "Tümü" tüm haberler sayfasını açar
        JLabel tumu = Bilesenler.etiket("Tümü", Font.PLAIN, 12f, Tema.SOLUK);
        tumu.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // The news links pass false as the second argument to siteAc, while event banners pass
        // true.
        tumu.addMouseListener(AnaPencere.tik(() -> pencere.siteAc("/haberler", false)));
        Bilesenler.Kart haber = Bilesenler.widget("Haberler", tumu);
        haberListe.setOpaque(false);
        haberListe.setLayout(new BoxLayout(haberListe, BoxLayout.Y_AXIS));
        JLabel yuk = Bilesenler.etiket("Yükleniyor...", Font.PLAIN, 13.5f, Tema.SOLUK);
        yuk.setBorder(BorderFactory.createEmptyBorder(18, 20, 18, 20));
        haberListe.add(yuk);
        haber.add(haberListe, BorderLayout.CENTER);
        haber.setAlignmentX(LEFT_ALIGNMENT);
        add(haber);

        // Loading starts as soon as the page is built; yenile is package-private, so the window
        // can call it again to reload both sections.
        yenile();
    }

    /**
     * Starts two independent fetches on the common fork-join pool; each result is moved back with
     * invokeLater because Swing components may only be changed on the event thread. They can
     * finish in either order, and each touches only its own panel. If a SiteApi call throws, the
     * future completes exceptionally, thenAccept does not run and that panel keeps its current
     * content.
     */
    void yenile() {
        CompletableFuture.supplyAsync(SiteApi::etkinlikler)
                .thenAccept(l -> SwingUtilities.invokeLater(() -> bantlar(l)));
        CompletableFuture.supplyAsync(SiteApi::haberler)
                .thenAccept(l -> SwingUtilities.invokeLater(() -> haberler(l)));
    }

    /**
     * Rebuilds the banner column from scratch: each event adds one EtkinlikBandi followed by an 18
     * px strut, so three events give six children. An empty list leaves the area empty and takes
     * no height.
     */
    private void bantlar(List<SiteApi.Etkinlik> l) {
        bantlar.removeAll();
        for (SiteApi.Etkinlik e : l) {
            bantlar.add(new EtkinlikBandi(e));
            bantlar.add(Box.createVerticalStrut(18));
        }
        // Revalidation is done on the whole page, because the changed banner height moves the grid
        // and news card below it.
        revalidate();
        repaint();
    }

    /**
     * An empty list is shown as the "could not reach" message, not as an empty card. Only rows
     * after the first get ustCizgi, so the hairlines fall between rows: with three items, rows 1
     * and 2 draw a top line and row 0 does not.
     */
    private void haberler(List<SiteApi.Haber> l) {
        haberListe.removeAll();
        if (l.isEmpty()) {
            JLabel b = Bilesenler.etiket("Haberlere şu an ulaşılamadı.", Font.PLAIN, 13.5f, Tema.SOLUK);
            b.setBorder(BorderFactory.createEmptyBorder(18, 20, 18, 20));
            haberListe.add(b);
        }
        for (int i = 0; i < l.size(); i++) {
            haberListe.add(new HaberSatiri(l.get(i), i > 0));
        }
        revalidate();
        repaint();
    }

    // ---- Etkinlik bandı ----------------------------------------------------

    /** [a1, a2, a3, r1, r2, rozetArka_a, rozetÇerçeve_a, rozetYazı] */
    private static final Map<String, int[]> TEMA = Map.of(
            "yilbasi", new int[]{0x2A0306, 0x66091A, 0xA5162B, 0x150103, 0x5A0A16, 0x24FFD2D2, 0x73FFD2D2, 0xFFE3E3},
            "yariyil", new int[]{0x3A1A02, 0x8A4A06, 0xD88A12, 0x1E0D01, 0x7A4006, 0x29FFE1A0, 0x80FFE1A0, 0xFFF0CC},
            "ramazan", new int[]{0x160A1E, 0x3A1C4A, 0x6E3A7A, 0x0B0510, 0x3A1C4A, 0x29F0C86E, 0x80F0C86E, 0xF6DC9C},
            "23nisan", new int[]{0x052A4A, 0x0D5E9A, 0x2C9BE0, 0x021627, 0x0B4F82, 0x29BEE6FF, 0x80BEE6FF, 0xE2F4FF},
            "kurban",  new int[]{0x062018, 0x0F4A35, 0x1F7F59, 0x03110C, 0x0D4030, 0x29F0C86E, 0x80F0C86E, 0xF6DC9C},
            "30agustos", new int[]{0x0C1A0A, 0x1F3A16, 0x3E6A28, 0x060D05, 0x1C3514, 0x24DCEBBE, 0x73DCEBBE, 0xEEF6DC},
            "29ekim",  new int[]{0x070C24, 0x15235A, 0x2E4598, 0x030612, 0x121F50, 0x24C8D7FF, 0x73C8D7FF, 0xE6ECFF},
            "acilis",  new int[]{0x0E0806, 0x2A1610, 0x5A2A14, 0x070403, 0x2A1610, 0x2EFF783C, 0x80FF9664, 0xFFD9C4}
    );
    /**
     * Fallback palette with the same eight slots as the TEMA entries, used when an event's tema is
     * null or not a key of TEMA. Slots 5 and 6 are read with their alpha byte (new Color(int,
     * true)); the other slots are used as opaque RGB.
     */
    private static final int[] VARSAYILAN = {0x1A0503, 0x5E0E05, 0xC0260A, 0x0B0202, 0x6E1204, 0x33FF7A29, 0x8CFF7A29, 0xFFC9A3};

    /**
     * One clickable event banner, 158 px tall in total. The UST margin above the band leaves room
     * for the character image, which is drawn from y = 0. The RAF strip below the band shows the
     * shelf.
     */
    private final class EtkinlikBandi extends JComponent {
        private static final int UST = 26, BANT = 124, RAF = 8;
        private final SiteApi.Etkinlik e;
        private final int[] r;
        private final BufferedImage karakter;
        /**
         * Absolute end time in wall-clock milliseconds, or -1 when the event has no countdown. For
         * example, kalan() = 90 gives now + 90000.
         */
        private final long bitis;
        /**
         * Hover flag set by the mouse listener; paintComponent uses it for the white wash.
         */
        private boolean uzerinde;

        EtkinlikBandi(SiteApi.Etkinlik e) {
            this.e = e;
            // The palette and the image name use the same test. A null or unknown tema therefore
            // gets VARSAYILAN colours and the image path "etkinlik/tuccar.png".
            this.r = e.tema() != null && TEMA.containsKey(e.tema()) ? TEMA.get(e.tema()) : VARSAYILAN;
            this.karakter = Tema.gorsel("etkinlik/"
                    + (e.tema() != null && TEMA.containsKey(e.tema()) ? e.tema() : "tuccar") + ".png");
            // A kalan of zero or less gives -1. That turns off both the one-second timer and the
            // countdown boxes, and the call-to-action button is drawn in their place.
            this.bitis = e.kalan() > 0 ? System.currentTimeMillis() + e.kalan() * 1000L : -1;
            setAlignmentX(LEFT_ALIGNMENT);
            // The preferred width of 800 is only a hint. The maximum width is unbounded, so the
            // vertical BoxLayout stretches the banner across the page while its height stays fixed
            // at 158.
            setPreferredSize(new Dimension(800, UST + BANT + RAF));
            setMaximumSize(new Dimension(Integer.MAX_VALUE, UST + BANT + RAF));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            addMouseListener(new MouseAdapter() {
                @Override public void mousePressed(MouseEvent ev) {
                    // A banner with a null adres ignores clicks but still shows the hand cursor.
                    if (e.adres() != null) pencere.siteAc(e.adres(), true);
                }
                @Override public void mouseEntered(MouseEvent ev) { uzerinde = true; repaint(); }
                @Override public void mouseExited(MouseEvent ev) { uzerinde = false; repaint(); }
            });
            // geri sayımı saniyede bir yenile
            if (bitis > 0) new Timer(1000, ev -> repaint()).start();
        }

        @Override
        protected void paintComponent(Graphics kaynak) {
            // Paints on a copy of the Graphics, so the rendering hints, paints and clip set here
            // do not leak back to Swing; the copy is disposed at the end.
            Graphics2D g = (Graphics2D) kaynak.create();
            Tema.yumusak(g);
            int w = getWidth(), y = UST;

            // alt raf
            g.setPaint(new LinearGradientPaint(0, 0, w, 0, new float[]{0f, 1f},
                    new Color[]{new Color(r[3]), new Color(r[4])}));
            // The shelf is drawn before the band, so the band covers its upper part. It spans from
            // 24 px above the band's bottom to 8 px below it, so only an 8 px strip in the
            // r[3]→r[4] gradient shows.
            g.fill(new RoundRectangle2D.Float(0, y + BANT - 24, w, 32, 16, 16));

            // bandın kendisi — çapraz gradyan
            Shape bant = new RoundRectangle2D.Float(0, y, w, BANT, 16, 16);
            // Tilts the three-stop gradient 7.5° below horizontal. The end point is (cos·w, y +
            // sin·w); for w = 1000 that is about (991, y + 131), so the colours still run mostly
            // left to right.
            double rad = Math.toRadians(7.5);
            float dx = (float) (Math.cos(rad) * w), dy2 = (float) (Math.sin(rad) * w);
            g.setPaint(new LinearGradientPaint(0, y, dx, y + dy2, new float[]{0f, .5f, 1f},
                    new Color[]{new Color(r[0]), new Color(r[1]), new Color(r[2])}));
            g.fill(bant);

            // The old clip is saved so the two faint circles are cut to the rounded band and the
            // later drawing is not clipped.
            Shape eskiK = g.getClip();
            g.clip(bant);
            g.setColor(new Color(255, 255, 255, 13));
            // The first circle is centred on the band's top-left corner with radius 104. The
            // second is centred at (48, y + 136) with radius 52, so only a 40 px cap shows above
            // the band's bottom edge.
            g.fill(new Ellipse2D.Float(-104, y - 104, 208, 208));
            g.setColor(new Color(255, 255, 255, 10));

            g.fill(new Ellipse2D.Float(-4, y + BANT + 12 - 52, 104, 104));
            g.setClip(eskiK);

            if (uzerinde) { g.setColor(new Color(255, 255, 255, 12)); g.fill(bant); }

            // Badge row at x = 44, 20 px below the band top. Each non-blank value of etiket and
            // bitis becomes a 22 px pill, text width plus 18 px wide, and the next pill starts 7
            // px after it.
            int x = 44, ey = y + 20;
            g.setFont(Tema.font(Font.BOLD, 11.5f));
            FontMetrics km = g.getFontMetrics();
            for (String et : new String[]{e.etiket(), e.bitis()}) {
                if (et == null || et.isBlank()) continue;
                int ew = km.stringWidth(et) + 18;
                g.setColor(new Color(r[5], true));
                g.fill(new RoundRectangle2D.Float(x, ey, ew, 22, 14, 14));
                g.setColor(new Color(r[6], true));
                g.draw(new RoundRectangle2D.Float(x + .5f, ey + .5f, ew - 1, 21, 14, 14));
                g.setColor(new Color(r[7]));
                // Centres the text vertically in the pill. With ascent 12 and descent 3, the
                // baseline is ey + (22 + 9) / 2 = ey + 15, using integer division.
                g.drawString(et, x + 9, ey + (22 + km.getAscent() - km.getDescent()) / 2);
                x += ew + 7;
            }

            // başlık + metin
            x = 44;
            g.setFont(Tema.baslikFont(900, 28f));
            FontMetrics bm = g.getFontMetrics();
            g.setColor(Color.WHITE);
            // The baseline sits below the badge row: 22 px for the pill, an 8 px gap, the font
            // ascent, then 4 px up. A null title is drawn as an empty string.
            g.drawString(e.baslik() == null ? "" : e.baslik(), x, ey + 22 + 8 + bm.getAscent() - 4);
            if (e.metin() != null) {
                g.setFont(Tema.font(Font.BOLD, 13.5f));
                g.setColor(new Color(255, 255, 255, 217));
                g.drawString(e.metin(), x, y + BANT - 20);
            }

            // sağ taraf: geri sayım veya CTA
            int sag = w - 40, solSinir;
            if (bitis > 0) {
                // Remaining seconds are clamped at 0, so an expired event shows all zeros. For k =
                // 93784 the split gives 1 day, 26 % 24 = 2 hours, 1563 % 60 = 3 minutes and 4
                // seconds.
                long k = Math.max(0, (bitis - System.currentTimeMillis()) / 1000);
                long[] p = {k / 86400, (k / 3600) % 24, (k / 60) % 60, k % 60};
                String[] ad = {"GÜN", "SAAT", "DK", "SN"};
                // Four 58 px boxes with 7 px gaps take 4·58 + 3·7 = 253 px, right-aligned to sag
                // (40 px from the edge). The boxes end 18 px above the band bottom, so ky = y +
                // 50.
                int kw = 58, ara = 7, kh = 56, ky = y + BANT - 18 - kh;
                int kx = sag - (kw * 4 + ara * 3);
                solSinir = kx;
                g.setFont(Tema.font(Font.BOLD, 11.5f));
                FontMetrics lm = g.getFontMetrics();
                g.setColor(new Color(255, 255, 255, 191));
                String et = "BİTMESİNE KALAN";
                g.drawString(et, sag - lm.stringWidth(et), ky - 8);
                for (int i = 0; i < 4; i++) {
                    int bx = kx + i * (kw + ara);
                    g.setColor(new Color(0, 0, 0, 56));
                    g.fill(new RoundRectangle2D.Float(bx, ky, kw, kh, 14, 14));
                    g.setFont(Tema.baslikFont(900, 24f));
                    FontMetrics nm = g.getFontMetrics();
                    // Pads each unit to two digits, so 4 is shown as "04"; each number and unit
                    // name is centred in its box by its measured width.
                    String s = String.format("%02d", p[i]);
                    g.setColor(Color.WHITE);
                    g.drawString(s, bx + (kw - nm.stringWidth(s)) / 2, ky + 30);
                    g.setFont(Tema.font(Font.BOLD, 10.5f));
                    FontMetrics am = g.getFontMetrics();
                    g.setColor(new Color(255, 255, 255, 204));
                    g.drawString(ad[i], bx + (kw - am.stringWidth(ad[i])) / 2, ky + kh - 9);
                }
            } else {
                g.setFont(Tema.font(Font.BOLD, 14f));
                FontMetrics fm = g.getFontMetrics();
                // The button label defaults to "Git", and an arrow is always appended. The pill is
                // the text width plus 22 px padding on each side, 50 px tall and vertically
                // centred in the band. Hover darkens it from alpha 56 to 82.
                String b = (e.buton() == null ? "Git" : e.buton()) + "  →";
                int bw = fm.stringWidth(b) + 44, bh = 50, by = y + (BANT - bh) / 2;
                solSinir = sag - bw;
                g.setColor(new Color(0, 0, 0, uzerinde ? 82 : 56));
                g.fill(new RoundRectangle2D.Float(sag - bw, by, bw, bh, 14, 14));
                g.setColor(Color.WHITE);
                g.drawString(b, sag - bw + 22, by + (bh + fm.getAscent() - fm.getDescent()) / 2);
            }

            // karakter görseli, sağ bölümün solunda
            if (karakter != null && karakter.getWidth() > 1) {
                int kh = 148, kw = karakter.getWidth() * kh / karakter.getHeight();
                Tema.ciz(g, karakter, solSinir - 36 - kw, 0, kw, kh);
            }
            g.dispose();
        }
    }

    // ---- Mod ızgarası -------------------------------------------------------

    /** Üç mod kartı yan yana — pencere daralsa bile kartlar eşit
     *  taksim edilir, sağda boşluk bırakmaz. */
    private final class ModIzgarasi extends JPanel {
        /**
         * SATIR is the fixed row height and ARA the horizontal gap between cards.
         */
        private static final int SATIR = 236, ARA = 18;

        ModIzgarasi() {
            super(null); // doLayout elle: üç kart eşit genişlikte
            setOpaque(false);
            ModKarti smp = new ModKarti("smp", new Color(0xD60000), "mod-smp.jpg", "yazi-smp.png",
                    "Hayatta kal, inşa et, kendi yolunu çiz.", false, false);
            // Only the smp and sky cards get click listeners, each opening the shop under its own
            // name. The pvp card is built with yakinda = true and has no listener.
            smp.addMouseListener(AnaPencere.tik(() -> pencere.magazaAc("Ronin SMP")));
            ModKarti sky = new ModKarti("sky", new Color(0xE0367F), "mod-skyblock.jpg", "yazi-skyblock.png",
                    "Adanı büyüt, sezonun zirvesine çık.", false, false);
            sky.addMouseListener(AnaPencere.tik(() -> pencere.magazaAc("Skyblock")));
            ModKarti pvp = new ModKarti("pvp", new Color(0x1FA67A), "mod-genpvp.jpg", "yazi-genpvp.png",
                    "Jeneratörünü kur, üslere baskın yap.", true, false);
            // The add order matters, because doLayout places children by index 0 to 2.
            add(smp); add(sky); add(pvp);
            setPreferredSize(new Dimension(800, SATIR));
            setMaximumSize(new Dimension(Integer.MAX_VALUE, SATIR));
        }

        @Override
        public void doLayout() {
            // The card width is (w − 36) / 3 in integer division, and the last card takes w − x,
            // so the rounding remainder goes to it. For w = 1000: sw = 321, the third card starts
            // at 678 and is 322 wide.
            int w = getWidth(), sw = (w - ARA * 2) / 3;
            for (int i = 0; i < 3; i++) {
                int x = i * (sw + ARA);
                getComponent(i).setBounds(x, 0, i == 2 ? w - x : sw, SATIR);
            }
        }
    }

    /**
     * Mod kartı: zemin görseli üstünde karartma gradyanları, PNG başlık yazısı
     * ve açıklama; üzerine gelinince renkli parıltı ve dolgun kenarlık.
     */
    static final class ModKarti extends JComponent {
        /**
         * m is the card's accent colour. yakinda disables the hover effects and hand cursor,
         * darkens the picture and adds a badge. uzun enlarges the description font and the title
         * image.
         */
        private final Color m;
        private final BufferedImage zemin, yazi;
        private final String aciklama;
        private final boolean yakinda, uzun;
        private boolean uzerinde;
        /**
         * Offscreen copy of the last rendered card, together with the key it was made for;
         * paintComponent compares them to decide whether to redraw.
         */
        private BufferedImage onbellek;
        private String onbellekAnahtar;

        ModKarti(String ad, Color m, String zemin, String yazi, String aciklama, boolean yakinda, boolean uzun) {
            this.m = m;
            this.zemin = Tema.gorsel(zemin);
            this.yazi = Tema.gorsel(yazi);
            this.aciklama = aciklama;
            this.yakinda = yakinda;
            this.uzun = uzun;
            if (!yakinda) setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            addMouseListener(new MouseAdapter() {
                @Override public void mouseEntered(MouseEvent e) { uzerinde = true; repaint(); }
                @Override public void mouseExited(MouseEvent e) { uzerinde = false; repaint(); }
            });
        }

        // Kart çizimi pahalı; sonuç önbelleğe alınır ve yalnızca boyut, hover
        // ya da panel rengi değişince yeniden üretilir.
        @Override
        protected void paintComponent(Graphics kaynak) {
            // The passed Graphics is used directly, because ciz draws into its own offscreen
            // context and disposes it.
            Graphics2D g = (Graphics2D) kaynak;
            int w = getWidth(), h = getHeight();
            if (w <= 0 || h <= 0) return;
            // The buffer is made at device-pixel size: at a 1.5 scale, a 300×236 card gets a
            // 450×354 image, and drawImage fits it back into w×h, so it stays sharp on scaled
            // displays.
            double sx = g.getTransform().getScaleX(), sy = g.getTransform().getScaleY();
            int pw = (int) Math.ceil(w * sx), ph = (int) Math.ceil(h * sy);
            // Only size, hover and the PANEL2 colour can change after construction; the images,
            // text and flags are final, so they are not part of the key.
            String k = pw + "x" + ph + "|" + uzerinde + "|" + Tema.PANEL2.getRGB();
            if (onbellek == null || !k.equals(onbellekAnahtar)) {
                BufferedImage c = new BufferedImage(pw, ph, BufferedImage.TYPE_INT_ARGB);
                Graphics2D cg = c.createGraphics();
                cg.scale(sx, sy);
                ciz(cg, w, h);
                onbellek = c;
                onbellekAnahtar = k;
            }
            g.drawImage(onbellek, 0, 0, w, h, null);
        }

        /**
         * Renders the card in layers inside a rounded clip: the PANEL2 fill, the zemin picture
         * placed by AnaPencere.kapla, a flat dark overlay, a vertical black gradient, an accent
         * tint at the bottom and, on hover, a radial glow.
         */
        private void ciz(Graphics2D g, int w, int h) {
            Tema.yumusak(g);
            Shape s = new RoundRectangle2D.Float(0, 0, w, h, 22, 22);
            Shape eskiK = g.getClip();
            g.clip(s);
            g.setColor(Tema.PANEL2);
            g.fill(s);
            AnaPencere.kapla(g, zemin, 0, 0, w, h, .5f, .5f);
            // Hover effects count only for cards that are not yakinda, so the pvp card never
            // lights up.
            boolean aktif = uzerinde && !yakinda;
            // örtü
            g.setColor(new Color(0, 0, 0, aktif ? 20 : yakinda ? 97 : 46));
            g.fillRect(0, 0, w, h);
            // üç aşamalı siyah arka plan
            g.setPaint(new LinearGradientPaint(0, h, 0, 0,
                    new float[]{0f, .38f, .78f},
                    new Color[]{new Color(0, 0, 0, 219), new Color(0, 0, 0, 140), new Color(0, 0, 0, 0)}));
            // The gradient runs from the bottom upward: 219 alpha at the bottom, 140 at 38% of the
            // height, and fully clear from 78% up, so the top fifth of the picture is untouched.
            g.fillRect(0, 0, w, h);
            g.setPaint(new LinearGradientPaint(0, h, 0, h * 0.62f, new float[]{0f, 1f},
                    new Color[]{Tema.saydam(m, 77), Tema.saydam(m, 0)}));
            // Tints the lower 38% with the accent colour, from alpha 77 at the bottom to 0 at
            // 0.62·h; the fill rectangle is taller than needed and the clip trims it.
            g.fillRect(0, (int)(h * 0.62f), w, h);
            if (aktif) {
                // The glow is centred 20 px below the bottom middle with a radius of 0.6·w, so
                // only its upper part falls inside the lower half that is filled.
                g.setPaint(new RadialGradientPaint(new Point2D.Float(w / 2f, h + 20), w * 0.6f,
                        new float[]{0f, 1f}, new Color[]{Tema.saydam(m, 110), Tema.saydam(m, 0)}));
                g.fillRect(0, h / 2, w, h / 2);
            }
            // The clip is restored before the border is drawn. The 0.75 inset is half the 1.5 px
            // stroke, which keeps the whole stroke inside the component.
            g.setClip(eskiK);

            // kalınca mod renkli kenarlık (hover'da dolgun)
            g.setStroke(new BasicStroke(1.5f));
            g.setColor(aktif ? m : Tema.saydam(m, 153));
            g.draw(new RoundRectangle2D.Float(.75f, .75f, w - 1.5f, h - 1.5f, 22, 22));

            // Description baseline is 24 px above the bottom at x = 28; a dark copy drawn 1 px
            // lower first acts as a text shadow.
            int x = 28, alt = h - 24;
            g.setFont(Tema.font(Font.BOLD, uzun ? 15.5f : 14.5f));
            FontMetrics fm = g.getFontMetrics();
            g.setColor(new Color(0, 0, 0, 150));
            g.drawString(aciklama, x, alt + 1);
            g.setColor(new Color(255, 255, 255, 235));
            g.drawString(aciklama, x, alt);
            // başlık bindirmesi, açıklamanın üstünde
            int yh = uzun ? 62 : 48, yy = alt - fm.getAscent() - 10 - yh;
            if (yazi != null && yazi.getWidth() > 1) {
                // Width follows the image's aspect ratio at the fixed title height.
                int yw = yazi.getWidth() * yh / yazi.getHeight();
                Tema.ciz(g, yazi, x, yy, yw, yh);
            }
            // "yakında" rozeti, başlığın üstünde
            if (yakinda) {
                g.setFont(Tema.baslikFont(700, 10.5f));
                FontMetrics km = g.getFontMetrics();
                String t = "Y A K I N D A";
                // The badge sits 6 px above the title image. Using th as the arc size gives fully
                // round pill ends.
                int tw = km.stringWidth(t) + 20, th = 22, ty = yy - th - 6;
                g.setColor(m);
                g.fill(new RoundRectangle2D.Float(x, ty, tw, th, th, th));
                g.setColor(Color.WHITE);
                g.drawString(t, x + 10, ty + (th + km.getAscent() - km.getDescent()) / 2);
            }
            // Disposes the Graphics that paintComponent created for the cache image.
            g.dispose();
        }
    }

    // ---- Haber satırı -------------------------------------------------------

    private final class HaberSatiri extends JPanel {
        /**
         * Null until the Uzak.gorsel callback stores the downloaded image; the thumbnail reads
         * this field each time it paints.
         */
        private BufferedImage gorsel;
        private boolean uzerinde;
        /**
         * True for every row except the first, so a hairline is drawn only between rows.
         */
        private final boolean ustCizgi;

        HaberSatiri(SiteApi.Haber h, boolean ustCizgi) {
            // The 20 px horizontal gap separates the thumbnail from the text column.
            super(new BorderLayout(20, 0));
            this.ustCizgi = ustCizgi;
            setOpaque(false);
            setBorder(BorderFactory.createEmptyBorder(14, 20, 14, 20));
            setAlignmentX(LEFT_ALIGNMENT);

            // The thumbnail is a rounded tile: PANEL2 is filled first, then gorsel is drawn
            // clipped to the same shape.
            JComponent resim = new JComponent() {
                @Override protected void paintComponent(Graphics kaynak) {
                    Graphics2D g = (Graphics2D) kaynak.create();
                    Tema.yumusak(g);
                    Shape s = new RoundRectangle2D.Float(0, 0, getWidth(), getHeight(), 24, 24);
                    g.setColor(Tema.PANEL2);
                    g.fill(s);
                    g.clip(s);
                    AnaPencere.kapla(g, gorsel, 0, 0, getWidth(), getHeight(), .5f, .5f);
                    g.dispose();
                }
            };
            resim.setPreferredSize(new Dimension(144, 81));
            // Wrapping the thumbnail in a GridBagLayout with default constraints keeps it at
            // 144×81 and centres it vertically, rather than letting BorderLayout.WEST stretch it
            // to the row height.
            JPanel rs = new JPanel(new GridBagLayout());
            rs.setOpaque(false);
            rs.add(resim);
            add(rs, BorderLayout.WEST);

            JPanel y = new JPanel();
            y.setOpaque(false);
            y.setLayout(new BoxLayout(y, BoxLayout.Y_AXIS));
            // Glue above and below centres the title, summary and date block vertically within the
            // row.
            y.add(Box.createVerticalGlue());
            y.add(Bilesenler.sol(Bilesenler.poppins(h.baslik(), 600, 15.5f)));
            y.add(Box.createVerticalStrut(4));
            // Özet yüksekliği yaklaşık iki satırla sınırlı; uzun metin satırı taşırmasın
            JLabel oz = Bilesenler.etiket("<html>" + kacis(h.ozet() == null ? "" : h.ozet()) + "</html>",
                    Font.PLAIN, 13f, Tema.SOLUK);
            // With a fixed 38 px height and top alignment, a long summary is cut off at the bottom
            // instead of making the row taller.
            oz.setPreferredSize(new Dimension(560, 38));
            oz.setMaximumSize(new Dimension(Integer.MAX_VALUE, 38));
            oz.setVerticalAlignment(SwingConstants.TOP);
            y.add(Bilesenler.sol(oz));
            y.add(Box.createVerticalStrut(4));
            // Date line: the formatted tarih, plus " · kategori" only when a category is present.
            y.add(Bilesenler.sol(Bilesenler.etiket(tarih(h.tarih())
                    + (h.kategori() == null ? "" : " · " + h.kategori()), Font.BOLD, 11.5f, Tema.SOLUK2)));
            y.add(Box.createVerticalGlue());
            add(y, BorderLayout.CENTER);

            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            MouseAdapter m = new MouseAdapter() {
                @Override public void mousePressed(MouseEvent e) {
                    if (h.adres() != null) pencere.siteAc(h.adres(), false);
                }
                @Override public void mouseEntered(MouseEvent e) { uzerinde = true; repaint(); }
                @Override public void mouseExited(MouseEvent e) {
                    // An exit reported while the point is still inside the row's bounds keeps the
                    // hover on.
                    if (!contains(e.getPoint())) { uzerinde = false; repaint(); }
                }
            };
            addMouseListener(m);

            // The callback stores the image and repaints the row, which also repaints the
            // thumbnail child that reads gorsel.
            Uzak.gorsel(h.gorsel(), 320, im -> { gorsel = im; repaint(); });
        }

        @Override
        protected void paintComponent(Graphics g) {
            // The row is non-opaque and draws only two overlays: a faint METIN wash on hover and,
            // when ustCizgi is set, a 1 px line along the top.
            if (uzerinde) {
                g.setColor(Tema.saydam(Tema.METIN, 8));
                g.fillRect(0, 0, getWidth(), getHeight());
            }
            if (ustCizgi) {
                g.setColor(Tema.saydam(Tema.METIN, 11));
                g.fillRect(0, 0, getWidth(), 1);
            }
        }
    }

    /**
     * & is replaced first so the entities added by the later replacements are not escaped twice;
     * "a<b&c" becomes "a&lt;b&amp;c".
     */
    private static String kacis(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Index 0 is empty so a parsed month number from 1 to 12 can index the array directly.
     */
    private static final String[] AY = {"", "Oca", "Şub", "Mar", "Nis", "May", "Haz",
            "Tem", "Ağu", "Eyl", "Eki", "Kas", "Ara"};

    /** "yyyy-AA-gg ss:dd" biçimini "g Ay yyyy ss:dd" olarak yazar; çözülemezse olduğu gibi döner. */
    static String tarih(String t) {
        // Strings shorter than 16 characters come back unchanged, and null becomes "". Otherwise,
        // fixed offsets are read: the month field "03" gives "Mar", and the day field "05" is
        // parsed to 5, which drops the leading zero. Any parse failure or month outside the array
        // throws a RuntimeException, which is caught and returns the input as it was.
        if (t == null || t.length() < 16) return t == null ? "" : t;
        try {
            int ay = Integer.parseInt(t.substring(5, 7));
            return Integer.parseInt(t.substring(8, 10)) + " " + AY[ay] + " "
                    + t.substring(0, 4) + " " + t.substring(11, 16);
        } catch (RuntimeException e) { return t; }
    }
}
