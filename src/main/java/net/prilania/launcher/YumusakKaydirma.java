package net.prilania.launcher;

import java.awt.Point;

import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.Timer;

/**
 * Yumuşak tekerlek kaydırma. Tekerlek adımı konumu anında değiştirmek yerine bir
 * hedef belirler; gerçek konum her karede farkın %22'si kadar hedefe yaklaşır.
 */
final class YumusakKaydirma {

    private static final int ADIM = 110; // tekerlek çentiği başına px

    private YumusakKaydirma() {
    }

    /** Kaydırma paneline yumuşak tekerlek kaydırması kazandırır. */
    static void kur(JScrollPane sp) {
        sp.setWheelScrollingEnabled(false); // standart ani çentik kaydırmayı kapat
        // These are arrays so the lambdas can update them.
        final double[] hedef = {0};
        final JViewport vp = sp.getViewport();
        Timer t = new Timer(15, null);
        t.addActionListener(e -> {
            // The limit is recomputed every frame because the content height may change while
            // scrolling.
            int enCok = Math.max(0, vp.getView().getHeight() - vp.getHeight());
            hedef[0] = Math.max(0, Math.min(enCok, hedef[0]));
            Point p = vp.getViewPosition();
            double fark = hedef[0] - p.y;
            // Within 0.6 px the view snaps to the target and the timer stops.
            if (Math.abs(fark) < 0.6) {
                vp.setViewPosition(new Point(p.x, (int) Math.round(hedef[0])));
                t.stop();
                return;
            }
            // For example, at position 0 with target 110, the next frame is 24 (110 × 0.22 =
            // 24.2).
            int yeni = (int) Math.round(p.y + fark * 0.22);
            if (yeni == p.y) { // yuvarlama yüzünden yerinde takılmayı önle
                yeni += fark > 0 ? 1 : -1;
            }
            vp.setViewPosition(new Point(p.x, yeni));
        });
        sp.addMouseWheelListener(e -> {
            if (!t.isRunning()) {
                // When idle, the target resyncs to the actual position, which may have moved by
                // other means.
                hedef[0] = vp.getViewPosition().y;
            }
            // Precise rotation keeps fractional wheel steps, such as from touchpads.
            hedef[0] += e.getPreciseWheelRotation() * ADIM;
            int enCok = Math.max(0, vp.getView().getHeight() - vp.getHeight());
            hedef[0] = Math.max(0, Math.min(enCok, hedef[0]));
            if (!t.isRunning()) {
                t.start();
            }
        });
    }
}
