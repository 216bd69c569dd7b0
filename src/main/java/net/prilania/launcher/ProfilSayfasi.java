/*
 * Builds the Swing profile tab: a player card with an avatar, name and UUID, a balance card with a
 * top-up button, and two fixed informational cards. The constructor lays everything out and fills
 * the name at once, while the avatar image arrives later through a Kaplama callback. profil is
 * called separately with site data to refresh the name, UUID and balance, or to show a fallback
 * when the site could not be reached.
 */
package net.prilania.launcher;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FlowLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

/** Profil sekmesi: oyuncu kartı, RC bakiyesi ve mod istatistikleri. */
final class ProfilSayfasi extends JPanel {

    private final Bilesenler.Avatar kafa = new Bilesenler.Avatar(72);
    private final JLabel nick = Bilesenler.poppins("", 800, 24);
    /**
     * The label starts as a single space rather than empty text, which keeps its row height in the
     * layout before data arrives; profil does the same when the UUID is null.
     */
    private final JLabel uuid = Bilesenler.etiket(" ", Font.PLAIN, 12, Tema.SOLUK2);
    private final JLabel rc = Bilesenler.poppins("…", 800, 30);

    ProfilSayfasi(Depo depo, String n, AnaPencere pencere) {
        super(new BorderLayout(0, 18));
        setOpaque(false);

        // The two top cards share one row in a 1×2 grid, so they always get equal widths with an
        // 18-pixel gap.
        JPanel ust = new JPanel(new GridLayout(1, 2, 18, 0));
        ust.setOpaque(false);

        // Oyuncu kimliği
        Bilesenler.Kart oyuncu = new Bilesenler.Kart(new BorderLayout(18, 0), null, 22, true);
        oyuncu.setBorder(BorderFactory.createEmptyBorder(22, 22, 22, 22));
        oyuncu.add(kafa, BorderLayout.WEST);
        JPanel ad = new JPanel();
        ad.setOpaque(false);
        ad.setLayout(new BoxLayout(ad, BoxLayout.Y_AXIS));
        ad.add(Box.createVerticalGlue());
        ad.add(Bilesenler.sol(nick));
        ad.add(Box.createVerticalStrut(2));
        ad.add(Bilesenler.sol(uuid));
        ad.add(Box.createVerticalGlue());
        oyuncu.add(ad, BorderLayout.CENTER);
        ust.add(oyuncu);

        // Kredi
        Bilesenler.Kart bakiye = new Bilesenler.Kart(new BorderLayout(), null, 22, true);
        bakiye.setBorder(BorderFactory.createEmptyBorder(20, 22, 20, 22));
        JPanel b = new JPanel();
        b.setOpaque(false);
        b.setLayout(new BoxLayout(b, BoxLayout.Y_AXIS));
        b.add(Bilesenler.sol(Bilesenler.etiket("RC bakiyesi", Font.PLAIN, 13, Tema.SOLUK)));
        b.add(Box.createVerticalStrut(2));
        b.add(Bilesenler.sol(rc));
        bakiye.add(b, BorderLayout.CENTER);
        JPanel tus = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        tus.setOpaque(false);
        Bilesenler.AnaButon yukle = new Bilesenler.AnaButon("RC yükle");
        yukle.addActionListener(e -> pencere.siteAc("/kredi-yukle", true));
        tus.add(yukle);
        JPanel tusSar = new JPanel(new BorderLayout());
        tusSar.setOpaque(false);
        tusSar.add(tus, BorderLayout.CENTER);
        bakiye.add(tusSar, BorderLayout.EAST);
        ust.add(bakiye);

        // In the NORTH slot BorderLayout stretches the panel to full width and uses only the
        // preferred height, so the 100 width has no effect and the row stays 120 pixels tall.
        ust.setPreferredSize(new Dimension(100, 120));
        add(ust, BorderLayout.NORTH);

        // İki mod için istatistik kartları
        JPanel ist = new JPanel(new GridLayout(1, 2, 18, 0));
        ist.setOpaque(false);
        ist.add(Sayfalar.bilgiKarti("Ronin SMP",
                "Seviye, para, oynama süresi ve öldürme/ölüm burada görünecek."));
        ist.add(Sayfalar.bilgiKarti("Skyblock",
                "Ada seviyesi, sezon puanı ve sıran burada görünecek."));
        ist.setPreferredSize(new Dimension(100, 180));
        // Wrapping the stat row in the NORTH slot of another panel keeps its 180-pixel height
        // instead of letting CENTER stretch it to fill the tab.
        JPanel istSar = new JPanel(new BorderLayout());
        istSar.setOpaque(false);
        istSar.add(ist, BorderLayout.NORTH);
        add(istSar, BorderLayout.CENTER);

        nick.setText(n);
        kafa.ayarla(n, null);
        // The callback reads the label's current text instead of n, so if profil has changed the
        // name before the image loads, the newer name is kept.
        Kaplama.kafa(depo, n, im -> kafa.ayarla(nick.getText(), im));
    }

    void profil(SiteApi.Profil p) {
        // When the profile is null, the name and avatar keep their earlier values, and only the
        // balance and UUID line show the unreachable state.
        if (p == null) { rc.setText("?"); uuid.setText("Siteye ulaşılamadı, bilgiler güncel değil."); return; }
        nick.setText(p.nick());
        uuid.setText(p.uuid() == null ? " " : p.uuid());
        rc.setText(Bilesenler.rc(p.rc()) + " RC");
    }

}
