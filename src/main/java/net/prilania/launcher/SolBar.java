/*
 * Draws the launcher's left navigation strip, which stacks components centred from top to bottom
 * at a fixed width. Ikon is a 48 px square that tracks mouse hover itself, takes its selected
 * state from secili(boolean), and delegates drawing to a Consumer<Graphics2D>. cizen maps a menu
 * name to one of the vector drawing routines, which all draw on a 24 px canvas.
 */
package net.prilania.launcher;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.ToolTipManager;

/** Sol dikey gezinme şeridi ve vektör çizimli ikonları. */
final class SolBar extends JPanel {

    static final int GENISLIK = 80;

    SolBar() {
        setOpaque(false);
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(BorderFactory.createEmptyBorder(18, 0, 16, 0));
        // ToolTipManager is shared by the whole application, so this shortens the tooltip delay
        // for every component, not only this strip.
        ToolTipManager.sharedInstance().setInitialDelay(150);
    }

    void ekle(JComponent c, int bosluk) {
        c.setAlignmentX(CENTER_ALIGNMENT);
        add(c);
        // Only a positive gap adds a vertical strut below the component; 0 or a negative value
        // adds none.
        if (bosluk > 0) add(Box.createVerticalStrut(bosluk));
    }

    @Override public Dimension getPreferredSize() {
        // Width is pinned to GENISLIK while height comes from BoxLayout, so the parent cannot
        // widen or narrow the strip.
        return new Dimension(GENISLIK, super.getPreferredSize().height);
    }
    @Override public Dimension getMinimumSize() { return new Dimension(GENISLIK, 0); }

    @Override protected void paintComponent(Graphics g) {
        // opak zemin ve sağ kenar çizgisi
        g.setColor(Tema.PANEL);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(Tema.KENAR);
        g.fillRect(getWidth() - 1, 0, 1, getHeight());
    }

    // ----- nav ikonu -----

    static final class Ikon extends JComponent {
        /**
         * Side length of the square icon; the 24 px drawing canvas is centred in it with 12 px on
         * each side (12 + 24 + 12 = 48).
         */
        private static final int B = 48;
        private final Consumer<Graphics2D> cizen;
        private boolean secili, uzerinde;
        /** Seçili değilken ikonun çizim rengini belirler; null ise varsayılan renk. */
        Color renk;

        Ikon(String ad, Consumer<Graphics2D> cizen) {
            this.cizen = cizen;
            setToolTipText(ad);
            setPreferredSize(new Dimension(B, B));
            setMaximumSize(new Dimension(B, B));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            addMouseListener(new MouseAdapter() {
                @Override public void mouseEntered(MouseEvent e) { uzerinde = true; repaint(); }
                @Override public void mouseExited(MouseEvent e) { uzerinde = false; repaint(); }
            });
        }
        void secili(boolean s) { secili = s; repaint(); }

        /**
         * Places the tooltip to the right of the icon, at x = 48 + 14 = 62, so it does not cover
         * the icon.
         */
        @Override public Point getToolTipLocation(MouseEvent e) { return new Point(B + 14, 11); }

