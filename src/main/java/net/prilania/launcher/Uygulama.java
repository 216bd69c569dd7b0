/*
 * Runs the launcher from start to exit. `main` sets UI scaling properties and the proxy, then `ac`
 * builds the theme and image cache on the event thread, shows the splash and runs the startup
 * update check on a daemon thread. That check may download, install and exit; otherwise the frame
 * opens on the login screen or the main window, depending on the saved token. The static fields
 * are shared by the splash thread, background futures and the event thread. Each new `AnaPencere`
 * replaces `ana`, and async callbacks compare against it to drop results meant for a screen that
 * is gone.
 */
package net.prilania.launcher;

import com.formdev.flatlaf.FlatLaf;

import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Açılış, giriş/ana geçişi ve güncelleme yaşam döngüsü. Pencere başlığı
 * uygulamayla aynı renktedir.
 */
public final class Uygulama {

    /** Paketin Implementation-Version değeri; yoksa "gelistirme". */
    static final String SURUM = surum();

    /**
     * Created once in `pencereAc`; later screens only swap its content pane through `icerik`.
     */
    private static JFrame pencere;
    private static Depo depo;
    /**
     * Null while the login screen is shown and replaced on every `anaGoster`, so background
     * callbacks check it to see whether their window is still current.
     */
    private static AnaPencere ana;
    /** Bulunan güncelleme. */
    private static volatile Guncelleme.Bilgi yeniSurum;
    /** İndirilmiş, kurulmaya hazır güncelleme dosyası. */
    private static volatile Path hazirKurulum;
    /** Sunucu durumu zamanlayıcısı — ana değişince eskisi durdurulur. */
    private static Timer sayacZamanlayici;

    private Uygulama() {
    }

    /**
     * The proxy is applied from a separately opened store before any Swing work, so `Depo.ac` runs
     * once here and again in `ac`.
     */
    public static void main(String[] args) {
        // Arayüz ölçeğinin küçültülebilmesine izin ver.
        System.setProperty("flatlaf.uiScale.allowScaleDown", "true");
        System.setProperty("sun.java2d.uiScale.enabled", "true");
        // Kayıtlı proxy ayarını uygula.
        Ayar.proxyUygula(Depo.ac());
        // All window construction is deferred to the event dispatch thread.
        SwingUtilities.invokeLater(Uygulama::ac);
    }

    /**
     * The theme is installed before the splash is built so the splash uses it, and `Uzak.kur` sets
     * the image cache folder before any screen can request images.
     */
    private static void ac() {
        depo = Depo.ac();
        Tema.kur(depo);
        Uzak.kur(depo);

        Acilis a = new Acilis();
        a.goster();

        // Startup work runs off the event thread so the splash keeps repainting while the check or
        // download blocks. The frame is opened before the splash closes, and `!bakildi` makes the
        // periodic checker look immediately only when the startup check was skipped.
        Thread t = new Thread(() -> {
            boolean bakildi = acilisIsleri(a);
            SwingUtilities.invokeLater(() -> {
                pencereAc();
                a.kapat();
                guncellemeBaslat(!bakildi);
            });
        }, "acilis");
        // Daemon, so this thread never keeps the JVM alive on its own.
        t.setDaemon(true);
        t.start();
    }

