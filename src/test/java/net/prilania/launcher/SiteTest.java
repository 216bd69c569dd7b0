/*
 * JUnit tests for the login screen, session handling and the data the site gives to the launcher's
 * pages, run against the site fake. The login tests drive GirisEkrani's private Swing fields,
 * fetched by reflection, on the event dispatch thread. Site calls answer asynchronously, so their
 * results are polled with bekle until a condition holds. The field initializer calls
 * Sahteler.site() whenever a test instance is created, and the returned SahteSite supplies the
 * expected two-step codes.
 */
package net.prilania.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sahte.SahteSite;

/** Giriş ekranı, oturum ve sitenin sayfalara verdiği veriler, site sahtesine karşı. */
class SiteTest {

    private final SahteSite site = Sahteler.site();

    @SuppressWarnings("unchecked")
    private static <T> T alan(Object o, String ad) throws Exception {
        var f = o.getClass().getDeclaredField(ad);
        f.setAccessible(true);
        return (T) f.get(o);
    }

    /**
     * Polls up to 200 times with 25 ms pauses, which is about 5 seconds plus the time the checks
     * take, before failing. The condition is evaluated on the event dispatch thread through
     * invokeAndWait because it reads Swing state, and the one-element array carries the result out
     * of the lambda.
     */
    private static void bekle(BooleanSupplier kosul) throws Exception {
        for (int i = 0; i < 200; i++) {
            boolean[] b = new boolean[1];
            SwingUtilities.invokeAndWait(() -> b[0] = kosul.getAsBoolean());
            if (b[0]) return;
            Thread.sleep(25);
        }
        throw new AssertionError("beklenen durum gelmedi");
    }

    @Test
    void girisEkraniDuzVeIkiAdimliGiris(@TempDir Path d) throws Exception {
        Tema.kur(Sahteler.depo(d));
        AtomicReference<String[]> girdi = new AtomicReference<>();
        // The success callback stores the token and nick. The AtomicReference makes a write from
        // another thread visible to the test thread.
        GirisEkrani ekran = new GirisEkrani(null, (token, nick) -> girdi.set(new String[] {token, nick}));
        JTextField nick = alan(ekran, "nick"), sifre = alan(ekran, "sifre"), kod = alan(ekran, "kod");
        JPanel kodAlani = alan(ekran, "kodAlani");
        JButton gir = alan(ekran, "gir");
        JLabel hata = alan(ekran, "hata");

        // "ab" has 2 characters, below the minimum of 3, so the error is set synchronously during
        // doClick and can be asserted right after invokeAndWait.
        SwingUtilities.invokeAndWait(() -> { nick.setText("ab"); sifre.setText("x"); gir.doClick(); });
        assertEquals("Kullanıcı adı 3-16 karakter olmalı.", hata.getText());
        SwingUtilities.invokeAndWait(() -> { nick.setText("Deneme"); sifre.setText(""); gir.doClick(); });
        assertEquals("Şifreni gir.", hata.getText());

        SwingUtilities.invokeAndWait(() -> { sifre.setText("yanlis"); gir.doClick(); });
        // A wrong password is only rejected by the site, so the test waits both for the message
        // and for the button to be enabled again after the request.
        bekle(() -> hata.getText().equals("Kullanıcı adı ya da şifre yanlış.") && gir.isEnabled());

        SwingUtilities.invokeAndWait(() -> { sifre.setText("deneme123"); gir.doClick(); });
        bekle(() -> girdi.get() != null);
        assertEquals("Deneme", girdi.get()[1]);
        assertEquals("tamam", SiteApi.profil(girdi.get()[0]).durum());
        // The callback result is cleared so the next bekle waits for the second login and does not
        // see the first.
        girdi.set(null);

        SwingUtilities.invokeAndWait(() -> { nick.setText("ikiadim"); sifre.setText("iki12345"); gir.doClick(); });
        // This account needs a second step, so the first click only reveals the code field.
        bekle(kodAlani::isVisible);
        assertEquals("Doğrulama kodunu gir.", hata.getText());
        // A leading x makes the otherwise correct code wrong.
        SwingUtilities.invokeAndWait(() -> { kod.setText("x" + site.kod("IkiAdim")); gir.doClick(); });
        bekle(() -> hata.getText().equals("Doğrulama kodu yanlış.") && gir.isEnabled());
        SwingUtilities.invokeAndWait(() -> { kod.setText(site.kod("IkiAdim")); gir.doClick(); });
        bekle(() -> girdi.get() != null);
        assertEquals("IkiAdim", girdi.get()[1]);
    }

