/*
 * Exercises the account list kept by Depo: duplicates are dropped by token and by nick regardless
 * of case, and the list is written to disk. Removing the active account ends the session while
 * removing another leaves it running, and a legacy single session is recovered when the stored
 * list is broken.
 */
package net.prilania.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DepoTest {

    @Test
    void hesaplarTekrarsizTutulurCikistaEtkinHesapDuser(@TempDir Path d) {
        Depo depo = Sahteler.depo(d);
        depo.oturum("t1", "Ali");
        depo.oturum("t2", "Veli");
        depo.oturum("t3", "ali");      // aynı nick: eski kaydın yerini alır
        depo.oturum("t2", "Veli");     // aynı token: tekrar eklenmez
        assertEquals(List.of(new Depo.Hesap("ali", "t3"), new Depo.Hesap("Veli", "t2")), depo.hesaplar());

        Depo yeniden = Depo.ac();      // diske yazılmış olmalı
        // The last login, t2, is the active session that the reopened store reads back.
        assertEquals("t2", yeniden.token());
        assertEquals("Veli", yeniden.nick());

        depo.hesapSil("t3");           // etkin olmayan hesap: oturum sürer
        assertEquals("t2", depo.token());
        depo.oturum(null, null);       // çıkış: etkin hesap listeden de düşer
        assertNull(depo.token());
        assertEquals(List.of(), depo.hesaplar());

        depo.oturum("t4", "Can");
        depo.hesapSil("t4");           // etkin hesabı silmek oturumu kapatır
        assertNull(depo.nick());
        assertEquals(List.of(), depo.hesaplar());
    }

    @Test
    void eskiSurumdenKalanOturumListedeGorunur(@TempDir Path d) {
        Depo depo = Sahteler.depo(d);
        depo.yaz("oturum.token", "eski");
        depo.yaz("oturum.nick", "Eski");
        depo.yaz("hesaplar", "{bozuk");
        // The legacy oturum.token and oturum.nick keys appear as the only account when the
        // hesaplar value fails to parse.
        assertEquals(List.of(new Depo.Hesap("Eski", "eski")), depo.hesaplar());
    }
}
