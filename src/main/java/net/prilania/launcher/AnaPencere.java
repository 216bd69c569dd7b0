/*
 * Builds the launcher's main shell panel. A left icon bar switches between six scrollable pages
 * held in a CardLayout centre. An optional update strip can sit above the pages, and the play bar
 * sits below them. Pages receive this panel and call back into it to navigate (sayfa, magazaAc),
 * to persist the chosen version (surumSec) and to open site pages in the browser (siteAc). Account
 * and server data arrive through profil and sunucu, which refresh the avatar, nick row, RC label,
 * profile page and server card. The background is kept in one static cached image shared by every
 * caller of zeminCiz, and it is rebuilt only when its key changes.
 */
package net.prilania.launcher;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.Scrollable;

/**
 * Ana kabuk: solda ikon-bar, ortada kartlı sayfalar (üstte gerekirse
 * güncelleme şeridi), altta oyna çubuğu.
 */
final class AnaPencere extends JPanel {

    /**
     * Each name is both a CardLayout card key and a key of the menu map, and sayfa matches it with
     * equals.
     */
    static final String ANA = "Ana Sayfa", MAGAZA = "Mağaza", PROFIL = "Profil",
            MODLAR = "Modlar", AFK = "Ronin AFK", AYARLAR = "Ayarlar";
    /**
     * cikis is fired by the popup's logout item, and the same instance is handed to
     * AyarlarSayfasi. hesapDegisti defaults to a no-op, so implementers may skip it.
     */
    interface Olaylar {
        void cikis();
        /** Hesap değişti. */
        default void hesapDegisti() {}
        /** Tema değişti. */
        void temaDegisti(String sayfa);
    }

    /**
     * Lists the six names in the same order the constructor adds their cards.
     */
    static final String[] SAYFALAR = {ANA, MAGAZA, PROFIL, MODLAR, AFK, AYARLAR};

    private final Depo depo;
    private final CardLayout kartlar = new CardLayout();
    private final JPanel orta = new JPanel(kartlar);
    /**
     * Only ANA, MAGAZA, MODLAR, AFK and AYARLAR get entries. The logo, the RC action and PROFIL
     * have none, so showing PROFIL leaves every icon unselected.
     */
    private final Map<String, SolBar.Ikon> menu = new LinkedHashMap<>();

    private final MotdKarti sunucuKarti;
    private final JLabel rcEtiket = Bilesenler.etiket("… RC", Font.BOLD, 11, Tema.VURGU_METIN);
    /**
     * Stays null until solBar builds the popup, which is why nickYaz checks it.
     */
    private JMenuItem nickSatiri;
    private final Bilesenler.Avatar kafa = new Bilesenler.Avatar(40); // sol panel avatarı
    private final ProfilSayfasi profil;
    final AnaSayfa anaSayfa;
    final MagazaSayfasi magaza;
    final ModlarSayfasi modlar;

    private String nick;