    @Test
    void profilCanliVeOluOturumlaAvatarla(@TempDir Path d) throws Exception {
        String token = SiteApi.giris("Deneme", "deneme123", null).metin("token");
        SiteApi.Cevap c = SiteApi.profil(token);
        assertEquals(List.of("Deneme", "6c1f2a7e-3b7d-4f0e-9d2a-1a2b3c4d5e01", 1250.5),
                List.of(c.metin("nick"), c.metin("uuid"), c.sayi("rc")));
        assertEquals("Deneme", SiteApi.oyna(token, "26.3").metin("nick"));
        SiteApi.cikis(token);
        // After cikis the same token gives the status "oturum" instead of "tamam", so the logout
        // ended the session on the site.
        assertEquals("oturum", SiteApi.profil(token).durum());

        CompletableFuture<BufferedImage> kafa = new CompletableFuture<>();
        Kaplama.kafa(Sahteler.depo(d), "Deneme", kafa::complete);
        assertEquals(64, kafa.get(10, TimeUnit.SECONDS).getWidth());
    }

    @Test
    void magazaHaberlerEtkinlikler() throws Exception {
        SiteApi.Magaza m = SiteApi.magaza();
        assertNotNull(m);
        assertEquals(10, m.topluIndirim());
        // Top-level categories are those whose ust is 0, and subcategories have a non-zero ust.
        var ustler = m.kategoriler().stream().filter(k -> k.ust() == 0).map(SiteApi.Kategori::ad).toList();
        assertTrue(ustler.containsAll(List.of("Ronin SMP", "Skyblock")), ustler.toString());
        assertTrue(m.kategoriler().stream().anyMatch(k -> k.ust() != 0 && k.ad().contains("VIP")));
        var vip = m.urunler().stream().filter(u -> u.ad().equals("VIP")).toList();
        assertEquals(3, vip.size());
        // Among the VIP products, at least one must carry a discounted price and at least one must
        // have none.
        assertTrue(vip.stream().anyMatch(u -> u.indirimli() != null) && vip.stream().anyMatch(u -> u.indirimli() == null));

        List<SiteApi.Haber> h = SiteApi.haberler();
        assertFalse(h.isEmpty());
        CompletableFuture<BufferedImage> gorsel = new CompletableFuture<>();
        // The image is requested at width 320 and must arrive at exactly that width.
        Uzak.gorsel(h.get(0).gorsel(), 320, gorsel::complete);
        assertEquals(320, gorsel.get(10, TimeUnit.SECONDS).getWidth());

        List<SiteApi.Etkinlik> e = SiteApi.etkinlikler();
        // The first event's remaining time must lie in (0, 366 × 86400] seconds, that is up to
        // 31,622,400 seconds, while the second's is -1.
        assertTrue(e.get(0).kalan() > 0 && e.get(0).kalan() <= 366L * 86400, "kalan " + e.get(0).kalan());
        assertEquals(-1, e.get(1).kalan());
    }

    @Test
    void tarayiciAdresiOturumla() {
        // Without a token the plain site address is returned. A live token yields a /gecis/
        // pass-through address, while a dead token falls back to the plain address.
        assertEquals(SiteApi.KOK + "/kredi-yukle", SiteApi.tarayiciAdresi(null, "/kredi-yukle"));
        String token = SiteApi.giris("Deneme", "deneme123", null).metin("token");
        String adres = SiteApi.tarayiciAdresi(token, "/kredi-yukle");
        assertTrue(adres.startsWith(SiteApi.KOK + "/gecis/"), adres);
        assertEquals(SiteApi.KOK + "/profil", SiteApi.tarayiciAdresi("olu-oturum", "/profil"));
    }
}
