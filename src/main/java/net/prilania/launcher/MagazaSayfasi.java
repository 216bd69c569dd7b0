/*
 * A Swing store page that walks the user through three levels: top categories, their
 * subcategories, then products. Store data is fetched once on a background thread and applied on
 * the event thread. A top-category name requested before the data arrives is parked in bekleyenUst
 * and replayed when loading finishes. The view methods clear the panel, add a header whose back
 * button returns to the previous level, fill a grid and call yenile. Product cards merge
 * same-named products into one card with a duration selector; the selected index drives both the
 * price shown and the address opened on purchase.
 */
package net.prilania.launcher;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Mağaza sayfası. Önce kategori gezinmesi var: kökte üst kategoriler (SMP ve SkyBlock), sonra
 * her üst kategorinin alt kategorileri, sonra ürünler. Her ürünün birden fazla süre seçeneği
 * (sürüm) olabilir; kart üzerinde seçilir, fiyat anında değişir. Satın al, seçili sürümün
 * adresini sitede açar.
 */
final class MagazaSayfasi extends JPanel {

    /**
     * Turkish locale, used when lowercasing top-category names in kokGoster so Turkish casing
     * rules apply.
     */
    private static final Locale TR = Locale.forLanguageTag("tr");

    /**
     * Owning window; product cards use it to open the purchase address.
     */
    private final AnaPencere pencere;
    /**
     * Loaded store data, null until a load succeeds; kokGoster, kategoriGoster, urunlerGoster and
     * ilkAltKategori read it without checking, so they need it loaded first.
     */
    private SiteApi.Magaza veri;
    /**
     * True while a fetch is in flight, so goruldu does not start a second one.
     */
    private boolean yukleniyor;
    /**
     * Top-category name requested before data existed; a later request overwrites an earlier one,
     * and yukle consumes it once.
     */
    private String bekleyenUst;

    MagazaSayfasi(AnaPencere pencere) {
        this.pencere = pencere;
        setOpaque(false);
        setLayout(new javax.swing.BoxLayout(this, javax.swing.BoxLayout.Y_AXIS));
        mesaj("Mağaza yükleniyor...");
    }

    /**
     * Starts a load only when there is no data and none is running; after a failed load veri stays
     * null and yukleniyor is false, so the next call retries.
     */
    void goruldu() {
        if (veri == null && !yukleniyor) yukle();
    }

    /**
     * Matches only categories with ust() == 0, ignoring case, and falls back to the root view if
     * none matches. Without data it records the name and triggers a load, or just records it if a
     * load is already running.
     */
    void ustAc(String ad) {
        if (veri == null) {
            bekleyenUst = ad;
            goruldu();
            return;
        }
        for (SiteApi.Kategori k : veri.kategoriler()) {
            if (k.ust() == 0 && k.ad().equalsIgnoreCase(ad)) {
                kategoriGoster(k);
                return;
            }
        }
        kokGoster();
    }

    /**
     * supplyAsync runs SiteApi.magaza on the common pool; the result is handed to invokeLater so
     * fields and components change only on the event thread. A null result shows an error message
     * and leaves veri null.
     */
    private void yukle() {
        yukleniyor = true;
        CompletableFuture.supplyAsync(SiteApi::magaza).thenAccept(m -> SwingUtilities.invokeLater(() -> {
            yukleniyor = false;
            if (m == null) {
                mesaj("Mağazaya şu an ulaşılamadı.");
                return;
            }
            this.veri = m;
            // The pending name is cleared before ustAc runs; since veri is now set, ustAc goes
            // straight to matching instead of parking the name again.
            if (bekleyenUst != null) {
                String b = bekleyenUst;
                bekleyenUst = null;
                ustAc(b);
            } else kokGoster();
        }));
    }

    /**
     * Üst kategorileri sırayla dolaşır ve adında "VIP" geçen ilk alt kategorinin ürünlerine
     * doğrudan gider.
     */
    void ilkAltKategori() {
        // Top categories are checked in data order, and within each the first child whose name,
        // uppercased with Locale.ROOT, contains "VIP" wins. If nothing matches, the view is left
        // unchanged.
        for (SiteApi.Kategori u : ustler())
            for (SiteApi.Kategori k : veri.kategoriler())
                if (k.ust() == u.id() && k.ad().toUpperCase(Locale.ROOT).contains("VIP")) {
                    urunlerGoster(k, u);
                    return;
                }
    }

