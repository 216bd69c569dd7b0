package net.prilania.launcher;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import sahte.Sahte;
import sahte.SahteSite;

/** Testler için ortak: sahte sunucuları bir kez başlatır, her teste boş bir veri klasörü açar. */
final class Sahteler {
    private Sahteler() {}

    /** Sahteleri başlatır; güncelleme sahtesi jar'ın sürümünden bir yenisini sunar. */
    static SahteSite site() {
        // Bumps the last dot-separated part, so "1.4.2" becomes "1.4.3" and the update fake always
        // offers a version newer than the jar's. A non-numeric last part throws
        // NumberFormatException.
        String[] p = Uygulama.SURUM.split("\\.");
        p[p.length - 1] = String.valueOf(Integer.parseInt(p[p.length - 1]) + 1);
        try {
            return Sahte.baslat(String.join(".", p));
        } catch (IOException e) {
            throw new UncheckedIOException("Sahteler başlamadı (çalışan bir sahte portu tutuyor olabilir)", e);
        }
    }

    /** Ana pencere kuran testler için target/ altında silinmeyen klasör: pencerenin arka plan
     *  işleri (avatar, görsel, mod eşitleme) test bittikten sonra da yazabilir. */
    static Path kalici(String ad) {
        // The nanoTime suffix gives each call its own folder, even when the same name is used
        // again.
        return Path.of("target", "test-veri", ad + "-" + System.nanoTime()).toAbsolutePath();
    }

    /** Yeni, boş bir veri klasörüyle açılmış depo. */
    static Depo depo(Path klasor) {
        try {
            Files.createDirectories(klasor);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // This is a process-wide property, set before Depo.ac(). The depo opened by the latest
        // call decides which folder is in effect.
        System.setProperty("prilania.klasor", klasor.toString());
        return Depo.ac();
    }
}
