package net.prilania.launcher;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Launcher'daki "Ronin AFK" sayfası. Üç parça:
 * <ol>
 *   <li><b>Bant</b>: başlık, açıklama metni ve indirme butonlu görsel alan. Butona
 *       tıklanınca sitedeki sayfa açılır.</li>
 *   <li><b>Modlar</b>: Local ve Bulut'u yan yana anlatır; nasıl çalıştıkları ve kim için
 *       olduğu açıktır.</li>
 *   <li><b>Adımlar</b>: oyuncunun sırasıyla yapacağı dört şeyi numaralı kartlar halinde
 *       anlatır (kur, hesap aç, bağla, sunucuyu seç).</li>
 * </ol>
 */
final class AfkSayfasi extends JPanel {

    /** Sayfanın sitedeki yolu. */
    static final String ADRES = "/roninafk";

    /** Bantın renkleri: koyu bordodan açık pembeye gradyan, altında daha koyu bir gölge. */
    private static final Color KOYU = new Color(0x8E1446);
    private static final Color ACIK = new Color(0xE0367F);
    private static final Color GOLGE = new Color(0x560A2A);

    AfkSayfasi(AnaPencere pencere) {
        setOpaque(false);
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        Bant bant = new Bant(() -> AnaPencere.ac(SiteApi.KOK + ADRES));
        // BoxLayout on the Y axis aligns children by alignmentX. Every child uses LEFT_ALIGNMENT,
        // so none is offset.
        bant.setAlignmentX(Component.LEFT_ALIGNMENT);
        add(bant);
        add(Box.createVerticalStrut(18));

        // Two equal-width columns with a 20-px gap.
        JPanel modlar = new JPanel(new GridLayout(1, 2, 20, 0));
        modlar.setOpaque(false);
        modlar.setAlignmentX(Component.LEFT_ALIGNMENT);
        modlar.add(mod("Local", "Herkese açık",
                "Kendi hesabınla, kendi bilgisayarından bağlanır. Bilgisayarın açık kaldığı sürece "
                        + "SMP'de durursun. Giriş komutunu istemci yazar, koparsa kendisi tekrar bağlanır."));
        modlar.add(mod("Bulut", "VIP'lere özel",
                "Ayrı isimli AFK hesabın bizim sunucumuzda 7/24 açık kalır, bilgisayarını kapatsan "
                        + "da çalışır. Ana hesabın serbest kalır. Hesap hakkı VIP 1, VIP+ 2, MVP 3, "
                        + "MVP+ 4, Ronin+ 5."));
        add(modlar);
        add(Box.createVerticalStrut(18));

        // Four equal columns, 14 px apart.
        JPanel adimlar = new JPanel(new GridLayout(1, 4, 14, 0));
        adimlar.setOpaque(false);
        adimlar.setAlignmentX(Component.LEFT_ALIGNMENT);
        adimlar.add(adim(1, "İstemciyi kur", "Kurulumu çalıştır, masaüstündeki Ronin AFK ile aç."));
        adimlar.add(adim(2, "AFK hesabı aç", "SMP'de /afkhesap ekle <isim> yaz."));
        adimlar.add(adim(3, "Kodla bağla", "/afkhesap baglan ile gelen 6 haneli kodu istemciye gir."));
        adimlar.add(adim(4, "Sunucuyu seç", "Hesabı seç, sunucu kartına tıkla. /afk ile AFK alanına git."));
        add(adimlar);
    }

    /** Bir çalışma modunu başlık, etiket ve açıklama metniyle kart olarak kurar. */
    private static JComponent mod(String baslik, String sag, String metin) {
        Bilesenler.Kart kart = Bilesenler.widget(baslik, Bilesenler.etiket(sag, Font.BOLD, 12f, ACIK));
        JComponent govde = yazi(metin, 13f);
        govde.setBorder(BorderFactory.createEmptyBorder(14, 20, 18, 20));
        kart.add(govde, BorderLayout.CENTER);
        return kart;
    }

    private static JComponent yazi(String metin, float boyut) {
        return Bilesenler.yazi(metin, boyut);
    }

