package net.prilania.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Sürüm seçimi, oyun süresi gösterimi, ayarlar sayfası ve proxy ayarı. */
class AyarlarTest {

    private static AnaPencere pencere(Depo depo) throws Exception {
        Tema.kur(depo);
        AnaPencere[] ap = new AnaPencere[1];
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
        SwingUtilities.invokeAndWait(() -> ap.surumSec(2));
        OynaCubugu c = ap.oynaCubugu;
        JComponent kutu = c.kutuBileseni();
        assertEquals("1.21.4", c.secili().ad());
        assertEquals(2, Depo.ac().sayi("oyun.surum", 0));              // kalıcı
        assertNull(kutu.getToolTipText());                          // henüz oynanmadı

        depo.yaz("sure.son.1.21.4", "5400");
        depo.yaz("sure.toplam.1.21.4", "9000");
        c.sagGuncelle();
        assertEquals("Son oturum: 1 sa 30 dk", kutu.getToolTipText());
        depo.yaz(Ayar.SURE_TOPLAM, "true");
        depo.yaz(Ayar.SURE_SAAT, "true");
        c.sagGuncelle();
        assertEquals("Toplam oyun süresi: 2,5 saat", kutu.getToolTipText());
        depo.yaz(Ayar.SURE_GOSTER, "false");
        c.sagGuncelle();
        assertNull(kutu.getToolTipText());
    }

    @Test
    void kisaAyarSayfasiKategoriListesiniKesmez() throws Exception {
        Sahteler.site();
        AnaPencere ap = pencere(Sahteler.depo(Sahteler.kalici("ayarlar")));
        SwingUtilities.invokeAndWait(() -> ap.ayarlar.ac(AyarlarSayfasi.PROXY));
        JComponent liste = (JComponent) ((JComponent) ap.ayarlar.getComponent(0)).getComponent(0);
        assertTrue(ap.ayarlar.getPreferredSize().height >= liste.getPreferredSize().height);
    }

    @Test
    void proxyAyariSistemOzelliklerine(@TempDir Path d) {
        String[] anahtarlar = {"http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort",
                "java.net.useSystemProxies"};
        Map<String, String> eski = new HashMap<>();
        for (String a : anahtarlar) eski.put(a, System.getProperty(a));
        try {
            Depo depo = Sahteler.depo(d);
            depo.yaz(Ayar.PROXY_TUR, "http");
            depo.yaz(Ayar.PROXY_ADRES, " vekil.example ");
            depo.yaz(Ayar.PROXY_PORT, "80a");                      // geçersiz port: uygulanmaz
            Ayar.proxyUygula(depo);
            assertNull(System.getProperty("https.proxyHost"));
            depo.yaz(Ayar.PROXY_PORT, "3128");
            Ayar.proxyUygula(depo);
            assertEquals("vekil.example", System.getProperty("https.proxyHost"));
            assertEquals("3128", System.getProperty("http.proxyPort"));
            depo.yaz(Ayar.PROXY_TUR, "yok");
            Ayar.proxyUygula(depo);
            assertEquals("false", System.getProperty("java.net.useSystemProxies"));
        } finally {
            for (String a : anahtarlar) {
                if (eski.get(a) == null) System.clearProperty(a);
                else System.setProperty(a, eski.get(a));
            }
        }
    }
}