    /** Veriyi çağıran iş parçacığında beklenerek yükler. */
    void yukleBekle() {
        // Blocks the calling thread and stores the result directly, possibly null, without
        // rendering anything or touching yukleniyor.
        this.veri = SiteApi.magaza();
    }

    /**
     * Does not read veri, so it can show loading and failure text before any data exists; the
     * header has no back button.
     */
    private void mesaj(String m) {
        removeAll();
        add(baslikKarti(null, "Mağaza", null));
        add(Box.createVerticalStrut(18));
        JLabel l = Bilesenler.etiket(m, Font.PLAIN, 14f, Tema.SOLUK);
        l.setAlignmentX(Component.LEFT_ALIGNMENT);
        add(l);
        yenile();
    }

    /** Kök: modlar (SMP, SkyBlock). */
    void kokGoster() {
        removeAll();
        add(baslikKarti(null, "Mağaza", null));
        add(Box.createVerticalStrut(18));

        // Two columns with 18-pixel gaps; rows are added as needed.
        JPanel iz = izgara(2, 18);
        for (SiteApi.Kategori k : ustler()) {
            // Any top category whose name lacks "smp" gets the SkyBlock colour, images and
            // tagline.
            boolean smp = k.ad().toLowerCase(TR).contains("smp");
            AnaSayfa.ModKarti kart = new AnaSayfa.ModKarti(
                    smp ? "smp" : "sky",
                    smp ? new Color(0xD6, 0x00, 0x00) : new Color(0xE0, 0x36, 0x7F),
                    smp ? "mod-smp.jpg" : "mod-skyblock.jpg",
                    smp ? "yazi-smp.png" : "yazi-skyblock.png",
                    smp ? "Hayatta kal, inşa et, kendi yolunu çiz." : "Adanı büyüt, sezonun zirvesine çık.",
                    false, false);
            kart.setPreferredSize(new Dimension(400, 230));
            // Each card's click handler captures its own category k.
            kart.addMouseListener(AnaPencere.tik(() -> kategoriGoster(k)));
            iz.add(kart);
        }
        add(sar(iz));

        // The store-wide discount banner appears only when the value is positive.
        if (veri.topluIndirim() > 0) {
            add(Box.createVerticalStrut(14));
            JLabel l = Bilesenler.etiket(
                    "Mağazada %" + veri.topluIndirim() + " indirim var.", Font.BOLD, 13.5f, Tema.VURGU_METIN);
            l.setAlignmentX(Component.LEFT_ALIGNMENT);
            add(l);
        }
        yenile();
    }

    /** Üst kategori: altında alt kategori varsa onları, yoksa direkt ürünleri göster. */
    void kategoriGoster(SiteApi.Kategori ust) {
        // Children are the categories whose ust() equals this category's id, kept in data order.
        List<SiteApi.Kategori> altlar = veri.kategoriler().stream()
                .filter(kat -> kat.ust() == ust.id()).toList();
        // A category with no children skips the subcategory level; passing null as the parent
        // makes the back button return to the root.
        if (altlar.isEmpty()) {
            urunlerGoster(ust, null);
            return;
        }
        removeAll();
        add(baslikKarti(this::kokGoster, ust.ad(), "Mağaza"));
        add(Box.createVerticalStrut(18));
        JPanel iz = izgara(2, 18);
        for (SiteApi.Kategori k : altlar) {
            KategoriKarti kk = new KategoriKarti(k);
            kk.addMouseListener(AnaPencere.tik(() -> urunlerGoster(k, ust)));
            iz.add(kk);
        }
        add(sar(iz));
        yenile();
    }

