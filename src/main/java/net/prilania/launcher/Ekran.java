/*
 * Renders the launcher's screens to PNG files without a display, using sample data: a profile, a
 * live server status query and a temporary settings folder. For each of three theme names it
 * stores the name, applies the theme, then paints the login screen, two splash states and the main
 * window into that theme's files. Only the "prilania" theme also goes through the list, play
 * states, store, profile, settings tabs and mod pages. Fixed sleeps and the bekle poll give
 * asynchronous loading time before each capture, and the process ends with System.exit(0).
 */
package net.prilania.launcher;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

/**
 * Ekranlari dosyaya basar. Kullanim:
 * java ... net.prilania.launcher.Ekran [klasor] [nick]
 */
public final class Ekran {
    private Ekran() {}

    public static void main(String[] a) throws Exception {
        // Headless mode has to be set before any AWT toolkit starts, so components can paint into
        // images with no display attached.
        System.setProperty("java.awt.headless", "true");
        // The first argument is the output folder (default "."), the second the nick shown on
        // screens; mkdirs creates the folder so the later ImageIO.write calls have a target.
        File k = new File(a.length > 0 ? a[0] : ".");
        k.mkdirs();
        String nick = a.length > 1 ? a[1] : "ornekoyuncu";

        Path gecici = Files.createTempDirectory("prilania-onizleme");
        // The temporary directory is published as prilania.klasor before Depo.ac runs, and its
        // path is printed after the default-theme run.
        System.setProperty("prilania.klasor", gecici.toString());
        Depo depo = Depo.ac();
        Uzak.kur(depo);

        SiteApi.Profil p = new SiteApi.Profil(nick,
                "24f4bb7e-0000-0000-0000-000000000000", 1250.5);
        Durum.Bilgi bilgi = Durum.sorgu();
        McYazi.yukle(depo, null);

        for (String tema : new String[]{"prilania", "skyblock", "acik"}) {
            depo.yaz("tema.ad", tema);
            // Tema.kur is called after tema.ad is written, so it receives the depo holding this
            // iteration's theme name.
            Tema.kur(depo);
            // The login screen gets no last nick and a no-op callback, so it only shows the empty
            // form.
            ciz(new GirisEkrani(null, (t, n) -> {}), new File(k, tema + "-1-giris.png"));

            // Acilis ekrani — guncelleme denetleme ve indirme durumlari
            Acilis.Panel ac = new Acilis.Panel();
            ac.metin = "Güncellemeler denetleniyor";
            ac.aci = 60;
            acilisCiz(ac, new File(k, tema + "-0a-acilis.png"));
            // The second splash state adds a progress value of 42 and a non-null atla action on
            // top of the first, and goes to the 0b file.
            ac.metin = "Prilania 0.1.5 indiriliyor  %42";
            ac.ilerleme = 42;
            ac.atla = () -> {};
            acilisCiz(ac, new File(k, tema + "-0b-acilis-indirme.png"));

            AnaPencere ap = new AnaPencere(depo, nick, bos());
            ap.profil(p);
            ap.sunucu(bilgi);
            // Waits before painting so asynchronous content can arrive: 6000 ms for the first
            // theme, 2500 ms for the others.
            Thread.sleep(tema.equals("prilania") ? 6000 : 2500);

            ciz(ap, new File(k, tema + "-2-ana.png"));

            // Surum listesi, oyna durumlari ve diger sayfalar yalniz varsayilan temada cizilir.
            if (tema.equals("prilania")) {
                cizListe(ap, new File(k, tema + "-2b-surum-listesi.png"));
                ap.oynaCubugu.onizlemeDurum("Hazırlanıyor",
                        "Ses ve dokular indiriliyor", 0.42);
                ciz(ap, new File(k, tema + "-2c-oyna-indiriliyor.png"));
                ap.oynaCubugu.onizlemeDurum("Oyunda",
                        "Minecraft 26.3 açık", -1);
                ciz(ap, new File(k, tema + "-2d-oyna-oyunda.png"));
                ap.oynaCubugu.onizlemeDurum(null, null, -1); // gercek duruma don

                // The store content is awaited before switching to its page, so the capture shows
                // loaded categories.
                ap.magaza.yukleBekle();
                ap.sayfa("Mağaza");
                ap.magaza.kokGoster();
                ciz(ap, new File(k, tema + "-3-magaza.png"));

                ap.magazaAc("Skyblock");
                Thread.sleep(3000);
                ciz(ap, new File(k, tema + "-4-magaza-skyblock.png"));

                ap.magazaAc("Ronin SMP");
                Thread.sleep(500);
                ap.magaza.ilkAltKategori();
                Thread.sleep(4000);
                ciz(ap, new File(k, tema + "-5-magaza-urunler.png"));

                ap.sayfa("Profil");
                ciz(ap, new File(k, tema + "-6-profil.png"));

                ap.sayfa("Ronin AFK");
                ciz(ap, new File(k, tema + "-6b-afk.png"));

                ap.sayfa("Ayarlar");
                ciz(ap, new File(k, tema + "-7-ayarlar.png"));

                // Her ayar sekmesi ayri goruntu.
                // Java ayarinin ikinci sekmesinde cizmeden once biraz bekle.
                if (tema.equals("prilania")) {
                    // Each row is a settings page name and a tab index; -1 opens the page through
                    // ac, any other value selects that tab through sekme.
                    String[][] ay = {{"Görünüm", "-1"}, {"Minecraft", "0"}, {"Minecraft", "1"},
                            {"Minecraft", "2"}, {"Minecraft", "3"}, {"Java", "0"}, {"Java", "1"},
                            {"Hesaplar", "-1"}, {"Proxy", "-1"}};
                    for (int i = 0; i < ay.length; i++) {
                        int sekme = Integer.parseInt(ay[i][1]);
                        if (sekme < 0) ap.ayarlar.ac(ay[i][0]);
                        else ap.ayarlar.sekme(ay[i][0], sekme);
                        if (ay[i][0].equals("Java") && sekme == 1) Thread.sleep(4000);
                        // The file letter is (char) (97 + i): i=0 gives 'a', so the sixth row
                        // ("Java", "0", i=5) is written as "-7f-ayarlar.png".
                        tamCiz(ap.ayarlar, new File(k, tema + "-7" + (char) (97 + i) + "-ayarlar.png"));
                    }
                    ap.ayarlar.ac("Genel"); // sonrakiler icin varsayilan
                }

                ap.sayfa("Modlar");
                bekle(ap);
                ciz(ap, new File(k, tema + "-8-modlar.png"));

                // Iki mod + elle atilmis bir mod.
                ap.modlar.ekleSimdi("iris");
                ap.modlar.ekleSimdi("jade");
                // A dummy jar is written straight into the mod folder, and esitle then runs on the
                // event thread and waits there, so the list reflects the file before it is
                // painted.
                Files.writeString(ap.modlar.modKlasoru().resolve("elle-atilmis.jar"), "x");
                javax.swing.SwingUtilities.invokeAndWait(ap.modlar::esitle);
                bekle(ap);
                Thread.sleep(2500);
                ciz(ap, new File(k, tema + "-9-modlar-eklenen.png"));
                tamCiz(ap.modlar, new File(k, tema + "-9b-modlar-tam.png"));

                // Mod ekleme sayfasi
                javax.swing.SwingUtilities.invokeAndWait(ap.modlar::ekleAc);
                Thread.sleep(4000);
                ciz(ap, new File(k, tema + "-10-mod-ekle.png"));

                // Surumu degistir
                javax.swing.SwingUtilities.invokeAndWait(() -> ap.surumSec(2)); // 1.21.4
                Thread.sleep(500);
                bekle(ap);
                Thread.sleep(2500);
                ciz(ap, new File(k, tema + "-11-modlar-1.21.4.png"));
                System.out.println("mod klasoru: " + gecici);
            }
        }
        System.out.println("yazildi: " + k.getAbsolutePath());
        System.exit(0);
    }

