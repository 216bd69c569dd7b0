package net.prilania.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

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
        assertEquals(new java.awt.Color(0xE5383B), Tema.VURGU2);   // prilania.json'daki
    }
}
