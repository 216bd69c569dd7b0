/*
 * Shows an undecorated, rounded splash window with a cached background, a spinner or progress bar,
 * a status line and an optional one-shot "Not now" link. The constructor builds the frame, a
 * drag-to-move listener and a 16 ms Swing timer that turns the spinner. goster shows the window
 * and starts the timer; kapat stops the timer and disposes the window. durum and atla hand their
 * values to the panel through invokeLater, so paintComponent reads them on the event thread. The
 * slow background is drawn once into an image and redrawn only when its key changes.
 */
package net.prilania.launcher;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Arc2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Açılış ekranı: koyu arka zemin, ortada logo ve yazı, küçük bir yükleme çemberi,
 * alt durum satırı.
 *
 * <p>Durum değiştikçe {@link #durum(String, int)} çağrılır (EDT dışından da güvenli).</p>
 */
final class Acilis {

    /** Pencere ebadı. */
    static final int W = 560, H = 340;

    private final JFrame pencere;
    final Panel panel = new Panel();
    /**
     * Its action runs on the event thread, so it can change the panel's angle without extra
     * locking.
     */
    private final javax.swing.Timer donus;

    Acilis() {
        pencere = new JFrame("Prilania");
        pencere.setUndecorated(true);
        pencere.setIconImages(Tema.simgeler());
        // The frame must already be undecorated here, or a translucent background throws. If
        // per-pixel translucency is unsupported, the fallback clips the window to the same 24 px
        // rounded shape instead.
        try {
            pencere.setBackground(new Color(0, 0, 0, 0));
        } catch (Exception ignore) {
            pencere.setShape(new RoundRectangle2D.Float(0, 0, W, H, 24, 24));
        }
        pencere.setContentPane(panel);
        pencere.setSize(W, H);
        // A null argument centers the window on the screen.
        pencere.setLocationRelativeTo(null);

        // Başlıksız pencereyi sürükleyerek taşı.
        MouseAdapter tasi = new MouseAdapter() {
            // Press point in panel coordinates; it stays valid while dragging because the panel
            // moves with the window.
            private java.awt.Point bas;
            @Override public void mousePressed(MouseEvent e) { bas = e.getPoint(); }
            @Override public void mouseDragged(MouseEvent e) {
                // Ignores a drag that arrives without a recorded press.
                if (bas == null) return;
                java.awt.Point p = pencere.getLocation();
                // Example: press at (100,50) and drag to (130,45) moves the window by (+30,-5).
                pencere.setLocation(p.x + e.getX() - bas.x, p.y + e.getY() - bas.y);
            }
        };
        // Presses arrive as mouse events and drags as motion events, so the adapter is registered
        // for both.
        panel.addMouseListener(tasi);
        panel.addMouseMotionListener(tasi);

        // Yükleme çemberini döndür.
        donus = new javax.swing.Timer(16, e -> {
            // Adds 6 degrees every 16 ms, so one full turn takes 60 ticks (about 0.96 s). The
            // modulo keeps the angle between 0 and 354.
            panel.aci = (panel.aci + 6) % 360;
            panel.repaint();
        });
    }

    void goster() {
        pencere.setVisible(true);
        donus.start();
    }

    void kapat() {
        // The timer is stopped first so it schedules no more repaints on a disposed window.
        donus.stop();
        pencere.dispose();
    }

    /** Alt durum satırını günceller (herhangi bir iş parçacığından). {@code ilerleme} 0..100,
     * negatifse belirsiz yükleme (dönen çember). */
    void durum(String metin, int ilerleme) {
        SwingUtilities.invokeLater(() -> {
            panel.metin = metin;
            panel.ilerleme = ilerleme;
            panel.repaint();
        });
    }

    /** "Şimdi değil" yazısını gösterir; tıklanınca {@code r} bir kez çalışır (herhangi bir iş parçacığından). */
    void atla(Runnable r) {
        SwingUtilities.invokeLater(() -> {
            panel.atla = r;
            panel.repaint();
        });
    }

    // -------------------------------------------------------------------------------------------

    static final class Panel extends JComponent {
        String metin = "Başlatılıyor";
        /**
         * -1 means progress is unknown, so the spinner is drawn until durum sends a value of 0 or
         * more.
         */
        int ilerleme = -1;
        int aci;
        /** "Şimdi değil" tıklanınca çalışacak iş; null ise yazı gösterilmez. */
        Runnable atla;
        /** "Şimdi değil" yazısının alanı; tıklanabilirlik kontrolü için. */
        private Rectangle atlaAlan;

        /** Zemin tampon görüntüsü; her karede yeniden çizilmesin diye yalnız boyut, ölçek,
         * sahne ya da tema değişince yenilenir. */
        private java.awt.image.BufferedImage zemin;
        /**
         * Encodes size, scale, scene identity and background color; any change rebuilds the
         * buffer.
         */
        private String zeminAnahtar;

        Panel() {
            setOpaque(false);
            setPreferredSize(new Dimension(W, H));

            MouseAdapter etken = new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    // Uses the rectangle from the last paint; it is null until the link has been
                    // drawn once.
                    if (atla != null && atlaAlan != null && atlaAlan.contains(e.getPoint())) {
                        Runnable r = atla;
                        // Cleared before running, so a second click or a re-entrant call cannot
                        // run the same task again.
                        atla = null; // tek seferlik
                        r.run();
                    }
                }

                @Override
                public void mouseMoved(MouseEvent e) {
                    boolean ustunde = atla != null && atlaAlan != null && atlaAlan.contains(e.getPoint());
                    setCursor(Cursor.getPredefinedCursor(
                            ustunde ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
                }
            };
            addMouseListener(etken);
            addMouseMotionListener(etken);
        }

        @Override
        protected void paintComponent(Graphics gr) {
            // Works on a copy so stroke, clip and font changes do not leak to the caller; it is
            // disposed at the end.
            Graphics2D g = (Graphics2D) gr.create();
            int w = getWidth(), h = getHeight();

            // Görünüm (HiDPI ölçeği dahil) veya zemin (sahne, tema) değiştiyse tamponu yenile.
            double sx = g.getTransform().getScaleX();
            String anahtar = w + "x" + h + "@" + sx + "|" + System.identityHashCode(Tema.sahne()) + "|" + Tema.ARKA.getRGB();
            if (zemin == null || !anahtar.equals(zeminAnahtar)) {
                // The buffer is sized in device pixels, for example 560x340 at scale 1.5 gives
                // 840x510. It is drawn back at logical size, so it stays sharp on HiDPI screens.
                java.awt.image.BufferedImage tampon = new java.awt.image.BufferedImage(
                        (int) Math.ceil(w * sx), (int) Math.ceil(h * sx), java.awt.image.BufferedImage.TYPE_INT_ARGB);
                Graphics2D tamponG = tampon.createGraphics();
                tamponG.scale(sx, sx);
                zeminCiz(tamponG, w, h);
                tamponG.dispose();
                zemin = tampon;
                zeminAnahtar = anahtar;
            }
            g.drawImage(zemin, 0, 0, w, h, null);
            Tema.yumusak(g);

            // Yükleme göstergesi: ilerleme biliniyorsa çubuk, bilinmiyorsa dönen çember.
            int cy = h - 78; // çember ya da çubuğun ortası
            if (ilerleme < 0) {
                g.setStroke(new BasicStroke(3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g.setColor(Tema.saydam(Color.WHITE, 40));
                g.draw(new Arc2D.Float(w / 2f - 12, cy - 12, 24, 24, 0, 360, Arc2D.OPEN));
                g.setColor(Tema.VURGU2);
                // Java arcs run counterclockwise, so a start of -aci makes the 100-degree arc turn
                // clockwise as the angle grows.
                g.draw(new Arc2D.Float(w / 2f - 12, cy - 12, 24, 24, -aci, 100, Arc2D.OPEN));
            } else {
                int bw = 260, bx = (w - bw) / 2;
                g.setColor(Tema.saydam(Color.WHITE, 40));
                g.fill(new RoundRectangle2D.Float(bx, cy - 3, bw, 6, 6, 6));
                g.setColor(Tema.VURGU2);
                // Example: ilerleme 50 fills 130 of the 260 px track. The minimum of 6 keeps a
                // round dot visible at 0.
                g.fill(new RoundRectangle2D.Float(bx, cy - 3, Math.max(6, bw * ilerleme / 100f), 6, 6, 6));
            }

            // Durum satırı.
            g.setFont(Tema.font(Font.PLAIN, 13));
            FontMetrics fm = g.getFontMetrics();
            g.setColor(Tema.saydam(Color.WHITE, 200));
            String t = metin == null ? "" : metin;
            // Centers the text horizontally; it sits 34 px below the indicator.
            g.drawString(t, (w - fm.stringWidth(t)) / 2f, cy + 34);

            // Sürüm, sol alt.
            g.setFont(Tema.font(Font.PLAIN, 11.5f));
            fm = g.getFontMetrics();
            g.setColor(Tema.saydam(Color.WHITE, 110));
            g.drawString("Sürüm " + Uygulama.SURUM, 20, h - 18);

            // "Şimdi değil": atlanacak bir iş varsa sağ altta gösterilir.
            if (atla != null) {
                String yazi = "Şimdi değil";
                g.setFont(Tema.baslikFont(600, 12));
                fm = g.getFontMetrics();
                int ax = w - 20 - fm.stringWidth(yazi);
                g.setColor(Tema.saydam(Color.WHITE, 190));
                g.drawString(yazi, ax, h - 18);
                // The hit area pads the text by 6 px on each side and 4 px above and below,
                // measured up from the baseline by the ascent.
                atlaAlan = new Rectangle(ax - 6, h - 18 - fm.getAscent() - 4,
                        fm.stringWidth(yazi) + 12, fm.getHeight() + 8);
            } else {
                // Clearing the area keeps a hidden link from reacting to clicks or hover.
                atlaAlan = null;
            }
            g.dispose();
        }

        /** Sahne + gradyan + kenarlık + logo + başlık çizimi — yavaş olduğundan yalnız
         * zemin tamponu kurulurken çalışır. */
        private static void zeminCiz(Graphics2D g, int w, int h) {
            Tema.yumusak(g);

            // Yuvarlak köşeli arka plan; sahne ve gradyan bu şekle kırpılır.
            Shape kirpma = new RoundRectangle2D.Float(0, 0, w, h, 24, 24);
            g.setColor(Tema.ARKA);
            g.fill(kirpma);
            // Clipping keeps the scene image and gradient inside the rounded corners.
            g.setClip(kirpma);

            // Arka plan: sahne görseli, üstünde karartan bir gradyan.
            java.awt.image.BufferedImage sahne = Tema.sahne();
            if (sahne != null) {
                // Uses the larger factor so the image covers both sides. For example, a 1920x1080
                // scene becomes about 605x340, centered horizontally and aligned to the top.
                double olcek = Math.max(w / (double) sahne.getWidth(), h / (double) sahne.getHeight());
                int iw = (int) Math.ceil(sahne.getWidth() * olcek);
                int ih = (int) Math.ceil(sahne.getHeight() * olcek);
                Tema.ciz(g, sahne, (w - iw) / 2, 0, iw, ih);
            }
            g.setPaint(new GradientPaint(0, 0, Tema.saydam(Tema.ARKA, 150),
                    0, h, Tema.saydam(Tema.ARKA, 240)));
            g.fillRect(0, 0, w, h);
            // The clip is removed so the outline on the edge is not cut off.
            g.setClip(null);
            g.setColor(Tema.KENAR); // dış hat
            g.setStroke(new BasicStroke(1f));
            // The half-pixel offset puts the 1 px stroke on whole pixels so it stays crisp.
            g.draw(new RoundRectangle2D.Float(0.5f, 0.5f, w - 1, h - 1, 24, 24));

            // Logo, üstte ortada.
            int logoBoyut = 112;
            Tema.ciz(g, Tema.gorsel("logo.png"), (w - logoBoyut) / 2, 40, logoBoyut, logoBoyut);

            // Başlık.
            g.setFont(Tema.baslikFont(800, 28));
            FontMetrics fm = g.getFontMetrics();
            String baslik = "PRILANIA";
            g.setColor(Tema.saydam(Color.BLACK, 120));
            // A dark copy drawn 1 px right and 2 px down acts as a shadow. The baseline is 40 +
            // 112 + 40 = 192.
            g.drawString(baslik, (w - fm.stringWidth(baslik)) / 2f + 1, 40 + logoBoyut + 40 + 2);
            g.setColor(Color.WHITE);
            g.drawString(baslik, (w - fm.stringWidth(baslik)) / 2f, 40 + logoBoyut + 40);
        }
    }
}