    /** Bileseni kaydirmadan tam boyuna cizip kaydeder (sayfanin tamami). */
    private static void tamCiz(javax.swing.JComponent c, File dosya) throws Exception {
        // Keeps the current width but takes the preferred height, so the whole scrollable content
        // fits in one image; the width must already be positive from an earlier layout, or the
        // image cannot be created.
        int w = c.getWidth(), h = c.getPreferredSize().height;
        c.setSize(w, h);
        yerlestir(c);
        java.awt.image.BufferedImage im =
                new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = im.createGraphics();
        // The image starts black, so it is filled with the theme background first; otherwise areas
        // the component leaves unpainted show as black.
        g.setColor(Tema.ARKA);
        g.fillRect(0, 0, w, h);
        c.paint(g);
        g.dispose();
        ImageIO.write(im, "png", dosya);
    }

    /**
     * Waits 300 ms, then polls mesgul every 200 ms at most 600 times (about 120 s) and returns
     * even if the mods page is still busy.
     */
    private static void bekle(AnaPencere ap) throws InterruptedException {
        Thread.sleep(300);
        for (int i = 0; i < 600 && ap.modlar.mesgul(); i++) Thread.sleep(200);
    }

    /**
     * Event handlers that ignore logout and theme changes, enough for the main window to be built.
     */
    private static AnaPencere.Olaylar bos() {
        return new AnaPencere.Olaylar() {
            public void cikis() {}
            public void temaDegisti(String sayfa) {}
        };
    }

