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
}