    /** Ürünler: aynı adlı ürünler gruplanır, süre kart üstünde seçilir, fiyat anında değişir. */
    void urunlerGoster(SiteApi.Kategori k, SiteApi.Kategori ust) {
        removeAll();
        // Back goes to the parent category when there is one, otherwise to the root; the button
        // label follows the same choice.
        add(baslikKarti(ust == null ? this::kokGoster : () -> kategoriGoster(ust), k.ad(),
                ust == null ? "Mağaza" : ust.ad()));
        add(Box.createVerticalStrut(18));

        // LinkedHashMap keeps product names in first-seen order, and products sharing a name
        // become versions of one card. For example, "VIP" at 30 days and "VIP" unlimited become a
        // single card with two choices.
        Map<String, List<SiteApi.Urun>> gruplar = new LinkedHashMap<>();
        for (SiteApi.Urun u : veri.urunler())
            if (u.kategori() == k.id())
                gruplar.computeIfAbsent(u.ad(), ad -> new ArrayList<>()).add(u);

        if (gruplar.isEmpty()) {
            JLabel l = Bilesenler.etiket("Bu kategoride ürün yok.", Font.PLAIN, 14f, Tema.SOLUK);
            l.setAlignmentX(Component.LEFT_ALIGNMENT);
            add(l);
        } else {
            JPanel iz = izgara(4, 18);
            for (List<SiteApi.Urun> g : gruplar.values()) {
                // Sorts durations ascending with 0 (unlimited) treated as largest: durations 0, 30
                // and 7 become 7, 30, 0. The card keeps this sorted list, so index 0, the initial
                // selection, is the shortest duration.
                g.sort(Comparator.comparingInt(u -> u.sure() == 0 ? Integer.MAX_VALUE : u.sure()));
                iz.add(new UrunKarti(g));
            }
            add(sar(iz));
        }
        yenile();
    }

    /**
     * Top categories are those with ust() == 0, in data order.
     */
    private List<SiteApi.Kategori> ustler() {
        return veri.kategoriler().stream().filter(k -> k.ust() == 0).toList();
    }

    /**
     * Revalidates and repaints, then resets the enclosing viewport to the top so each new view
     * starts scrolled up. The reset is deferred with invokeLater so it runs after the queued
     * layout; nothing happens when the page is not inside a viewport.
     */
    private void yenile() {
        revalidate();
        repaint();
        SwingUtilities.invokeLater(() -> {
            Container c = SwingUtilities.getAncestorOfClass(javax.swing.JViewport.class, this);
            if (c instanceof javax.swing.JViewport v) v.setViewPosition(new Point(0, 0));
        });
    }

    private static JPanel izgara(int sutun, int ara) {
        // Zero rows lets GridLayout grow rows as needed for the fixed column count.
        JPanel p = new JPanel(new GridLayout(0, sutun, ara, ara));
        p.setOpaque(false);
        return p;
    }

    private static JComponent sar(JComponent c) {
        c.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Capping the height at the preferred height stops the vertical BoxLayout from stretching
        // the grid, while the unlimited width lets it span the page.
        c.setMaximumSize(new Dimension(Integer.MAX_VALUE, c.getPreferredSize().height));
        return c;
    }

    /**
     * With a null geri there is no back button, and geriAdi is ignored.
     */
    private static JComponent baslikKarti(Runnable geri, String baslik, String geriAdi) {
        JPanel k = new JPanel(new BorderLayout(14, 0));
        k.setOpaque(false);
        k.setPreferredSize(new Dimension(800, 44));
        k.setMaximumSize(new Dimension(Integer.MAX_VALUE, 44));
        k.setAlignmentX(Component.LEFT_ALIGNMENT);
        JLabel b = Bilesenler.poppins(baslik, 700, 21f);
        k.add(b, BorderLayout.CENTER);
        if (geri != null) {
            Bilesenler.IkinciButon g = new Bilesenler.IkinciButon("‹  " + geriAdi);
            g.addActionListener(e -> geri.run());
            // Wrapping the button in GridBagLayout keeps it at its preferred size, vertically
            // centered, instead of letting BorderLayout.WEST stretch it to the header height.
            JPanel sol = new JPanel(new GridBagLayout());
            sol.setOpaque(false);
            sol.add(g);
            k.add(sol, BorderLayout.WEST);
        }
        return k;
    }

