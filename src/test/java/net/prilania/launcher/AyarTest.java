/*
 * Runs Ayar's helpers against a temporary Depo: memory limits with the legacy key and clamping,
 * duration text in both formats, and the environment map, which must come back empty when its
 * stored JSON does not parse.
 */
package net.prilania.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AyarTest {

    @Test
    void bellekEskiAnahtarlaVeSinirla(@TempDir Path d) {
        Depo depo = Sahteler.depo(d);
        assertEquals(4096, Ayar.bellekMax(depo));
        depo.yaz("oyun.bellek", "6");                   // eski ayar GB
        // The legacy key is read as gigabytes and converted to megabytes: 6 × 1024 = 6144.
        assertEquals(6144, Ayar.bellekMax(depo));
        depo.yaz(Ayar.BELLEK_MAX, "2048");              // yenisi varsa eskisi okunmaz
        assertEquals(2048, Ayar.bellekMax(depo));
        depo.yaz(Ayar.BELLEK_MIN, "3072");              // en az, en çoku aşamaz
        assertEquals(2048, Ayar.bellekMin(depo));
    }

    @Test
    void sureIkiBicimde() {
        // 5400 seconds is 90 minutes, shown as 1 sa 30 dk, or as 1,5 saat with a comma decimal in
        // the hours format; 20 seconds still shows 1 dk, while only zero shows 0 dk.
        assertEquals("1 sa 30 dk", Ayar.sure(5400, false));
        assertEquals("1 dk", Ayar.sure(20, false));
        assertEquals("0 dk", Ayar.sure(0, false));
        assertEquals("1,5 saat", Ayar.sure(5400, true));
    }

    @Test
    void ortamBozukJsondaBos(@TempDir Path d) {
        Depo depo = Sahteler.depo(d);
        Ayar.ortamYaz(depo, Map.of("A", "1"));
        assertEquals(Map.of("A", "1"), Ayar.ortam(depo));
        depo.yaz(Ayar.ORTAM, "[1,2");
        assertEquals(Map.of(), Ayar.ortam(depo));
    }
}