    AnaPencere(Depo depo, String nick, Olaylar olaylar) {
        super(new BorderLayout());
        this.depo = depo;
        this.nick = nick;
        this.sunucuKarti = new MotdKarti(depo);
        setOpaque(true);
        setBackground(Tema.ARKA);

        // nick must already be assigned, because solBar uses it for the popup's first row. solBar
        // also fills menu before sayfa(ANA) runs.
        add(solBar(olaylar), BorderLayout.WEST);

        JPanel sagTaraf = new JPanel(new BorderLayout());   // yalnız oyna + içerik
        sagTaraf.setOpaque(false);
        // The play bar is built before any page, so the oynaCubugu field is already set when the
        // pages are given this panel.
        sagTaraf.add(oynaCubugu(), BorderLayout.SOUTH);

        orta.setOpaque(false);
        anaSayfa = new AnaSayfa(this);
        magaza   = new MagazaSayfasi(this);
        profil   = new ProfilSayfasi(depo, nick, this);
        orta.add(kaydir(anaSayfa), ANA);
        orta.add(kaydir(magaza),    MAGAZA);
        orta.add(kaydir(profil),    PROFIL);
        modlar   = new ModlarSayfasi(this, depo);
        orta.add(kaydir(modlar), MODLAR);
        orta.add(kaydir(new AfkSayfasi(this)), AFK);
        ayarlar  = new AyarlarSayfasi(this, depo, olaylar);
        orta.add(kaydir(ayarlar), AYARLAR);

        // sayfa alanı: başlık şeridi (gerekirse) + içerik
        JPanel govde = new JPanel(new BorderLayout());
        govde.setOpaque(false);
        // serit is declared further down, but field initializers run before the constructor body,
        // so it is already non-null here. It stays hidden until guncellemeSeridi is called.
        serit.setOpaque(false);
        serit.setVisible(false);
        govde.add(serit, BorderLayout.NORTH);
        govde.add(orta, BorderLayout.CENTER);
        sagTaraf.add(govde, BorderLayout.CENTER);
        add(sagTaraf, BorderLayout.CENTER);

        kafa.ayarla(nick, null);          // önce harf, sonra gerçek
        nickYaz(nick);
        // The callback reads this.nick at the moment it runs, so a nick already changed by
        // profil() is the one paired with the loaded image.
        Kaplama.kafa(depo, nick, im -> kafa.ayarla(this.nick, im));
        sayfa(ANA);
    }

    Depo depo() { return depo; }
    MotdKarti sunucuKarti() { return sunucuKarti; }

    private final JPanel serit = new JPanel(new BorderLayout());

    /** Üstte güncelleme şeridi; buton yoksa salt bilgi. */
    void guncellemeSeridi(String metin, String dugme, Runnable r) {
        // Clearing first means a repeated call replaces the strip instead of stacking boxes. When
        // dugme is non-null, r must be non-null, since it is run on click.
        serit.removeAll();
        serit.setBorder(BorderFactory.createEmptyBorder(16, 28, 0, 28));
        Bilesenler.Kart kutu = new Bilesenler.Kart(new BorderLayout(12, 0), null, 16, true);
        kutu.setBorder(BorderFactory.createEmptyBorder(8, 18, 8, 8));
        kutu.add(Bilesenler.etiket(metin, Font.BOLD, 13, Tema.METIN), BorderLayout.CENTER);
        if (dugme != null) {
            Bilesenler.AnaButon b = new Bilesenler.AnaButon(dugme);
            b.setBorder(BorderFactory.createEmptyBorder(7, 18, 7, 18));
            b.addActionListener(e -> r.run());
            kutu.add(b, BorderLayout.EAST);
        }
        serit.add(kutu);
        serit.setVisible(true);
        // The strip may have just become visible, so layout has to be redone to give it room.
        revalidate(); repaint();
    }

    /**
     * Returns false while the play bar is not yet created.
     */
    boolean oyunAcik() { return oynaCubugu != null && oynaCubugu.oyunAcik(); }

    /**
     * A null profile shows "? RC" and clears the profile page but keeps the current nick.
     * Otherwise the nick field, popup row, avatar tooltip and RC label all follow p.
     */
    void profil(SiteApi.Profil p) {
        if (p == null) {
            rcEtiket.setText("? RC");
            this.profil.profil(null);
            return;
        }
        nick = p.nick();
        nickYaz(p.nick());
        rcEtiket.setText(Bilesenler.rc(p.rc()) + " RC");
        profil.profil(p);
    }

    void sunucu(Durum.Bilgi b) { sunucuKarti.bilgi(b); }

    /**
     * CardLayout.show does nothing for an unknown name, but the loop would still deselect every
     * icon. goruldu runs on every visit to Mağaza or Modlar, not only the first.
     */
    void sayfa(String ad) {
        kartlar.show(orta, ad);
        menu.forEach((k, v) -> v.secili(k.equals(ad)));
        if (ad.equals(MAGAZA)) magaza.goruldu();
        if (ad.equals(MODLAR)) modlar.goruldu();
    }