    /** Açılışta güncellemeyi denetler, indirilirse kurup çıkar; denetlendiyse true döner. */
    private static boolean acilisIsleri(Acilis a) {
        // Start time for the minimum splash duration computed further down.
        long t0 = System.currentTimeMillis();
        boolean bakildi = false;
        // With automatic updates off the whole block is skipped and `bakildi` stays false.
        if (depo.evet("guncelleme.otomatik", true)) {
            a.durum("Güncellemeler denetleniyor", -1);
            Guncelleme.Bilgi b = Guncelleme.kontrol();
            bakildi = true;
            if (b != null) {
                yeniSurum = b;
                // With no install location nothing is downloaded here, but `yeniSurum` is already
                // set, so `guncellemeGoster` can later offer the download page.
                Path kur = Guncelleme.kurulum();
                if (kur != null) {
                    // The latch is released by whichever comes first: the download ending (success
                    // or failure) or the user pressing skip. The one-element array hands the
                    // downloaded path out of the lambda.
                    AtomicBoolean gec = new AtomicBoolean();
                    CountDownLatch bitti = new CountDownLatch(1);
                    Path[] exe = {null};
                    Thread indir = new Thread(() -> {
                        try {
                            exe[0] = Guncelleme.indir(depo, b,
                                    y -> a.durum("Prilania " + b.surum() + " indiriliyor  %" + y, y));
                            // Synchronizing on `exe` together with the skip handler ensures a
                            // finished file reaches `hazirKurulum` exactly once. If skip came
                            // first, this thread stores it and shows the banner; if the download
                            // finished first, the skip handler picks it up.
                            synchronized (exe) {
                                if (gec.get()) { // indirme bitti ama kullanıcı geçmeyi seçti
                                    hazirKurulum = exe[0];
                                    SwingUtilities.invokeLater(Uygulama::guncellemeGoster);
                                }
                            }
                        } catch (Exception ignored) {
                        }
                        // Also reached after a failed download, leaving `exe[0]` null, so startup
                        // continues with the current version.
                        bitti.countDown();
                    }, "guncelleme-indir");
                    indir.setDaemon(true);
                    a.durum("Prilania " + b.surum() + " indiriliyor", 0);
                    a.atla(() -> {
                        synchronized (exe) {
                            gec.set(true);
                            if (exe[0] != null) hazirKurulum = exe[0]; // indirme az önce bitti: kapanışta kurulur
                        }
                        bitti.countDown();
                    });
                    indir.start();
                    try {
                        // Blocks the startup thread until the download ends or skip is pressed.
                        bitti.await();
                    } catch (InterruptedException ignored) {
                        Thread.currentThread().interrupt();
                    }
                    // Removes the skip action so it cannot fire after the install decision below.
                    a.atla(null);
                    // Installs only when the download finished and the user did not skip. After
                    // starting the installer it waits 400 ms and exits; if installing throws, the
                    // old version opens and the file stays in `hazirKurulum`.
                    if (!gec.get() && exe[0] != null) {
                        hazirKurulum = exe[0];
                        a.durum("Prilania " + b.surum() + " kuruluyor", -1);
                        try {
                            Guncelleme.kur(exe[0], kur, true);
                            Thread.sleep(400);
                            System.exit(0);
                        } catch (Exception ignored) {
                            // kurulamadı — eski sürümle açılmaya devam et
                        }
                    }
                }
            }
        }
        a.durum("Başlatılıyor", -1);
        // For example, if the work above took 300 ms, `kalan` is 900 and the thread sleeps 900 ms.
        // After 1500 ms it is negative and there is no sleep.
        long kalan = 1200 - (System.currentTimeMillis() - t0); // açılış ekranı en az 1,2 sn görünsün
        if (kalan > 0) {
            try {
                Thread.sleep(kalan);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }
        return bakildi;
    }

    private static void pencereAc() {
        pencere = new JFrame("Prilania");
        pencere.setIconImages(Tema.simgeler());
        pencere.setMinimumSize(new Dimension(1000, 640));
        pencere.setSize(1180, 740);
        pencere.setLocationRelativeTo(null);
        // `windowClosing` listeners run before the exit, so a pending install is started as the
        // window closes. It is not started while the game is running, and install errors are
        // ignored.
        pencere.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        pencere.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // Güncelleme indirildiyse kapanışta (oyun açık değilse) kur.
                if (hazirKurulum != null && (ana == null || !ana.oyunAcik())) {
                    try {
                        Guncelleme.kur(hazirKurulum, Guncelleme.kurulum(), false);
                    } catch (Exception ignored) {
                    }
                }
            }
        });
        // Title bar colours are applied before the frame is first shown.
        baslikRengi();
        String token = depo.token();
        // A stored token opens the main window directly; the token is validated later by the
        // profile request in `anaGoster`.
        if (token == null) {
            girisGoster();
        } else {
            anaGoster(depo.nick(), token, null);
        }
        pencere.setVisible(true);
    }

    /**
     * Uygulama açıkken periyodik güncelleme denetimini kurar.
     *
     * @param simdi açılışta bakılmadıysa hemen denetle; aksi halde bulunan güncellemeyi göster.
     */
    private static void guncellemeBaslat(boolean simdi) {
        // Each check runs on the common pool. It returns early when a file is already waiting or
        // automatic updates are off. Without an install location it only records the version for
        // the download banner. A failed download ends the check with no banner.
        Runnable bak = () -> CompletableFuture.runAsync(() -> {
            if (hazirKurulum != null || !depo.evet("guncelleme.otomatik", true)) {
                return;
            }
            Guncelleme.Bilgi b = Guncelleme.kontrol();
            if (b == null) {
                return;
            }
            yeniSurum = b;
            if (Guncelleme.kurulum() != null) {
                try {
                    hazirKurulum = Guncelleme.indir(depo, b, y -> {
                    });
                } catch (Exception ignored) {
                    return;
                }
            }
            SwingUtilities.invokeLater(Uygulama::guncellemeGoster);
        });
        // When startup already checked, it only shows what startup found.
        if (simdi) {
            bak.run();
        } else if (yeniSurum != null) {
            guncellemeGoster();
        }
        final long[] son = {System.currentTimeMillis()};
        // The timer ticks every hour on the event thread, and the check runs once the configured
        // hours, minus one minute of slack for tick drift, have passed. With `guncelleme.saat` = 6
        // the threshold is 21,540,000 ms, so the sixth tick triggers it; `Math.max` turns zero or
        // negative settings into one hour.
        Timer t = new Timer(3_600_000, e -> { // saatlik tik; denetim ayarlanan saat aralığında
            if (System.currentTimeMillis() - son[0] >= Math.max(1, depo.sayi("guncelleme.saat", 6)) * 3_600_000L - 60_000) {
                son[0] = System.currentTimeMillis();
                bak.run();
            }
        });
        t.start();
    }

    /** Bulunan/indirilmiş güncelleme için ana pencerede çubuk gösterir. */
    private static void guncellemeGoster() {
        // The volatile field is read once so both branches see the same update.
        Guncelleme.Bilgi b = yeniSurum;
        // While the login screen is shown nothing is drawn; `anaGoster` calls this again when a
        // main window appears.
        if (ana == null || b == null) {
            return;
        }
        // A ready file gets a restart button. It refuses while the game is running; otherwise it
        // starts the installer and exits, and if that throws, the app stays open with a warning.
        if (hazirKurulum != null) {
            ana.guncellemeSeridi("Prilania " + b.surum() + " hazır. Yeniden başlatınca kurulur.",
                    "Yeniden başlat", () -> {
                        if (ana.oyunAcik()) {
                            JOptionPane.showMessageDialog(pencere,
                                    "Oyun açıkken güncellenemez. Oyunu kapatınca tekrar dene.",
                                    "Prilania", JOptionPane.INFORMATION_MESSAGE);
                            return;
                        }
                        try {
                            Guncelleme.kur(hazirKurulum, Guncelleme.kurulum(), true);
                            System.exit(0);
                        } catch (Exception ex) {
                            JOptionPane.showMessageDialog(pencere,
                                    "Güncelleme başlatılamadı: " + ex.getMessage(), "Prilania",
                                    JOptionPane.WARNING_MESSAGE);
                        }
                    });
        } else if (Guncelleme.kurulum() == null && b.jar() != null) {
            // Kurulum yoksa otomatik kurulamaz — indirme sayfasını aç.
            ana.guncellemeSeridi("Prilania " + b.surum() + " çıktı.", "İndir",
                    () -> AnaPencere.ac(Guncelleme.KOK + b.jar()));
        }
    }

    /**
     * Reapplied after a theme change so the title bar follows the new colours.
     */
    private static void baslikRengi() {
        pencere.getRootPane().putClientProperty("JRootPane.titleBarBackground", Tema.PANEL);
        pencere.getRootPane().putClientProperty("JRootPane.titleBarForeground", Tema.METIN);
    }

    /**
     * Revalidate and repaint make the swapped screen lay out and paint at once.
     */
    private static void icerik(JComponent c) {
        pencere.setContentPane(c);
        pencere.revalidate();
        pencere.repaint();
    }

    private static void girisGoster() {
        // Clearing `ana` first makes pending profile and server-status callbacks from the old main
        // window drop their results, and stops the status timer from polling.
        ana = null;
        GirisEkrani g = new GirisEkrani(depo.al("son.nick", null), (token, nick) -> {
            depo.oturum(token, nick);
            depo.yaz("son.nick", nick);
            anaGoster(nick, token, null);
        });
        icerik(g);
        // Focus is requested on a later event, after the new content pane is installed.
        SwingUtilities.invokeLater(g::odak);
    }

    /**
     * `sayfa` reopens a specific page after a rebuild, such as "Ayarlar" after an account change
     * or the caller's page after a theme change.
     */
    private static void anaGoster(String nick, String token, String sayfa) {
        AnaPencere a = new AnaPencere(depo, nick == null ? "" : nick, new AnaPencere.Olaylar() {
            @Override
            public void cikis() {
                String t = depo.token();
                depo.oturum(null, null);
                if (t != null) {
                    // The local session is cleared before the server logout, whose outcome is
                    // ignored.
                    CompletableFuture.runAsync(() -> SiteApi.cikis(t)); // best-effort, beklenmez
                }
                girisGoster();
            }

            @Override
            public void hesapDegisti() {
                String t = depo.token();
                if (t == null) {
                    girisGoster();
                } else {
                    anaGoster(depo.nick(), t, "Ayarlar");
                }
            }

            @Override
            public void temaDegisti(String s) {
                // Order matters: reload the theme, refresh every component's UI, reapply the title
                // bar, then rebuild the main window on page `s`.
                Tema.kur(depo);
                FlatLaf.updateUI();
                baslikRengi();
                anaGoster(depo.nick(), depo.token(), s);
            }
        });
        // Set before the async calls below so their currency checks see this window.
        ana = a;
        if (sayfa != null) {
            a.sayfa(sayfa);
        }
        icerik(a);
        cevrimici(a);
        guncellemeGoster(); // önceki ana pencerede gösterilen çubuğu yeni pencereye taşı
        // The profile is fetched off the event thread and applied only if `a` is still current. On
        // success a differing server nick replaces the stored one. A status of "oturum" clears the
        // session and returns to login. Any other failure passes a null profile.
        CompletableFuture.supplyAsync(() -> SiteApi.profil(token)).thenAccept(c -> SwingUtilities.invokeLater(() -> {
            if (ana != a) {
                return;
            }
            if (c.tamam()) {
                SiteApi.Profil p = new SiteApi.Profil(c.metin("nick"), c.metin("uuid"), c.sayi("rc"));
                if (p.nick() != null && !p.nick().equals(depo.nick())) {
                    depo.oturum(token, p.nick()); // oturumdaki isim hesapla eşleşsin
                }
                a.profil(p);
            } else if ("oturum".equals(c.durum())) {
                depo.oturum(null, null);
                girisGoster(); // oturum geçersiz → giriş ekranı
            } else {
                a.profil(null);
            }
        }));
    }

    /**
     * Queries the server status at once and then every 60 seconds. Only one timer exists at a
     * time, and the `ana == a` checks stop both stale UI updates and requests once this window is
     * replaced.
     */
    private static void cevrimici(AnaPencere a) {
        Runnable sor = () -> CompletableFuture.supplyAsync(Durum::sorgu)
                .thenAccept(b -> SwingUtilities.invokeLater(() -> {
                    if (ana == a) { // ekran değiştiyse bayat güncelleme
                        a.sunucu(b);
                    }
                }));
        sor.run();
        if (sayacZamanlayici != null) { // önceki ana pencerenin zamanlayıcısını durdur
            sayacZamanlayici.stop();
        }
        // 60 sn'de bir durum yoklaması.
        sayacZamanlayici = new Timer(60_000, e -> {
            if (ana == a) { // ekran değiştiyse gereksiz ağ isteği atma
                sor.run();
            }
        });
        sayacZamanlayici.start();
    }

    /**
     * Falls back to "gelistirme" when the package has no Implementation-Version entry, for example
     * when it runs without such a manifest.
     */
    private static String surum() {
        String v = Uygulama.class.getPackage().getImplementationVersion();
        return v == null ? "gelistirme" : v;
    }
}