    /**
     * Lays out each container before recursing into its children, so children are sized before
     * their own layout runs.
     */
    private static void yerlestir(java.awt.Component c) {
        if (c instanceof java.awt.Container ct) {
            ct.doLayout();
            for (java.awt.Component x : ct.getComponents()) yerlestir(x);
        }
    }

    /**
     * Paints the main window at double scale, then draws the version list preview over it, as if
     * it were open above the play box.
     */
    private static void cizListe(AnaPencere ap, File dosya) throws Exception {
        int w = 1180, h = 708;
        java.awt.image.BufferedImage im =
                new java.awt.image.BufferedImage(w * 2, h * 2, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = im.createGraphics();
        g.scale(2, 2);
        ap.paint(g);

        javax.swing.JComponent l = ap.oynaCubugu.listeOnizleme();
        java.awt.Dimension d = l.getPreferredSize();
        java.awt.Component kutu = ap.oynaCubugu.kutuBileseni();
        // The box position is converted into window coordinates; the list is drawn with its bottom
        // 6 units above the box top. For example, a box top at y=640 and a list height of 200 put
        // the list at y=434, which is pixel 868 after the scale.
        java.awt.Point p = javax.swing.SwingUtilities.convertPoint(
                kutu.getParent(), kutu.getLocation(), ap);
        l.setSize(d);
        yerlestir(l);
        java.awt.Graphics2D g2 = (java.awt.Graphics2D) g.create(
                p.x, p.y - d.height - 6, d.width, d.height);
        l.paint(g2);
        g2.dispose();
        g.dispose();
        ImageIO.write(im, "png", dosya);
    }

    private static void acilisCiz(Acilis.Panel c, File dosya) throws Exception {
        c.setSize(Acilis.W, Acilis.H);
        java.awt.image.BufferedImage im =
                new java.awt.image.BufferedImage(Acilis.W * 2, Acilis.H * 2, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics2D g = im.createGraphics();
        g.scale(2, 2);
        c.paint(g);
        g.dispose();
        ImageIO.write(im, "png", dosya);
    }

    private static void ciz(javax.swing.JComponent c, File dosya) throws Exception {
        // Every capture is 1180×708 in component units, written at scale 2 as a 2360×1416 image.
        int w = 1180, h = 708, olcek = 2;
        c.setSize(w, h);
        // addNotify, layout and validate are repeated four times so that sizes computed in one
        // pass can feed the next before painting.
        for (int i = 0; i < 4; i++) { c.addNotify(); yerlestir(c); c.validate(); }
        java.awt.image.BufferedImage im =
                new java.awt.image.BufferedImage(w * olcek, h * olcek, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = im.createGraphics();
        g.scale(olcek, olcek);
        // Double buffering is turned off so paint draws straight into the image graphics.
        javax.swing.RepaintManager.currentManager(c).setDoubleBufferingEnabled(false);
        c.paint(g);
        g.dispose();
        ImageIO.write(im, "png", dosya);
    }
}