    /** Hedef sürüm seçildi → kalıcı kaydet, oyna çubuğunu ve Modlar sayfasını güncelle. */
    void surumSec(int i) {
        // The index is stored as a decimal string (i = 2 stores "2") before the play bar and
        // Modlar page are notified.
        depo.yaz("oyun.surum", String.valueOf(i));
        oynaCubugu.guncelle();
        modlar.surumDegisti();
    }

    /** Mağaza sayfasını üst sekmeyle aç. */
    void magazaAc(String ustKategori) {
        // Switching first also triggers magaza.goruldu, and then the given top tab is opened.
        sayfa(MAGAZA);
        magaza.ustAc(ustKategori);
    }

    /**
     * Sitedeki bir sayfayı tarayıcıda aç. {@code girisli=true} ise oturum
     * belirteciyle; aksi halde düz adres.
     */
    void siteAc(String yol, boolean girisli) {
        // The token is read on the calling thread. The address is built on the common ForkJoin
        // pool, and ac runs there too. If tarayiciAdresi throws, thenAccept is skipped and no
        // browser opens.
        String t = girisli ? depo.token() : null;
        java.util.concurrent.CompletableFuture
                .supplyAsync(() -> SiteApi.tarayiciAdresi(t, yol))
                .thenAccept(AnaPencere::ac);
    }

    /**
     * Any failure, such as an unsupported Desktop or a malformed URI, is swallowed, so nothing
     * opens and nothing is reported.
     */
    static void ac(String adres) {
        try { Desktop.getDesktop().browse(java.net.URI.create(adres)); }
        catch (Exception ignored) {}
    }

    @Override protected void paintComponent(Graphics g) {
        // A copy of the Graphics is passed because zeminCiz disposes what it receives. The cached
        // image covers the whole panel, so super.paintComponent is not needed.
        zeminCiz((Graphics2D) g.create(), getWidth(), getHeight());
    }

    /**
     * Zemin+gradyan önbelleği: boyut, sahne ve tema değişmedikçe tek bir
     * hazır görüntü çizilir.
     */
    private static BufferedImage zeminOnbellek;
    /**
     * Static, so every instance and every static caller shares one cache entry. Only the latest
     * size and theme combination is kept.
     */
    private static String zeminAnahtar;

    /** Önbellekli zemin; anahtar değişince yeniden üretilir. */
    static void zeminCiz(Graphics2D g, int w, int h) {
        // The scale comes from the device transform, for example w = 800 at 1.5 gives pw = 1200,
        // so the cache is sharp on HiDPI screens. Math.max(1, …) avoids a zero-size BufferedImage,
        // which would throw.
        double sx = g.getTransform().getScaleX(), sy = g.getTransform().getScaleY();
        int pw = Math.max(1, (int) Math.ceil(w * sx)), ph = Math.max(1, (int) Math.ceil(h * sy));
        // The key covers device size, the identity of the scene image, the ARKA and VURGU1 colours
        // and the custom-scene flag. Changing any of them forces a rebuild.
        String k = pw + "x" + ph + "|" + System.identityHashCode(Tema.sahne()) + "|"
                + Tema.ARKA.getRGB() + "|" + Tema.VURGU1.getRGB() + "|" + Tema.ozelSahne();
        if (zeminOnbellek == null || !k.equals(zeminAnahtar)) {
            BufferedImage c = new BufferedImage(pw, ph, BufferedImage.TYPE_INT_RGB);
            Graphics2D cg = c.createGraphics();
            cg.scale(sx, sy);
            // Mantıksal (w×h) koordinatlarla çiz; ölçek yukarıda uygulandı.
            zeminHam(cg, w, h);
            zeminOnbellek = c; zeminAnahtar = k;
        }
        // The image is drawn into the logical w×h area, and the transform maps it back onto device
        // pixels. The received copy is disposed here.
        g.drawImage(zeminOnbellek, 0, 0, w, h, null);
        g.dispose();
    }