        @Override protected void paintComponent(Graphics grafik) {
            // Works on a copy so the translate and stroke do not leak into later painting; the
            // copy is disposed at the end.
            var g = (Graphics2D) grafik.create();
            Tema.yumusak(g);
            if (secili) {
                g.setColor(Tema.VURGU1);
                g.fill(new RoundRectangle2D.Float(0, 0, B, B, 16, 16));
            } else if (uzerinde) {
                g.setColor(Tema.saydam(Tema.METIN, 16));
                g.fill(new RoundRectangle2D.Float(0, 0, B, B, 16, 16));
            }
            // Colour priority: selected is white on the accent background, then a custom renk,
            // then full text colour on hover, otherwise text colour at alpha 170.
            Color c = secili ? Color.WHITE
                : renk != null ? renk
                : uzerinde ? Tema.METIN : Tema.saydam(Tema.METIN, 170);
            g.setColor(c);
            g.setStroke(new BasicStroke(2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.translate(12, 12); // 24px kanvas
            cizen.accept(g);
            g.dispose();
        }
    }

    /** Menü adına göre ikon çizeni. */
    static Consumer<Graphics2D> cizen(String ad) {
        return switch (ad) {
            case "Ana Sayfa" -> SolBar::ev;
            case "Mağaza" -> SolBar::canta;
            case "RC" -> SolBar::jeton;
            case "Modlar" -> SolBar::kup;
            case "Ronin AFK" -> SolBar::afk;
            case "Ayarlar" -> SolBar::disli;
            // Unknown names get a drawer that draws nothing, so the icon shows only its hover or
            // selection background.
            default -> g -> { };
        };
    }

    private static void ev(Graphics2D g) {
        var cati = new Path2D.Float();
        cati.moveTo(3, 11.5); cati.lineTo(12, 3.5); cati.lineTo(21, 11.5);
        g.draw(cati);
        var govde = new Path2D.Float();
        govde.moveTo(5.5, 9.5); govde.lineTo(5.5, 19);
        govde.quadTo(5.5, 21, 7.5, 21); govde.lineTo(16.5, 21);
        govde.quadTo(18.5, 21, 18.5, 19); govde.lineTo(18.5, 9.5);
        g.draw(govde);
        var kapi = new Path2D.Float();
        kapi.moveTo(9.5, 21); kapi.lineTo(9.5, 15.5); kapi.quadTo(9.5, 14, 11, 14);
        kapi.lineTo(13, 14); kapi.quadTo(14.5, 14, 14.5, 15.5); kapi.lineTo(14.5, 21);
        g.draw(kapi);
    }

    private static void canta(Graphics2D g) {
        var cantaYolu = new Path2D.Float();
        cantaYolu.moveTo(6.2, 8); cantaYolu.lineTo(17.8, 8);
        cantaYolu.quadTo(19.8, 8, 19.6, 10); cantaYolu.lineTo(18.6, 18.8);
        cantaYolu.quadTo(18.3, 21, 16, 21); cantaYolu.lineTo(8, 21);
        cantaYolu.quadTo(5.7, 21, 5.4, 18.8); cantaYolu.lineTo(4.4, 10);
        cantaYolu.quadTo(4.2, 8, 6.2, 8); cantaYolu.closePath();
        g.draw(cantaYolu);
        var kulp = new Path2D.Float();
        kulp.moveTo(9, 11); kulp.lineTo(9, 6);
        // Arc2D angles count counter-clockwise, so starting at 180° with extent -180° sweeps from
        // the left point (9,6) over the top to (15,6); connect=true joins it to the line that ends
        // at (9,6).
        kulp.append(new Arc2D.Float(9, 3, 6, 6,
            180, -180, Arc2D.OPEN), true);
        kulp.lineTo(15, 11);
        g.draw(kulp);
    }

    private static void jeton(Graphics2D g) {
        g.draw(new Ellipse2D.Float(3, 3, 18, 18));
        g.draw(new Line2D.Float(12, 8, 12, 16));
        g.draw(new Line2D.Float(8, 12, 16, 12));
    }

    private static void kup(Graphics2D g) {
        // Modlar: küp
        var kutu = new Path2D.Float();
        kutu.moveTo(12, 2.5); kutu.lineTo(20.5, 7); kutu.lineTo(20.5, 17);
        kutu.lineTo(12, 21.5); kutu.lineTo(3.5, 17); kutu.lineTo(3.5, 7);
        kutu.closePath();
        g.draw(kutu);
        var ic = new Path2D.Float();
        ic.moveTo(3.5, 7); ic.lineTo(12, 11.5); ic.lineTo(20.5, 7);
        ic.moveTo(12, 11.5); ic.lineTo(12, 21.5);
        g.draw(ic);
    }

    private static void disli(Graphics2D g) {
        int disSayisi = 8;
        var yol = new Path2D.Double();
        // 32 steps of 11.25° starting at the top (-π/2); in each group of 4 steps, steps 0 and 1
        // lie at radius 10 (tooth tip) and steps 2 and 3 at radius 7.6 (gap), which gives 8 teeth
        // of 45° each, joined by straight lines.
        for (int adim = 0; adim < disSayisi * 4; adim++) {
            double aci = (2 * Math.PI * adim / (disSayisi * 4)) - Math.PI / 2;
            double yaricap = (adim % 4 == 0 || adim % 4 == 1) ? 10 : 7.6;
            double x = 12 + Math.cos(aci) * yaricap;
            double y = 12 + Math.sin(aci) * yaricap;
            if (adim == 0) yol.moveTo(x, y); else yol.lineTo(x, y);
        }
        yol.closePath();
        g.draw(yol);
        g.draw(new Ellipse2D.Float(8.5f, 8.5f, 7, 7));
    }

    private static void afk(Graphics2D g) {
        // logo 24'lük kanvastan her yönde 3px taşar; yoksa daire çizilir
        BufferedImage logo = Tema.gorsel("afk-logo.png");
        // An image that is null or only 1 px wide counts as missing; the fallback colour replaces
        // the one Ikon chose, so this icon does not turn white when selected.
        if (logo != null && logo.getWidth() > 1) Tema.ciz(g, logo, -3, -3, 30, 30);
        else {
            g.setColor(new Color(0xE0367F));
            g.draw(new Ellipse2D.Float(3, 3, 18, 18));
        }
    }
}
