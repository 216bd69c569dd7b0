/*
 * Queries server status from the Sahteler test site and checks the online and maximum player
 * counts. The MOTD must decode into two lines of coloured bold parts, and the online count must
 * follow the site's session count after logout.
 */
package net.prilania.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;

import org.junit.jupiter.api.Test;

import sahte.SahteSite;

class DurumTest {

    @Test
    void sunucuDurumuVeMotdu() {
        SahteSite site = Sahteler.site();
        // Logging in opens a session, so the online count has something to follow before and after
        // logout.
        String token = SiteApi.giris("Kuzgun_42", "kuzgun42", null).metin("token");
        Durum.Bilgi b = Durum.sorgu();
        assertEquals(site.oturumSayisi(), b.cevrimici());
        assertEquals(500, b.azami());
        var satirlar = McYazi.coz(b.motd(), McYazi.MOTD_GRI);
        assertEquals(2, satirlar.size());
        assertEquals(new McYazi.Parca("Prilania", new Color(0xFFAA00), true), satirlar.get(0).get(0));
        assertEquals(new McYazi.Parca("Hemen katıl", new Color(0x55FF55), true), satirlar.get(1).get(1));
        SiteApi.cikis(token);
        assertEquals(site.oturumSayisi(), Durum.cevrimici());
    }
}