    /**
     * Yuvarlak köşeli kategori kartı: solda ad, sağda görsel. Fare üzerindeyken zemini ve
     * kenarlığı değişir.
     */
    private static final class KategoriKarti extends JComponent {
        private final SiteApi.Kategori k;
        /**
         * Stays null until Uzak.gorsel delivers the image; until then only the text is painted.
         */
        private BufferedImage gorsel;
        /**
         * Hover flag set by the mouse listener, which switches the fill and border colours.
         */
        private boolean uzerinde;

        KategoriKarti(SiteApi.Kategori k) {
            this.k = k;
            setPreferredSize(new Dimension(400, 150));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            addMouseListener(new java.awt.event.MouseAdapter() {
                @Override public void mouseEntered(java.awt.event.MouseEvent e) { uzerinde = true; repaint(); }
                @Override public void mouseExited(java.awt.event.MouseEvent e) { uzerinde = false; repaint(); }
            });
            Uzak.gorsel(k.gorsel(), 240, im -> { gorsel = im; repaint(); });
        }

        @Override
        protected void paintComponent(Graphics gr) {
            Graphics2D g = (Graphics2D) gr.create();
            Tema.yumusak(g);
            int w = getWidth(), h = getHeight();
            java.awt.Shape s = new java.awt.geom.RoundRectangle2D.Float(0, 0, w, h, 22, 22);
            g.setColor(uzerinde ? Tema.karistir(Tema.PANEL, Tema.METIN, 0.03f) : Tema.PANEL);
            g.fill(s);
            java.awt.Shape eskiK = g.getClip();
            // The decorative circle is clipped to the rounded card so it cannot spill past the
            // corners; the old clip is restored before the border is drawn.
            g.clip(s);
            // The circle's radius is 1.55 times the height, and its left edge sits at w/2 - 2r, so
            // its right edge lands exactly at the card's horizontal middle. For h = 150, r =
            // 232.5.
            float r = h * 1.55f;
            g.setColor(Tema.karistir(Tema.PANEL, Tema.VURGU1, 0.13f));
            g.fill(new java.awt.geom.Ellipse2D.Float(w * 0.5f - r * 2f, h / 2f - r, r * 2f, r * 2f));
            g.setClip(eskiK);
            g.setColor(uzerinde ? Tema.saydam(Tema.VURGU2, 110) : Tema.KENAR);
            g.draw(new java.awt.geom.RoundRectangle2D.Float(0.5f, 0.5f, w - 1, h - 1, 22, 22));
            g.setFont(Tema.baslikFont(700, 20f));
            FontMetrics fm = g.getFontMetrics();
            g.setColor(Tema.METIN);
            // Baseline (h + ascent - descent) / 2 centers the text vertically.
            g.drawString(k.ad(), 30, (h + fm.getAscent() - fm.getDescent()) / 2);
            if (gorsel != null) {
                // The image is given height h - 50, leaving 25 pixels above and below, and width
                // scaled to keep its aspect ratio, right-aligned 40 pixels from the edge. A
                // 240×120 image on a 150-high card becomes 200×100 at x = w - 240.
                int gh = h - 50;
                int gw = gorsel.getWidth() * gh / gorsel.getHeight();
                Tema.ciz(g, gorsel, w - 40 - gw, (h - gh) / 2, gw, gh);
            }
            g.dispose();
        }
    }

    /** Ürün kartı: büyük görsel, alt alta başlık, süre kutusu, fiyat, Satın al. */
    private final class UrunKarti extends Bilesenler.Kart {

        private final List<SiteApi.Urun> surumler;
        /**
         * Index into the sorted surumler list, shared by the selector, guncelle, bilgi and the buy
         * button.
         */
        private int secili;
        private final JLabel fiyat = Bilesenler.poppins("", 700, 21f);
        private final JLabel eski = Bilesenler.etiket(" ", Font.PLAIN, 12.5f, Tema.SOLUK2);
        private final Resim resim = new Resim();
        /**
         * Stays null when the group has only one version, so guncelle checks before repainting it.
         */
        private Secim secim;

