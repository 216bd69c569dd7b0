/*
 * JUnit tests that install each built-in theme, the accent-colour override and the AFK icon
 * fallback through Tema.kur on a fresh Depo, then check the static fields Tema sets.
 */
package net.prilania.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.awt.image.BufferedImage;
import java.nio.file.Path;

import javax.swing.UIManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TemaTest {

    @Test
    void herHazirTemaYuklenir(@TempDir Path d) {
        Depo depo = Sahteler.depo(d);
        for (String ad : Tema.HAZIR.keySet()) {
            depo.yaz("tema.ad", ad);
            Tema.kur(depo);
            assertEquals(ad, Tema.ad);
            assertEquals(ad.equals("acik"), Tema.acik, ad);
            // Only the theme named acik may use a look-and-feel whose class name lacks "Dark".
            assertEquals(ad.equals("acik"), !UIManager.getLookAndFeel().getClass().getSimpleName().contains("Dark"), ad);
            assertNotEquals(Tema.ARKA, Tema.METIN, ad);
        }
    }

    @Test
    void vurguRengiGecerliyseTemaninkiniEzer(@TempDir Path d) {
        Depo depo = Sahteler.depo(d);
        depo.yaz("tema.vurgu", "#3B82F6");
        Tema.kur(depo);
        assertEquals(new java.awt.Color(0x3B82F6), Tema.VURGU2);
        depo.yaz("tema.vurgu", "mavi");
        Tema.kur(depo);
        // A value that is not a colour leaves the theme's own accent in place instead of failing.
        assertEquals(new java.awt.Color(0xE77000), Tema.VURGU2);   // prilania.json'daki
    }

    @Test
    void afkLogosuYoksaDaireCizilir(@TempDir Path d) {
        Tema.kur(Sahteler.depo(d));
        SolBar.Ikon ikon = new SolBar.Ikon("Ronin AFK", SolBar.cizen("Ronin AFK"));
        ikon.setSize(48, 48);
        BufferedImage im = new BufferedImage(48, 48, BufferedImage.TYPE_INT_ARGB);
        ikon.paint(im.createGraphics());
        // The image starts fully transparent, and >>> 24 keeps the alpha byte, so a non-zero value
        // means the painter drew at this point.
        assertNotEquals(0, im.getRGB(24, 15) >>> 24);                        // dairenin üst kenarı
    }
}