    /** Bir kurulum adımını numara rozeti, başlık ve açıklamayla kurar. */
    private static JComponent adim(int no, String baslik, String metin) {
        Bilesenler.Kart kart = new Bilesenler.Kart(
                new BorderLayout(0, 6), null, 18, true);
        kart.setBorder(BorderFactory.createEmptyBorder(14, 16, 16, 16));

        JPanel ust = new JPanel(new BorderLayout(10, 0));
        ust.setOpaque(false);
        JComponent rakam = new JComponent() {
            @Override protected void paintComponent(Graphics gr) {
                Graphics2D g = (Graphics2D) gr.create();
                Tema.yumusak(g);
                g.setColor(Tema.saydam(ACIK, 40));
                g.fill(new Ellipse2D.Float(0, 0, 26, 26));
                g.setColor(ACIK);
                g.setFont(Tema.baslikFont(700, 13f));
                FontMetrics fm = g.getFontMetrics();
                String s = String.valueOf(no);
                // This centres the digit in the 26-px circle. x subtracts half its width from 13,
                // and the baseline sits half of ascent minus descent below the middle.
                g.drawString(s, 13f - fm.stringWidth(s) / 2f,
                        13f + (fm.getAscent() - fm.getDescent()) / 2f);
                g.dispose();
            }
        };
        // This fixes the badge width, because BorderLayout's WEST slot uses the preferred width.
        rakam.setPreferredSize(new Dimension(26, 26));
        ust.add(rakam, BorderLayout.WEST);
        ust.add(Bilesenler.poppins(baslik, 600, 13.5f), BorderLayout.CENTER);
        kart.add(ust, BorderLayout.NORTH);

        kart.add(yazi(metin, 12.5f), BorderLayout.CENTER);
        return kart;
    }

    /** Bandı çizen bileşen. İndirme butonuna tıklanınca verilen iş çalışır. */
    private static final class Bant extends JPanel {

        /** Bantın üstten boşluğu; karakter görseli bu boşluğa taşar. */
        private static final int TASMA = 30;
        /** Bantın yüksekliği. */
        private static final int Y = 206;

        private final JButton indir;

        /** Bant üstünden etiket, başlık ve açıklamanın taban çizgileri. */
        private static final int ETIKET_Y = 42;
        private static final int BASLIK_Y = 74;
        private static final int METIN_Y = 102;

        Bant(Runnable tik) {
            // There is no layout manager; the overridden doLayout places the button by hand.
            super(null);
            setOpaque(false);
            indir = new BeyazButon("Ronin AFK'yı indir");
            indir.addActionListener(e -> tik.run());
            add(indir);
        }

        /**
         * Height is fixed at TASMA + Y = 236. The unbounded maximum lets BoxLayout stretch the
         * width only.
         */
        @Override public Dimension getPreferredSize() { return new Dimension(600, TASMA + Y); }
        @Override public Dimension getMaximumSize() { return new Dimension(Integer.MAX_VALUE, TASMA + Y); }

        /** Metnin başlanacağı x: logo çemberinin (32..188) sağında, 28 px boşlukla. */
        private int metinX() { return 32 + 156 + 28; }

        /** Açıklamanın sarma genişliği: geniş ekranda karakter görselinin soluna kadar, dar
         * ekranda bantın sonuna kadar uzanır. */
        private int sinir(int w) {
            // The 760 threshold must match the one in paintComponent that draws the character. At
            // w = 900 the limit is 900 - 300 - 216 = 384; at w = 700 it is 700 - 32 - 216 = 452.
            return (w > 760 ? w - 300 : w - 32) - metinX();
        }

        @Override public void doLayout() {
            Dimension d = indir.getPreferredSize();
            // Düğme, sarılmış açıklamanın son satırının altına yaslanır; bantın altından
            // taşmasın diye en alt konumla sınırlanır.
            FontMetrics fm = getFontMetrics(metinFontu());
            // This uses the same font, width limit and two-line cap as paintComponent, so the
            // count matches what is drawn. Before the band is sized the width is 0 and the limit
            // is negative, so every word breaks, but the cap still gives two lines.
            int satir = sar(ACIKLAMA, fm, sinir(getWidth())).size();
            int y = (TASMA + METIN_Y) + (satir - 1) * fm.getHeight() + fm.getDescent() + 16;
            // The bound keeps the button's bottom 20 px above the band's lower edge at 236.
            indir.setBounds(metinX(), Math.min(y, TASMA + Y - 20 - d.height), d.width, d.height);
        }

        private static final String ACIKLAMA = "AFK alanında cevher kas, farmının bulunduğu"
                + " chunk'ları aktif tut. Sohbeti istemciden görür, komut yollarsın. Ayrı uygulama,"
                + " Windows ve Mac / Linux.";

