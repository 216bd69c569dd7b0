/*
 * Shared Swing pieces: two buttons, a panel and a logo and avatar, each painting its own rounded
 * shape with Tema colours and fonts. Alongside them are factory helpers for titled cards, labels,
 * wrapping text areas and number formatting. Each paint method works on a copy made with create(),
 * applies Tema.yumusak, fills or draws the shape and disposes the copy. The buttons then call
 * super.paintComponent on the original Graphics so the text lands on top of the custom fill. They
 * turn off content-area filling and border painting so the look-and-feel draws no rectangle of its
 * own.
 */
package net.prilania.launcher;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/** Tekrar kullanilan Swing bilesenleri (butonlar, kartlar, yardimcilar). */
final class Bilesenler {
    private Bilesenler() {}

    /** Ana buton: yuvarlatilmis vurgu renkli dolgu. */
    static class AnaButon extends JButton {
        AnaButon(String metin) {
            super(metin);
            setContentAreaFilled(false);
            setBorderPainted(false);
            setFocusPainted(false);
            setForeground(Color.WHITE);
            setFont(Tema.baslikFont(700, 13));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            // The empty border gives text padding and so enlarges the preferred size, because
            // border painting is off and no line is drawn.
            setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));
            setRolloverEnabled(true);
        }

        /** Kose yaricapi; alt siniflar degistirebilir. */
        int yaricap() { return 10; }

        @Override protected void paintComponent(Graphics ham) {
            // Painting on a copy keeps the rendering hints and colour set here off the Graphics
            // that super.paintComponent later uses for the text.
            Graphics2D g = (Graphics2D) ham.create();
            Tema.yumusak(g);
            int w = getWidth(), h = getHeight(), r = yaricap();
            Shape s = new RoundRectangle2D.Float(0, 0, w, h, r, r);
            // Disabled is checked first, then pressed, then rollover. Pressed passes VURGU1, black
            // and 0.12 to Tema.karistir; rollover passes VURGU1, white and 0.08.
            Color c = !isEnabled() ? Tema.PANEL3
                    : getModel().isPressed() ? Tema.karistir(Tema.VURGU1, Color.BLACK, 0.12f)
                    : getModel().isRollover() ? Tema.karistir(Tema.VURGU1, Color.WHITE, 0.08f)
                    : Tema.VURGU1;
            g.setColor(c);
            g.fill(s);
            g.dispose();
            // The foreground is reset on every paint to follow the enabled state, just before the
            // superclass draws the label text.
            setForeground(isEnabled() ? Color.WHITE : Tema.SOLUK);
            super.paintComponent(ham);
        }
    }

    /** Ikinci sinif buton: panel zemin + kenar. */
    static final class IkinciButon extends JButton {
        IkinciButon(String metin) {
            super(metin);
            setContentAreaFilled(false);
            setBorderPainted(false);
            setFocusPainted(false);
            setForeground(Tema.METIN);
            setFont(Tema.baslikFont(600, 12.5f));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            setBorder(BorderFactory.createEmptyBorder(8, 14, 8, 14));
            setRolloverEnabled(true);
        }

        @Override protected void paintComponent(Graphics ham) {
            Graphics2D g = (Graphics2D) ham.create();
            Tema.yumusak(g);
            int w = getWidth(), h = getHeight();
            // The rollover fill applies only while enabled. A disabled button keeps PANEL2.
            g.setColor(getModel().isRollover() && isEnabled() ? Tema.PANEL3 : Tema.PANEL2);
            g.fill(new RoundRectangle2D.Float(0, 0, w, h, 14, 14));
            g.setColor(Tema.KENAR);
            g.setStroke(new BasicStroke(1f));
            // The outline is inset by half a pixel and shrunk by one so the 1-pixel stroke falls
            // inside the component bounds.
            g.draw(new RoundRectangle2D.Float(0.5f, 0.5f, w - 1, h - 1, 14, 14));
            g.dispose();
            // Any foreground set from outside is overwritten on each paint.
            setForeground(Tema.METIN);
            super.paintComponent(ham);
        }
    }

    /** Yaricaplı, isteğe bagli dolgu ve kenarli panel. */
    static class Kart extends JPanel {
        private final Color dolgu;
        private final int yaricap;
        private final boolean kenar;

        Kart(LayoutManager duzen, Color dolgu, int yaricap, boolean kenar) {
            super(duzen);
            this.dolgu = dolgu;
            this.yaricap = yaricap;
            this.kenar = kenar;
            // Non-opaque, so the parent shows through outside the rounded corners. Swing then
            // skips its own background fill, which keeps the custom shape visible under
            // super.paintComponent.
            setOpaque(false);
        }

        @Override protected void paintComponent(Graphics ham) {
            Graphics2D g = (Graphics2D) ham.create();
            Tema.yumusak(g);
            // A null fill colour is resolved at paint time to Tema.PANEL.
            g.setColor(dolgu == null ? Tema.PANEL : dolgu);
            g.fill(new RoundRectangle2D.Float(0, 0, getWidth(), getHeight(), yaricap, yaricap));
            if (kenar) {
                g.setColor(Tema.KENAR);
                g.draw(new RoundRectangle2D.Float(0.5f, 0.5f, getWidth() - 1, getHeight() - 1, yaricap, yaricap));
            }
            g.dispose();
            super.paintComponent(ham);
        }
    }

    /** Logo simgesi + yazi. */
    static final class Logo extends JComponent {
        private final int simge;
        private final Color yazi;

        Logo(int simge, Color yazi) {
            this.simge = simge;
            this.yazi = yazi;
            // The preferred width is fixed at 190, and the height is the icon size plus 4.
            setPreferredSize(new Dimension(190, simge + 4));
        }

        @Override protected void paintComponent(Graphics ham) {
            Graphics2D g = (Graphics2D) ham.create();
            Tema.yumusak(g);
            // Requests the icon at twice the size and draws it into a simge-by-simge square,
            // centred vertically.
            g.drawImage(Tema.simge(simge * 2), 0, (getHeight() - simge) / 2, simge, simge, null);
            g.setFont(Tema.baslikFont(800, simge * 0.45f));
            FontMetrics fm = g.getFontMetrics();
            // Baseline centring: with height 40, ascent 14 and descent 4, y=(40+14-4)/2=25. The
            // text starts 10 px to the right of the icon.
            int y = (getHeight() + fm.getAscent() - fm.getDescent()) / 2;
            g.setColor(yazi == null ? Tema.METIN : yazi);
            g.drawString("PRILANIA", simge + 10, y);
            g.dispose();
        }
    }

    /** Oyuncu basi gosterimi: gorsel varsa yuz, yoksa nickin ilk harfi. */
    static final class Avatar extends JComponent {
        private BufferedImage resim;
        private String harf = "";

        Avatar(int boyut) {
            setPreferredSize(new Dimension(boyut, boyut));
            setMinimumSize(new Dimension(boyut, boyut));
        }

        /** nick!=null -> harf; gorsel!=null -> yuz (ikisi de sifirlanabilir). */
        void ayarla(String nick, BufferedImage gorsel) {
            // Only the first UTF-16 unit is kept, uppercased with the default locale. A null or
            // empty nick gives "", so nothing is drawn.
            this.harf = nick == null || nick.isEmpty() ? "" : nick.substring(0, 1).toUpperCase();
            this.resim = gorsel;
            repaint();
        }

        @Override protected void paintComponent(Graphics ham) {
            Graphics2D g = (Graphics2D) ham.create();
            Tema.yumusak(g);
            // The side of the square is the smaller dimension, so a non-square layout paints a
            // square at the top-left corner with corner arcs at 30% of the side.
            int boyut = Math.min(getWidth(), getHeight());
            Shape sekil = new RoundRectangle2D.Float(0, 0, boyut, boyut, boyut * 0.3f, boyut * 0.3f);
            g.setColor(Tema.PANEL3);
            g.fill(sekil);
            if (resim != null) {
                // The image is clipped to the rounded square so its corners follow the shape.
                // Nearest-neighbour interpolation keeps pixels blocky when scaled up.
                g.clip(sekil);
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
                Tema.ciz(g, resim, 0, 0, boyut, boyut);
            } else {
                g.setColor(Tema.SOLUK);
                g.setFont(Tema.baslikFont(700, boyut * 0.45f));
                FontMetrics fm = g.getFontMetrics();
                // Centred horizontally by string width and vertically with the same baseline
                // formula as Logo.
                g.drawString(harf, (boyut - fm.stringWidth(harf)) / 2, (boyut + fm.getAscent() - fm.getDescent()) / 2);
            }
            g.dispose();
        }
    }

    // ---- Yardimci fabrikalar ----

    /** Widget kabugu: yuvarlatilmis kart + baslik bandi (altinda ince ayirma cizgisi). */
    static Kart widget(String baslik, JComponent sag) {
        // The card has radius 22 and a border. The header band sits in NORTH, and callers add
        // their content to the other regions.
        Kart kart = new Kart(new BorderLayout(), null, 22, true);
        JPanel bas = new JPanel(new BorderLayout()) {
            @Override protected void paintComponent(Graphics ham) {
                Graphics2D g = (Graphics2D) ham.create();
                Tema.yumusak(g);
                g.setColor(Tema.BASLIK_ZEMIN);
                // The fill extends 22 px below the panel, so its rounded bottom corners are
                // clipped away and only the top corners show rounded. The 1 px inset and 21 arc
                // sit inside the card's border. The 1-pixel rectangle at the bottom is the
                // separator line.
                g.fill(new RoundRectangle2D.Float(1, 1, getWidth() - 2, getHeight() + 22, 21, 21));
                g.setColor(Tema.KENAR);
                g.fillRect(1, getHeight() - 1, getWidth() - 2, 1);
                g.dispose();
            }
        };
        bas.setOpaque(false);
        bas.setBorder(BorderFactory.createEmptyBorder(14, 20, 14, 20));
        bas.add(poppins(baslik, 600, 14f), BorderLayout.WEST);
        // A null right-hand component leaves the header with the title only.
        if (sag != null) bas.add(sag, BorderLayout.EAST);
        kart.add(bas, BorderLayout.NORTH);
        return kart;
    }

    /** Govde yazisi. */
    static JLabel etiket(String metin, int stil, float boyut, Color renk) {
        JLabel e = new JLabel(metin);
        e.setFont(Tema.font(stil, boyut));
        e.setForeground(renk);
        // Every label gets 4 px of right padding.
        e.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 4));
        return e;
    }

    /** Baslik yazisi (Poppins). */
    static JLabel poppins(String metin, int agirlik, float boyut) {
        // Built through etiket for colour and padding, then its font is replaced with the title
        // weight.
        JLabel e = etiket(metin, Font.BOLD, boyut, Tema.METIN);
        e.setFont(Tema.baslikFont(agirlik, boyut));
        return e;
    }

    /** Sararan, duzenlenemeyen ve odak alamayan yazi alani. */
    static JTextArea yazi(String metin, float boyut) {
        JTextArea alan = new JTextArea(metin) {
            // updateUI also runs when the look-and-feel changes, so the font and colour are
            // reapplied instead of the UI defaults replacing them.
            @Override public void updateUI() {
                super.updateUI();
                setFont(Tema.font(Font.PLAIN, boyut));
                setForeground(Tema.SOLUK);
            }
        };
        alan.setLineWrap(true);
        alan.setWrapStyleWord(true);
        alan.setEditable(false);
        alan.setFocusable(false);
        alan.setOpaque(false);
        // Removing the highlighter, together with the non-editable and non-focusable settings,
        // means no text can be selected.
        alan.setHighlighter(null);
        alan.setBorder(null);
        alan.setAlignmentX(Component.LEFT_ALIGNMENT);
        return alan;
    }

    /** Bilesen soldan dayansin diye kucuk BoxLayout katkisi. */
    static JComponent sol(JComponent bilesen) {
        bilesen.setAlignmentX(Component.LEFT_ALIGNMENT);
        return bilesen;
    }

    /** Binlik ayraci nokta olan sayi: 4.000 ya da 0,25 */
    static String rc(double v) {
        // Whole numbers use Locale.ROOT grouping with commas swapped for dots: 4000 becomes
        // "4,000" and then "4.000". Other values use Turkish formatting: 0.25 gives "0,25" and
        // 1234.5 gives "1.234,50".
        if (v == Math.rint(v))
            return String.format(Locale.ROOT, "%,d", (long) v).replace(',', '.');
        return String.format(Locale.forLanguageTag("tr"), "%,.2f", v);
    }
}
