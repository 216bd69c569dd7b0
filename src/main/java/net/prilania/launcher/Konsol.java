/*
 * Keeps one console JFrame in static fields, built on first use by kur when basla starts a session
 * and reused after that. basla, goster, gizle and ekle queue their work with invokeLater, so the
 * window state is only touched on the event thread. ekle appends colored lines and drops the
 * oldest once more than AZAMI are held. ekle and goster do nothing until basla has built the
 * window.
 */
package net.prilania.launcher;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.nio.file.Path;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/** Oyun çıktısı konsolu: tek pencere, oturumlar arasında yeniden kullanılır. */
final class Konsol {

    /**
     * Upper bound on lines kept in the document; ekle removes older ones past it.
     */
    private static final int AZAMI = 5_000;

    private static JFrame pencere;
    private static JTextPane metin;
    private static Path klasor;
    /**
     * Lines appended since the last basla; ekle brings it back to AZAMI after trimming.
     */
    private static int satir;

    private Konsol() {}

    /** Pencereyi bir kez kurar; sonraki çağrılarda yalnız yazı tipini günceller. */
    private static void kur(Depo depo) {
        // On reuse only the font is refreshed, so a changed konsol.font or konsol.boyut setting
        // applies from the next session.
        if (pencere != null) {
            metin.setFont(font(depo));
            return;
        }
        pencere = new JFrame("Prilania konsolu");
        pencere.setIconImages(Tema.simgeler());
        metin = new JTextPane();
        metin.setEditable(false);
        metin.setFont(font(depo));
        metin.setBackground(new Color(0x111111));
        metin.setForeground(new Color(0xD8D8D8));
        metin.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));
        JScrollPane sp = new JScrollPane(metin);
        sp.setBorder(null);
        JPanel alt = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 8));
        Bilesenler.IkinciButon kopyala = new Bilesenler.IkinciButon("Kopyala");
        // Copies the whole console text, including lines kept from earlier in the session.
        kopyala.addActionListener(e -> Toolkit.getDefaultToolkit().getSystemClipboard()
                .setContents(new StringSelection(metin.getText()), null));
        Bilesenler.IkinciButon ac = new Bilesenler.IkinciButon("Kayıt klasörü");
        ac.addActionListener(e -> {
            try {
                // klasor is set by basla; before the first session, or if opening fails, the click
                // does nothing.
                if (klasor != null) Desktop.getDesktop().open(klasor.resolve("logs").toFile());
            } catch (Exception ignored) {}
        });
        Bilesenler.IkinciButon kapat = new Bilesenler.IkinciButon("Kapat");
        // Hides rather than disposes, so goster can show the same contents again.
        kapat.addActionListener(e -> pencere.setVisible(false));
        alt.add(kopyala);
        alt.add(ac);
        alt.add(kapat);
        pencere.add(sp, BorderLayout.CENTER);
        pencere.add(alt, BorderLayout.SOUTH);
        pencere.setSize(900, 520);
        pencere.setLocationByPlatform(true);
    }

    static Font font(Depo depo) {
        // Monospaced and size 12 are the defaults when Depo holds no setting.
        return new Font(depo.al("konsol.font", "Monospaced"), Font.PLAIN, depo.sayi("konsol.boyut", 12));
    }

    /** Yeni oyun oturumu: metni temizler ve başlığı ayarlar. */
    static void basla(Depo depo, Path oyunKlasoru, String baslik) {
        SwingUtilities.invokeLater(() -> {
            kur(depo);
            // kur has to run first so metin and pencere exist before they are reset.
            klasor = oyunKlasoru;
            satir = 0;
            metin.setText("");
            pencere.setTitle("Prilania konsolu · " + baslik);
        });
    }

    static void goster() {
        SwingUtilities.invokeLater(() -> {
            if (pencere != null) {
                pencere.setVisible(true);
                pencere.toFront();
            }
        });
    }

    static void gizle() {
        SwingUtilities.invokeLater(() -> {
            if (pencere != null) pencere.setVisible(false);
        });
    }

    static void ekle(String s) {
        SwingUtilities.invokeLater(() -> {
            // Lines sent before the first basla are dropped, not buffered.
            if (metin == null) return; // konsol hiç kurulmadı
            StyledDocument d = metin.getStyledDocument();
            SimpleAttributeSet a = new SimpleAttributeSet();
            StyleConstants.setForeground(a, renk(s));
            try {
                d.insertString(d.getLength(), s + "\n", a);
                // satır sınırı aşılınca en eski satır atılır
                if (++satir > AZAMI) {
                    // At satir 5001 this is getElement(0), the first line; its end offset includes
                    // its newline, so exactly one line is removed and satir goes back to 5000.
                    int son = d.getDefaultRootElement().getElement(satir - AZAMI - 1).getEndOffset();
                    d.remove(0, son);
                    satir = AZAMI;
                }
            } catch (BadLocationException ignored) {}
            // Keeps the view scrolled to the newest line.
            metin.setCaretPosition(d.getLength());
        });
    }

    private static Color renk(String s) {
        // Checks run in order, so stack-trace lines (Exception, tab-at, Caused by) share the error
        // red, and a line containing both /ERROR] and /WARN] is red.
        if (s.contains("/ERROR]") || s.contains("/FATAL]") || s.startsWith("Exception")
                || s.startsWith("\tat ") || s.startsWith("Caused by"))
            return new Color(0xFF6B6B);
        if (s.contains("/WARN]")) return new Color(0xE3B341);
        if (s.contains("/DEBUG]")) return new Color(0x8A8A8A);
        return new Color(0xD8D8D8);
    }
}
