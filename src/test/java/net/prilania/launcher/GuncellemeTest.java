/*
 * Checks the updater against the Sahteler test site. An update is found with file names built from
 * its version, and the installer downloads with progress ending at 100. A mismatched hash or a
 * path leading outside the download folder is rejected, and version comparison accepts only
 * numeric dotted versions.
 */
package net.prilania.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GuncellemeTest {

    @Test
    void yeniSurumBulunurKurulumDogrulanarakIner(@TempDir Path d) throws Exception {
        Sahteler.site();
        Guncelleme.Bilgi b = Guncelleme.kontrol();
        assertNotNull(b, "jar sürümü " + Uygulama.SURUM);
        assertEquals("Prilania-Kurulum-" + b.surum() + ".exe", b.exe());
        assertEquals("PrilaniaLauncher-" + b.surum() + ".jar", b.jar());

        Depo depo = Sahteler.depo(d);
        List<Integer> ilerleme = new ArrayList<>();
        Path exe = Guncelleme.indir(depo, b, ilerleme::add);
        assertTrue(Files.size(exe) > 0);
        assertEquals(100, ilerleme.get(ilerleme.size() - 1));

        // Same release but with a well-formed hash that cannot match the file, so verification
        // must fail.
        Guncelleme.Bilgi bozuk = new Guncelleme.Bilgi(b.surum(), b.exe(), "00".repeat(32), b.jar());
        var e = assertThrows(IllegalStateException.class, () -> Guncelleme.indir(depo, bozuk, y -> { }));
        assertEquals("İndirilen dosya doğrulanamadı", e.getMessage());
        try (var s = Files.list(exe.getParent())) {
            assertEquals(0, s.count()); // ne eski kurulum ne yarım dosya kalır
        }
        // An installer name containing ../ must be refused before anything is written outside the
        // download folder.
        assertThrows(IllegalStateException.class, () -> Guncelleme.indir(depo,
                new Guncelleme.Bilgi(b.surum(), "../disari.exe", b.exeSha(), null), y -> { }));
    }

    @Test
    void yalnizSayisalSurumlerKarsilastirilir() {
        assertTrue(Guncelleme.yeni("0.1.10", "0.1.9"));
        assertTrue(Guncelleme.yeni("0.1.4.1", "0.1.4"));
        // A trailing .0 does not make a version newer, and a non-numeric part or a null on either
        // side makes the result false.
        assertFalse(Guncelleme.yeni("0.1.4", "0.1.4.0"));
        assertFalse(Guncelleme.yeni("0.1.3", "0.1.4"));
        assertFalse(Guncelleme.yeni("9.9", "gelistirme"));
        assertFalse(Guncelleme.yeni("0.2-beta", "0.1"));
        assertFalse(Guncelleme.yeni(null, "0.1"));
    }
}