    /** Asıl zemin çizimi (yalnız önbellek eskiyince). */
    private static void zeminHam(Graphics2D g, int w, int h) {
        Tema.yumusak(g);
        g.setColor(Tema.ARKA);
        g.fillRect(0, 0, w, h); // taban

        // Sahne: genişliği ve en az 540 yüksekliği örtecek biçimde ölçekle,
        // yatayda ortala, üstten başlat.
        BufferedImage im = Tema.sahne();
        if (im != null && im.getWidth() > 1) {
            // This scales to the width and to at least 540 high. For w = 1000 and a 1920×1080
            // image, o = max(0.5208, 0.5) gives 1000×563 at x = 0. Null images and images only one
            // pixel wide are skipped.
            double o = Math.max((double) w / im.getWidth(), 540.0 / im.getHeight());
            int iw = (int) Math.ceil(im.getWidth() * o), ih = (int) Math.ceil(im.getHeight() * o);
            Tema.ciz(g, im, (w - iw) / 2, 0, iw, ih);
            // Sahneyi üstten aşağı tema zeminine (ARKA) erit — sert çizgi olmasın.
            // Özel sahnede örtü daha hafif.
            boolean ozel = Tema.ozelSahne();
            // The overlay alphas work out to 140 → 204 for a custom scene, or 237 → 247 otherwise,
            // ending fully opaque at 480 px. Below 480 the gradient pads with solid ARKA, and the
            // fill reaches max(h, 480).
            float a1 = ozel ? 0.55f : 0.93f, a2 = ozel ? 0.80f : 0.97f;
            g.setPaint(new LinearGradientPaint(0, 0, 0, 480, new float[]{0f, .5f, 1f},
                    new Color[]{Tema.saydam(Tema.ARKA, (int) (255 * a1)),
                                Tema.saydam(Tema.ARKA, (int) (255 * a2)), Tema.ARKA}));
            g.fillRect(0, 0, w, Math.max(h, 480));
        }

        // Üst kenarda VURGU1 tonunda, aşağı doğru sönen hafif ışıma.
        g.setPaint(new LinearGradientPaint(0f, 0f, 0f, 112f, new float[]{0f, .42f, 1f},
                new Color[]{Tema.saydam(Tema.VURGU1, 36), Tema.saydam(Tema.VURGU1, 13),
                    Tema.saydam(Tema.VURGU1, 0)}));
        // The glow fades from alpha 36 to 13 at about 47 px and to 0 at 112 px.
        g.fillRect(0, 0, w, 112);
        // This disposes the Graphics created on the cache image in zeminCiz.
        g.dispose();
    }

    private void nickYaz(String n) {
        if (nickSatiri != null) nickSatiri.setText(n);
        kafa.setToolTipText(n);
    }

    /* ============================== SOL İKON-BAR ============================== */

