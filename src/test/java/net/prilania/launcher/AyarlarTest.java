/*
 * Builds the real main window on the Swing event thread against the Sahteler test site and checks
 * four things. The chosen version is written to disk and drives the play-time tooltip. The
 * settings page is at least as tall as its category list, and each theme card paints its own
 * theme's colours. The console preview follows the font spinner, and proxy settings reach JVM
 * system properties. The pencere and bul helpers are shared by the tests.
 */
package net.prilania.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Sürüm seçimi, oyun süresi gösterimi, ayarlar sayfası ve proxy ayarı. */
class AyarlarTest {

    /**
     * Tema.kur is called with the same store before the window is built. Construction runs inside
     * invokeAndWait because Swing components belong on the event thread; the one-element array
     * carries the window out of the lambda.
     */
    private static AnaPencere pencere(Depo depo) throws Exception {
        Tema.kur(depo);
        AnaPencere[] ap = new AnaPencere[1];
        // The logout and theme-change callbacks are left empty because these tests do not exercise
        // them.
        SwingUtilities.invokeAndWait(() -> ap[0] = new AnaPencere(depo, "Deneme", new AnaPencere.Olaylar() {
            public void cikis() { }
            public void temaDegisti(String s) { }
        }));
        return ap[0];
    }

    @Test
    void surumSecimiVeOyunSuresiIpucu() throws Exception {
        Sahteler.site();
        Depo depo = Sahteler.depo(Sahteler.kalici("surum"));
        AnaPencere ap = pencere(depo);
        // Index 2 of the version list is expected to be 1.21.4, and a freshly opened Depo must see
        // that index.
        SwingUtilities.invokeAndWait(() -> ap.surumSec(2));
        OynaCubugu c = ap.oynaCubugu;
        JComponent kutu = c.kutuBileseni();
        assertEquals("1.21.4", c.secili().ad());
        assertEquals(2, Depo.ac().sayi("oyun.surum", 0));              // kalıcı
        assertNull(kutu.getToolTipText());                          // henüz oynanmadı

        // Play time is stored per version in seconds, under keys suffixed with the version name.
        // sagGuncelle must be called again after each store change: 5400 s shows as 1 sa 30 dk,
        // and the total of 9000 s in hours form as 2,5 saat.
        depo.yaz("sure.son.1.21.4", "5400");
        depo.yaz("sure.toplam.1.21.4", "9000");
        c.sagGuncelle();
        assertEquals("Son oturum: 1 sa 30 dk", kutu.getToolTipText());
        depo.yaz(Ayar.SURE_TOPLAM, "true");
        depo.yaz(Ayar.SURE_SAAT, "true");
        c.sagGuncelle();
        assertEquals("Toplam oyun süresi: 2,5 saat", kutu.getToolTipText());
        // With display off, the tooltip is cleared to null rather than left showing the last
        // value.
        depo.yaz(Ayar.SURE_GOSTER, "false");
        c.sagGuncelle();
        assertNull(kutu.getToolTipText());
    }

    @Test
    void kisaAyarSayfasiKategoriListesiniKesmez() throws Exception {
        Sahteler.site();
        AnaPencere ap = pencere(Sahteler.depo(Sahteler.kalici("ayarlar")));
        SwingUtilities.invokeAndWait(() -> ap.ayarlar.ac(AyarlarSayfasi.PROXY));
        // The page's first child holds the category list as its own first child; the page must be
        // at least that tall, so a short page such as proxy does not cut the list off.
        JComponent liste = (JComponent) ((JComponent) ap.ayarlar.getComponent(0)).getComponent(0);
        assertTrue(ap.ayarlar.getPreferredSize().height >= liste.getPreferredSize().height);
    }

    /**
     * Walks the tree depth first and collects every descendant whose simple class name matches, so
     * tests can find component types such as TemaKarti without referring to the class itself.
     */
    private static List<Component> bul(Container c, String sinif, List<Component> l) {
        for (Component k : c.getComponents()) {
            if (k.getClass().getSimpleName().equals(sinif)) l.add(k);
            if (k instanceof Container alt) bul(alt, sinif, l);
        }
        return l;
    }