        @Override protected void paintComponent(Graphics gr) {
            Graphics2D g = (Graphics2D) gr.create();
            Tema.yumusak(g);
            int w = getWidth();

            // Yuvarlak köşeli bant şekli; içerik bu şekle kırpılır ki köşelerden taşmasın.
            Shape s = new RoundRectangle2D.Float(0, TASMA, w, Y, 22, 22);
            // Gölge: aynı şekli biraz aşağı ötelenmiş, koyu bir gradyanla çiz.
            g.setPaint(new GradientPaint(0, 0, GOLGE, w, 0, KOYU));
            // The shadow is the same shape moved 6 px down; only that strip shows below the band.
            g.fill(new RoundRectangle2D.Float(0, TASMA + 6, w, Y, 22, 22));
            g.setPaint(new GradientPaint(0, TASMA, KOYU, w, TASMA + 26.78f, ACIK));
            g.fill(s);
            g.setClip(s);
            // Zemine dokunan iki büyük, hafif daire: sade ama nefes aldıran bir derinlik.
            g.setColor(new Color(255, 255, 255, 18));
            // These are drawn under the band clip, so only the parts inside the rounded shape
            // show.
            g.fill(new Ellipse2D.Float(-104, -74, 208, 208));
            g.setColor(new Color(255, 255, 255, 13));
            g.fill(new Ellipse2D.Float(-4, 114, 104, 104));
            // The clip is cleared before the logo and the character, since the character starts at
            // y = 0 inside the TASMA strip above the band.
            g.setClip(null);

            // Solda koyu çember içinde AFK logosu.
            int sx = 32, sy = TASMA + 25;
            g.setColor(new Color(0x3A0719));
            g.fill(new Ellipse2D.Float(sx, sy, 156, 156));
            BufferedImage logo = Tema.gorsel("afk-logo.png");
            if (logo != null) {
                Tema.ciz(g, logo, sx + 12, sy + 10, 132, 132);
            }
            // Geniş ekranda sağa karakter görseli; dar ekranda metne yer kalsın diye çizilmez.
            BufferedImage karakter = Tema.gorsel("afk-karakter.png");
            // This uses the same threshold as sinir, so the wrap limit reserves room for the
            // character exactly when it is drawn.
            if (karakter != null && w > 760) {
                // The image is scaled to a 230-px height, keeping its aspect ratio. Multiplying
                // before dividing keeps integer precision; for example, 400x500 gives a width of
                // 184.
                int kh = 230, kw = karakter.getWidth() * kh / karakter.getHeight();
                Tema.ciz(g, karakter, w - kw - 40, 0, kw, kh);
            }

            // Etiket, başlık ve en çok iki satıra sarılan açıklama.
            int x = metinX();
            g.setColor(new Color(255, 255, 255, 190));
            g.setFont(Tema.baslikFont(600, 12.5f));
            g.drawString("Ronin AFK Client", x, TASMA + ETIKET_Y);
            g.setColor(Color.WHITE);
            g.setFont(Tema.baslikFont(700, 25f));
            g.drawString("Oyunu açmadan AFK'da kal", x, TASMA + BASLIK_Y);
            g.setColor(new Color(255, 255, 255, 215));
            g.setFont(metinFontu());
            FontMetrics fm = g.getFontMetrics();
            // The first baseline is at 132, and each further line moves down by the font height.
            int satirY = TASMA + METIN_Y;
            for (String satir : sar(ACIKLAMA, fm, sinir(w))) {
                g.drawString(satir, x, satirY);
                satirY += fm.getHeight();
            }
            g.dispose();
        }

        private Font metinFontu() {
            return Tema.font(Font.PLAIN, 13.5f);
        }

        /** Metni genişliğe sığacak şekilde sarar; alandan taşmasın diye en çok 2 satır. */
        private static java.util.List<String> sar(String metin, FontMetrics fm, int genislik) {
            java.util.List<String> satirlar = new java.util.ArrayList<>();
            StringBuilder satir = new StringBuilder();
            // Greedy wrap on single spaces. A word wider than the limit still gets a line of its
            // own and overflows.
            for (String kelime : metin.split(" ")) {
                if (satir.length() > 0 && fm.stringWidth(satir + " " + kelime) > genislik) {
                    satirlar.add(satir.toString());
                    satir.setLength(0);
                }
                if (satir.length() > 0) satir.append(' ');
                satir.append(kelime);
            }
            if (satir.length() > 0) satirlar.add(satir.toString());
            // Lines past the second are dropped without an ellipsis, and the result may be a view
            // of the full list.
            return satirlar.size() > 2 ? satirlar.subList(0, 2) : satirlar;
        }
    }

    /** Bant üzerinde beyaz dolgulu düğme; koyu metinle durur. */
    private static final class BeyazButon extends JButton {
        BeyazButon(String metin) {
            super(metin);
            // The standard background, border and focus ring are turned off, so only the custom
            // rounded fill shows.
            setContentAreaFilled(false);
            setBorderPainted(false);
            setFocusPainted(false);
            setForeground(KOYU);
            setFont(Tema.baslikFont(700, 13.5f));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            setBorder(BorderFactory.createEmptyBorder(11, 22, 11, 22));
            // This is needed for isRollover to change on hover.
            setRolloverEnabled(true);
        }

        @Override protected void paintComponent(Graphics gr) {
            Graphics2D g = (Graphics2D) gr.create();
            Tema.yumusak(g);
            // Pressed takes priority over rollover, which takes priority over the normal white.
            g.setColor(getModel().isPressed() ? new Color(0xF2D9E4)
                    : getModel().isRollover() ? new Color(0xFCEFF5) : Color.WHITE);
            g.fill(new RoundRectangle2D.Float(0, 0, getWidth(), getHeight(), 12, 12));
            g.dispose();
            // With the content area unfilled, the default painting adds only the text on top of
            // the custom fill. It is given gr because g is already disposed.
            super.paintComponent(gr);
        }
    }
}