    private JComponent solBar(Olaylar olaylar) {
        SolBar bar = new SolBar();

        // The logo opens ANA but has no menu entry, so the highlight comes from the ANA icon.
        JLabel logo = new JLabel(new javax.swing.ImageIcon(Tema.olcekle(Tema.gorsel("logo.png"), 48, 48)));
        logo.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        logo.setToolTipText("Ana Sayfa");
        logo.addMouseListener(tik(() -> sayfa(ANA)));
        bar.ekle(logo, 22);

        // The array order sets the icon order, and the RC action is inserted directly after
        // Mağaza.
        for (String ad : new String[]{ANA, MAGAZA, MODLAR, AFK}) {
            SolBar.Ikon n = new SolBar.Ikon(ad, SolBar.cizen(ad));
            n.addMouseListener(tik(() -> sayfa(ad)));
            menu.put(ad, n);
            bar.ekle(n, 8);
            if (ad.equals(MAGAZA)) { // mağazanın hemen altına aksiyon: RC yükle → siteye atar
                SolBar.Ikon rc = new SolBar.Ikon("RC Yükle", SolBar.cizen("RC"));
                rc.renk = Tema.VURGU_METIN;
                rc.addMouseListener(tik(() -> siteAc("/kredi-yukle", true)));
                bar.ekle(rc, 8);
            }
        }

        // The glue pushes Ayarlar and the user block to the bottom of the bar.
        bar.add(javax.swing.Box.createVerticalGlue());
        SolBar.Ikon ay = new SolBar.Ikon(AYARLAR, SolBar.cizen(AYARLAR));
        ay.addMouseListener(tik(() -> sayfa(AYARLAR)));
        menu.put(AYARLAR, ay);
        bar.ekle(ay, 14);

        // alt: profil bilgisi (tıklayınca menü) — avatar altında ad yok
        JPanel kullanici = new JPanel();
        kullanici.setOpaque(false);
        kullanici.setLayout(new javax.swing.BoxLayout(kullanici, javax.swing.BoxLayout.Y_AXIS));
        kafa.setAlignmentX(CENTER_ALIGNMENT);
        kafa.setMaximumSize(new Dimension(40, 40));
        rcEtiket.setAlignmentX(CENTER_ALIGNMENT);
        kullanici.add(kafa);
        kullanici.add(javax.swing.Box.createVerticalStrut(5));
        kullanici.add(rcEtiket);
        kullanici.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        JPopupMenu m = new JPopupMenu();
        nickSatiri = new JMenuItem(nick); nickSatiri.setEnabled(false);
        JMenuItem pr  = new JMenuItem("Profil");          pr.addActionListener(e -> sayfa(PROFIL));
        JMenuItem yukle = new JMenuItem("RC Yükle");      yukle.addActionListener(e -> siteAc("/kredi-yukle", true));
        JMenuItem site = new JMenuItem("Sitede profilim");  site.addActionListener(e -> siteAc("/profil", true));
        JMenuItem cik = new JMenuItem("Çıkış yap");       cik.addActionListener(e -> olaylar.cikis());
        m.add(nickSatiri); m.addSeparator(); m.add(pr); m.add(yukle); m.add(site); m.addSeparator(); m.add(cik);
        // The popup opens 8 px to the right of the block, with y chosen so its bottom edge lines
        // up with the block's bottom edge.
        MouseAdapter ac = new MouseAdapter() {
            @Override public void mousePressed(MouseEvent e) {
                m.show(kullanici, kullanici.getWidth() + 8, kullanici.getHeight() - m.getPreferredSize().height);
            }
        };
        kullanici.addMouseListener(ac);
        // The avatar has a tooltip and so receives its own mouse events, which do not reach
        // kullanici. It therefore needs the listener as well.
        kafa.addMouseListener(ac);
        bar.ekle(kullanici, 0);
        return bar;
    }

    /**
     * The action fires on press rather than click, so a press that turns into a drag still
     * triggers it.
     */
    static MouseAdapter tik(Runnable r) {
        return new MouseAdapter() { @Override public void mousePressed(MouseEvent e) { r.run(); } };
    }

    /**
     * Both fields are assigned in the constructor and are package-visible for the pages.
     */
    OynaCubugu oynaCubugu;
    AyarlarSayfasi ayarlar;

    /** Alttaki oyna çubuğu. */
    private JComponent oynaCubugu() {
        oynaCubugu = new OynaCubugu(this, depo);
        return oynaCubugu;
    }

    /** Sayfayı saydam bir kaydırma alanına sarar. */
    private static JScrollPane kaydir(JComponent icerik) {
        // Sayfa adds padding and width tracking, so pages never scroll horizontally.
        JScrollPane sp = new JScrollPane(new Sayfa(icerik));
        sp.setOpaque(false); sp.getViewport().setOpaque(false);
        sp.setBorder(BorderFactory.createEmptyBorder());
        sp.getVerticalScrollBar().setUnitIncrement(18);
        YumusakKaydirma.kur(sp);   // yumuşak kaydırma
        sp.getVerticalScrollBar().setOpaque(false);
        return sp;
    }