        UrunKarti(List<SiteApi.Urun> surumler) {
            super(new BorderLayout(), null, 22, true);
            this.surumler = surumler;
            setBorder(javax.swing.BorderFactory.createEmptyBorder(18, 18, 18, 18));

            // ürün görseli
            resim.setPreferredSize(new Dimension(200, 130));
            add(resim, BorderLayout.NORTH);

            JPanel alt = new JPanel();
            alt.setOpaque(false);
            alt.setLayout(new javax.swing.BoxLayout(alt, javax.swing.BoxLayout.Y_AXIS));

            // başlık: ortalanmış
            JLabel ad = Bilesenler.poppins(surumler.get(0).ad(), 700, 15f);
            ad.setAlignmentX(CENTER_ALIGNMENT);
            alt.add(Box.createVerticalStrut(10));
            alt.add(ad);
            alt.add(Box.createVerticalStrut(10));

            // süre kutusu — yalnızca birden fazla süre seçeneği varsa
            if (surumler.size() > 1) {
                secim = new Secim();
                secim.setAlignmentX(CENTER_ALIGNMENT);
                alt.add(secim);
                alt.add(Box.createVerticalStrut(10));
            }

            fiyat.setForeground(Tema.VURGU_METIN);
            fiyat.setAlignmentX(CENTER_ALIGNMENT);
            eski.setAlignmentX(CENTER_ALIGNMENT);
            alt.add(eski);
            alt.add(fiyat);
            alt.add(Box.createVerticalStrut(12));

            // satır: solda bilgi butonu, yanında büyük Satın al
            JPanel tus = new JPanel(new BorderLayout(8, 0));
            tus.setOpaque(false);
            Bilesenler.IkinciButon bilgi = new Bilesenler.IkinciButon("i");
            bilgi.setPreferredSize(new Dimension(44, 42));
            bilgi.addActionListener(e -> bilgi());
            Bilesenler.AnaButon al = new Bilesenler.AnaButon("Satın al");
            al.setPreferredSize(new Dimension(150, 42));
            al.addActionListener(e ->
                    pencere.siteAc(surumler.get(secili).adres(), true));
            tus.add(bilgi, BorderLayout.WEST);
            tus.add(al, BorderLayout.CENTER);
            tus.setAlignmentX(CENTER_ALIGNMENT);
            tus.setMaximumSize(new Dimension(Integer.MAX_VALUE, 42));
            alt.add(tus);

            add(alt, BorderLayout.CENTER);

            // Called once here so the initial price is set before the card is shown.
            guncelle();
            Uzak.gorsel(surumler.get(0).gorsel(), 260, im -> {
                resim.im = im;
                resim.repaint();
            });
        }

        private void guncelle() {
            SiteApi.Urun u = surumler.get(secili);
            // The discounted price is shown only when present and strictly lower than the list
            // price. For example, fiyat 100 and indirimli 80 show a struck-through "100 RC" above
            // "80 RC".
            if (u.indirimli() != null && u.indirimli() < u.fiyat()) {
                eski.setText("<html><s>" + Bilesenler.rc(u.fiyat()) + " RC</s></html>");
                fiyat.setText(Bilesenler.rc(u.indirimli()) + " RC");
            } else {
                // A single space, not an empty string, keeps the label's height so the card layout
                // does not jump between versions.
                eski.setText(" ");
                fiyat.setText(Bilesenler.rc(u.fiyat()) + " RC");
            }
            if (secim != null) secim.repaint();
        }

        private void bilgi() {
            SiteApi.Urun u = surumler.get(secili);
            String aciklama = u.aciklama() == null || u.aciklama().isBlank()
                    ? "Bu ürün için açıklama yok."
                    : u.aciklama();
            // Ampersands are escaped before "<" so the inserted "&lt;" is not escaped again;
            // newlines become <br>, and the fixed body width makes long text wrap.
            JLabel l = Bilesenler.etiket("<html><body style='width:340px'>"
                    + aciklama.replace("&", "&amp;").replace("<", "&lt;").replace("\n", "<br>")
                    + "</body></html>", Font.PLAIN, 13.5f, Tema.METIN);
            JOptionPane.showMessageDialog(this, l, u.ad(), JOptionPane.PLAIN_MESSAGE);
        }