    @Test
    void temaKartiUyguladigiRenkleriGosterir() throws Exception {
        Sahteler.site();
        Depo depo = Sahteler.depo(Sahteler.kalici("tema"));
        AnaPencere ap = pencere(depo);
        SwingUtilities.invokeAndWait(() -> ap.ayarlar.ac(AyarlarSayfasi.GORUNUM));
        // One card is expected per preset in Tema.HAZIR, in the same order, so card i is checked
        // against preset i.
        List<Component> kartlar = bul(ap.ayarlar, "TemaKarti", new ArrayList<>());
        List<String> adlar = new ArrayList<>(Tema.HAZIR.keySet());
        assertEquals(adlar.size(), kartlar.size());
        for (int i = 0; i < kartlar.size(); i++) {
            JComponent kart = (JComponent) kartlar.get(i);
            // Each card is painted off screen at a fixed 132×78 size, and the three probe points
            // fall on its accent bar, border bar and background.
            kart.setSize(132, 78);
            BufferedImage im = new BufferedImage(132, 78, BufferedImage.TYPE_INT_RGB);
            kart.paint(im.createGraphics());
            // The preset is applied only after painting so that the Tema colour fields hold that
            // theme's values for the comparison; the card must therefore show its own theme, not
            // the active one.
            depo.yaz("tema.ad", adlar.get(i));
            Tema.kur(depo);
            assertEquals(Tema.VURGU2.getRGB(), im.getRGB(30, 18), adlar.get(i));   // vurgu çubuğu
            assertEquals(Tema.KENAR.getRGB(), im.getRGB(66, 31), adlar.get(i));    // kenar çubuğu
            assertEquals(Tema.PANEL.getRGB(), im.getRGB(66, 45), adlar.get(i));    // kart zemini
        }
    }

    @Test
    void konsolOnizlemesiSecilenBoyutta() throws Exception {
        Sahteler.site();
        AnaPencere ap = pencere(Sahteler.depo(Sahteler.kalici("konsol")));
        SwingUtilities.invokeAndWait(() -> ap.ayarlar.ac(AyarlarSayfasi.GORUNUM));
        JSpinner boyut = (JSpinner) bul(ap.ayarlar, "JSpinner", new ArrayList<>()).get(0);
        // The preview label is found by its timestamp prefix.
        JLabel ornek = (JLabel) bul(ap.ayarlar, "JLabel", new ArrayList<>()).stream()
                .filter(l -> ((JLabel) l).getText().startsWith("[12:00:00]")).findFirst().orElseThrow();
        SwingUtilities.invokeAndWait(() -> boyut.setValue(18));
        // An empty task queued after the change lets any events the spinner change posted be
        // handled before the font is read.
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals(18, ornek.getFont().getSize());
    }

    @Test
    void proxyAyariSistemOzelliklerine(@TempDir Path d) {
        // These properties are JVM-wide, so they are saved first and restored in finally; a
        // property that was absent is cleared rather than set to null.
        String[] anahtarlar = {"http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort",
                "java.net.useSystemProxies"};
        Map<String, String> eski = new HashMap<>();
        for (String a : anahtarlar) eski.put(a, System.getProperty(a));
        try {
            Depo depo = Sahteler.depo(d);
            depo.yaz(Ayar.PROXY_TUR, "http");
            // The address is stored with surrounding spaces and is expected back trimmed, but with
            // the non-numeric port nothing is applied at all.
            depo.yaz(Ayar.PROXY_ADRES, " vekil.example ");
            depo.yaz(Ayar.PROXY_PORT, "80a");                      // geçersiz port: uygulanmaz
            Ayar.proxyUygula(depo);
            assertNull(System.getProperty("https.proxyHost"));
            depo.yaz(Ayar.PROXY_PORT, "3128");
            Ayar.proxyUygula(depo);
            assertEquals("vekil.example", System.getProperty("https.proxyHost"));
            // The http proxy type is expected to fill both the http and https host and port
            // properties.
            assertEquals("3128", System.getProperty("http.proxyPort"));
            depo.yaz(Ayar.PROXY_TUR, "yok");
            Ayar.proxyUygula(depo);
            // Proxy type yok is expected to switch off use of the system proxy settings.
            assertEquals("false", System.getProperty("java.net.useSystemProxies"));
        } finally {
            for (String a : anahtarlar) {
                if (eski.get(a) == null) System.clearProperty(a);
                else System.setProperty(a, eski.get(a));
            }
        }
    }
}
