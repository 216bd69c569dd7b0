/*
 * Builds small Swing pieces for content pages: a titled card holding wrapped text, a larger
 * placeholder card pinned to the top of its area, and a row with a muted name on the left and a
 * value label on the right. Cards come from Bilesenler.widget and labels from Bilesenler.etiket,
 * coloured with Tema.
 */
package net.prilania.launcher;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/** Bilgi kartı, "yakında" ekranı ve ad/değer satırı üreten yardımcılar. */
final class Sayfalar {
    private Sayfalar() {}

    static Bilesenler.Kart bilgiKarti(String baslik, String metin) {
        var kart = Bilesenler.widget(baslik, null);
        // Wrapping the text in an HTML body at width:100% makes JLabel wrap it to the card width
        // instead of one long line; metin goes in unescaped, so any HTML tags in it are rendered.
        var yazi = Bilesenler.etiket("<html><body style='width:100%'>" + metin + "</body></html>",
            Font.PLAIN, 13, Tema.SOLUK);
        yazi.setVerticalAlignment(SwingConstants.TOP);
        yazi.setBorder(BorderFactory.createEmptyBorder(14, 20, 16, 20));
        kart.add(yazi, BorderLayout.CENTER);
        return kart;
    }

    /** Büyük "yakında" ekranı. */
    static JComponent yakinda(String baslik, String metin) {
        var sahne = new JPanel(new BorderLayout());
        sahne.setOpaque(false);
        var kart = Bilesenler.widget(baslik, Bilesenler.etiket("Hazırlanıyor", Font.BOLD, 12,
            Tema.VURGU_METIN));
        var yazi = Bilesenler.etiket("<html><body style='width:520px'>" + metin + "</body></html>",
            Font.PLAIN, 13.5f, Tema.SOLUK);
        yazi.setVerticalAlignment(SwingConstants.TOP);
        yazi.setBorder(BorderFactory.createEmptyBorder(18, 20, 20, 20));
        kart.add(yazi, BorderLayout.CENTER);
        // In NORTH of a BorderLayout the card keeps its preferred height at the top instead of
        // stretching to fill the whole page.
        sahne.add(kart, BorderLayout.NORTH);
        return sahne;
    }

    /**
     * The value label is added as given, so the caller keeps the reference and can change its text
     * later.
     */
    static JComponent deger(String ad, JLabel deger) {
        var satir = new JPanel(new BorderLayout());
        satir.setOpaque(false);
        satir.setBorder(BorderFactory.createEmptyBorder(8, 0, 8, 0));
        satir.add(Bilesenler.etiket(ad, Font.PLAIN, 13, Tema.SOLUK), BorderLayout.WEST);
        satir.add(deger, BorderLayout.EAST);
        return satir;
    }
}