        private static String sureAdi(int s) {
            // A duration of 0 means unlimited; any other value is a number of days.
            return s == 0 ? "Sınırsız" : s + " Gün";
        }

        /** Ürün görseli, ortalanmış ve oranı korunarak ölçeklenmiş. */
        private static final class Resim extends JComponent {
            BufferedImage im;

            @Override
            protected void paintComponent(Graphics gr) {
                if (im == null) return;
                Graphics2D g = (Graphics2D) gr.create();
                Tema.yumusak(g);
                int w = getWidth(), h = getHeight();
                // Takes the smaller of two scales: fit into 80 percent of the width, or into the
                // full height. For a 200×130 area and a 400×200 image, 0.4 beats 0.65, giving
                // 160×80, centered.
                double o = Math.min(w * 0.80 / im.getWidth(), (double) h / im.getHeight());
                int iw = (int) (im.getWidth() * o), ih = (int) (im.getHeight() * o);
                Tema.ciz(g, im, (w - iw) / 2, (h - ih) / 2, iw, ih);
                g.dispose();
            }
        }

        /** Süre seçim kutusu; seçili süre vurgu rengiyle doldurulur. */
        private final class Secim extends JComponent {
            Secim() {
                setPreferredSize(new Dimension(230, 40));
                setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));
                setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                addMouseListener(new java.awt.event.MouseAdapter() {
                    @Override
                    public void mousePressed(java.awt.event.MouseEvent e) {
                        int n = surumler.size();
                        // Maps the click to one of n equal segments inside a 4-pixel inset on each
                        // side, clamped to 0..n-1. With width 230 and n = 3, x = 100 gives 96 × 3
                        // / 222 = 1. Math.max(1, …) avoids division by zero when the width is 8 or
                        // less.
                        int i = Math.min(n - 1, Math.max(0, (e.getX() - 4) * n / Math.max(1, getWidth() - 8)));
                        // Updates only when the selection actually changes, which avoids needless
                        // relabelling.
                        if (i != secili) {
                            secili = i;
                            guncelle();
                        }
                    }
                });
            }

            @Override
            protected void paintComponent(Graphics gr) {
                Graphics2D g = (Graphics2D) gr.create();
                Tema.yumusak(g);
                int w = getWidth(), h = getHeight(), n = surumler.size();
                g.setColor(Tema.PANEL2);
                // An arc equal to the height gives a pill shape.
                g.fill(new java.awt.geom.RoundRectangle2D.Float(0, 0, w, h, h, h));
                g.setColor(Tema.KENAR);
                g.draw(new java.awt.geom.RoundRectangle2D.Float(0.5f, 0.5f, w - 1, h - 1, h, h));
                // Segment width uses the same 4-pixel inset and even split as the click mapping,
                // so clicks land on the drawn segments.
                float pw = (w - 8f) / n;
                g.setFont(Tema.baslikFont(600, 12.5f));
                FontMetrics fm = g.getFontMetrics();
                for (int i = 0; i < n; i++) {
                    float x = 4 + i * pw;
                    if (i == secili) {
                        g.setColor(Tema.VURGU1);
                        // The selected segment is a smaller pill inset 4 pixels from the top and
                        // bottom.
                        g.fill(new java.awt.geom.RoundRectangle2D.Float(x, 4, pw, h - 8, h - 8, h - 8));
                    }
                    String s = sureAdi(surumler.get(i).sure());
                    g.setColor(i == secili ? Color.WHITE : Tema.SOLUK);
                    // The label is centered horizontally in its segment and vertically on the box.
                    g.drawString(s, x + (pw - fm.stringWidth(s)) / 2f, (h + fm.getAscent() - fm.getDescent()) / 2);
                }
                g.dispose();
            }
        }
    }

    @Override
    public Dimension getMaximumSize() {
        // The page reports its preferred height as its maximum, so a parent BoxLayout cannot
        // stretch it vertically.
        return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
    }
}