    /** İçeriği GENİŞLİĞE sığdırır, gereğinde dikey kaydırır. */
    static final class Sayfa extends JPanel implements Scrollable {
        Sayfa(JComponent icerik) {
            super(new BorderLayout());
            setOpaque(false);
            setBorder(BorderFactory.createEmptyBorder(24, 28, 28, 28));
            add(icerik, BorderLayout.NORTH);
        }
        @Override public Dimension getPreferredScrollableViewportSize() { return getPreferredSize(); }
        @Override public int getScrollableUnitIncrement(java.awt.Rectangle v, int d, int dir) { return 18; }
        /**
         * A page step keeps 40 px of overlap; a 600 px viewport scrolls 560.
         */
        @Override public int getScrollableBlockIncrement(java.awt.Rectangle v, int d, int dir) { return v.height - 40; }
        @Override public boolean getScrollableTracksViewportWidth() { return true; }   // yatay kaydırma yok
        /**
         * A page shorter than the viewport is stretched to fill it and does not scroll. A taller
         * page keeps its preferred height and scrolls vertically.
         */
        @Override public boolean getScrollableTracksViewportHeight() {
            return getParent() != null && getPreferredSize().height < getParent().getHeight();
        }
    }

    /** Yarı saydam yuvarlak kutu içinde “oyna” üçgeni çizen küçük bileşen. */
    static final class OynaSimgesi extends JComponent {
        OynaSimgesi() { setPreferredSize(new Dimension(40, 40)); }
        @Override protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            Tema.yumusak(g2);
            // The 40 px box is centred vertically. The triangle's points (16,13), (27,20) and
            // (16,27) are relative to its top.
            int b = 40, y = (getHeight() - b) / 2;
            g2.setColor(Tema.saydam(Tema.VURGU2, 41));   // ~%16 saydam zemin
            g2.fill(new java.awt.geom.RoundRectangle2D.Float(0, y, b, b, 24, 24));
            g2.setColor(Tema.VURGU_METIN);
            java.awt.geom.Path2D ucgen = new java.awt.geom.Path2D.Float();
            ucgen.moveTo(16, y + 13); ucgen.lineTo(27, y + 20); ucgen.lineTo(16, y + 27); ucgen.closePath();
            g2.fill(ucgen);
            g2.dispose();
        }
    }

    /**
     * Görseli verilen bölgenin iki eksenini birden örtecek biçimde oranlı
     * ölçekleyip çizer; taşan kısım {@code fx/fy} odağına göre kırpılır.
     *
     * @param fx yatay odak: 0 = sol, 0.5 = orta, 1 = sağ
     * @param fy dikey odak: 0 = üst, 0.5 = orta, 1 = alt
     */
    static void kapla(Graphics2D g, BufferedImage im, int x, int y, int w, int h,
                      float fx, float fy) {
        if (im == null) return;
        // For a 300×200 region and a 600×600 image, o = max(0.5, 0.333) = 0.5 gives 300×300. With
        // fy = 0.5 the image is drawn at y − 50, centring the overflow.
        double o = Math.max((double) w / im.getWidth(), (double) h / im.getHeight()); // küçült-sığdır yok: kısa eksende de büyüt
        int iw = (int) Math.ceil(im.getWidth() * o), ih = (int) Math.ceil(im.getHeight() * o);
        Tema.ciz(g, im, x + Math.round((w - iw) * fx), y + Math.round((h - ih) * fy), iw, ih);
    }

    /** Dikey gradyan. */
    static GradientPaint dikey(int y0, Color c0, int y1, Color c1) {
        // x is fixed at 0, so colour changes only along y. Outside y0..y1 the end colours are
        // held, since the paint is non-cyclic.
        return new GradientPaint(0, y0, c0, 0, y1, c1);
    }
}
