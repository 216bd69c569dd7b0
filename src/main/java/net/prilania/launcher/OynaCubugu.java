/*
 * Builds the launcher's bottom bar, with the server card in the middle and a version box and Play
 * button on the right, and runs the whole game launch behind that button. A Play click calls
 * oyna(), which may first warn about memory and then moves to a daemon worker. The worker syncs
 * mods, installs game files, resolves the nick, runs an optional pre-command, starts the process
 * and waits for it. The worker reports progress to the button only through
 * SwingUtilities.invokeLater and OynaTusu.durum. The volatile calisiyor flag and the button's
 * non-null text together stop a second launch. The chosen version is the index stored under
 * "oyun.surum", which secili() reads back.
 */
package net.prilania.launcher;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Shape;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * Alt çubuk: ortada sunucu kartı, sağda sürüm kutusu ve Oyna tuşu.
 */
final class OynaCubugu extends JPanel {

    /**
     * Every version returns the same subtitle from alt(); only ad differs.
     */
    record Surum(String ad) {
        String alt() { return "Fabric · Prilania paketi"; }
    }

    /**
     * Versions are stored by list index under "oyun.surum", so reordering this list changes which
     * version a saved setting means; index 0 is also the one badged as recommended.
     */
    static final List<Surum> SURUMLER = List.of(new Surum("26.3"), new Surum("1.21.11"), new Surum("1.21.4"));

    private final Depo depo;
    private final AnaPencere pencere;
    private final SurumKutusu kutu;
    private final OynaTusu oyna;
    /** Oyun açıkken Oyna ikinci kez başlatmasın diye. */
    private volatile boolean calisiyor;

    /**
     * Reads the volatile flag, so any thread gets the current value while the worker and the EDT
     * change it.
     */
    boolean oyunAcik() { return calisiyor; }

    /**
     * Runs on the EDT from the button's release handler; the early return covers a call that
     * arrives while a run is still active.
     */
    private void oyna() {
        if (calisiyor) return;
        // Example: toplam 16000 MB and max 12800 MB gives 12800 > 12000, so the dialog appears;
        // Cancel or closing it returns before calisiyor is set. A toplam of 0 or less skips the
        // check.
        if (depo.evet("java.bellekUyari", true)) {
            long toplam = JavaBul.toplamBellek();
            int max = Ayar.bellekMax(depo);
            if (toplam > 0 && max > toplam * 0.75
                    && JOptionPane.showConfirmDialog(this,
                    "Oyuna " + max + " MB bellek veriyorsun, bilgisayarında toplam " + toplam
                            + " MB var.\nBu kadarı Windows'u yavaşlatabilir. Yine de başlatılsın mı?\n"
                            + "(Ayarlar > Java > Bellek)",
                    "Prilania", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION) {
                return;
            }
        }
        // Set on the EDT before any background work, so oyunAcik() reports true from this point
        // until the worker's final invokeLater clears it.
        calisiyor = true;
        // Version, nick and token are read here on the EDT, so a change during the launch does not
        // affect this run.
        var s = secili();
        String nick = depo.nick();
        String token = depo.token();
        // Non-null text puts the button in busy mode: a wait cursor, and clicks are ignored; -1
        // draws no progress bar.
        oyna.durum("Hazırlanıyor", "Modlar denetleniyor", -1);
        // Kept for hiding the window while the game runs and showing it again afterwards, in both
        // the success and the failure path.
        Window pen = SwingUtilities.getWindowAncestor(this);
        Thread t = new Thread(() -> {
            // Fetched outside the try, so the catch block can still use p.kok for the error
            // dialog.
            ModProfili p = pencere.modlar.profilAl(s.ad());
            try {
                // --- 1. Modlar ---
                ModProfili.Sonuc ms = pencere.modlar.oyunIcinEsitle(s.ad(), (m, i, n) ->
                        SwingUtilities.invokeLater(() -> oyna.durum("Hazırlanıyor", m == null ? "Modlar hazır" : m,
                                n > 0 ? (double) i / n : -1)));
                // The sync callback above turns (i, n) into a fraction; for example, 3 of 12 gives
                // 0.25, n of 0 gives -1, and a null message shows "Modlar hazır". If the profile
                // is still not installed, the first sync error, or a generic message, is thrown
                // into the catch.
                if (!p.kurulu()) {
                    throw new IOException(ms.hatalar().isEmpty()
                            ? "Mod paketi kurulamadı." : ms.hatalar().get(0));
                }
                // --- 2. Oyun dosyaları ---
                OyunKurulum.Hazir h = new OyunKurulum(depo, (alt, oran) ->
                                SwingUtilities.invokeLater(() -> oyna.durum("Hazırlanıyor", alt, oran)))
                        .kur(s.ad());
                // --- 3. Nick: site bir nick dönerse o, değilse oyuncunun yazdığı. ---
                String gercekNick = nick;
                // With no token the typed nick is used; a site reply replaces it only when it is
                // successful and carries a "nick" field.
                if (token != null) {
                    SiteApi.Cevap c = SiteApi.oyna(token, s.ad());
                    if (c.tamam() && c.metin("nick") != null) gercekNick = c.metin("nick");
                }
                // --- 4. Başlat. ---
                List<String> komut = OyunBaslat.komut(h, depo, p.kok, gercekNick, true);
                // One environment map is shared by the pre-command, the game process and the
                // post-command.
                Map<String, String> ortam = OyunBaslat.ortam(depo, h, p.kok);
                OyunBaslat.ekranKarti(depo, h.java());
                // Kullanıcının başlatma öncesi komutu; hata verirse oyun açılmaz.
                String once = depo.al("komut.once", "");
                // A blank or whitespace-only command is skipped. A non-zero exit throws before the
                // console or game starts, so nothing is timed or saved.
                if (!once.isBlank()) {
                    SwingUtilities.invokeLater(() ->
                            oyna.durum("Hazırlanıyor", "Başlatma öncesi komut", -1));
                    int kod = OyunBaslat.kabuk(once, p.kok, ortam, true);
                    if (kod != 0) throw new IOException("Başlatma öncesi komut hata verdi (çıkış kodu "
                            + kod + "). Ayarlar > Minecraft > Özel komutlar.");
                }
                // The console session is opened before the process and its reader thread start.
                Konsol.basla(depo, p.kok, "Minecraft " + s.ad());
                if (depo.evet("konsol.baslatinca", false)) Konsol.goster();
                // The timer starts before the process launch, so the saved time includes startup.
                long basla = System.currentTimeMillis();
                Process pr = OyunBaslat.baslat(komut, p.kok, ortam);
                // Oyunun çıktısı hem log dosyasına hem konsol kutusuna akar.
                Thread okuyucu = ciktiOku(pr, OyunBaslat.logDosyasi(p.kok));
                // The window is hidden only when the setting is on and a window ancestor exists,
                // and only after the process has started.
                SwingUtilities.invokeLater(() -> {
                    oyna.durum("Oyunda", "Minecraft " + s.ad() + " açık", -1);
                    if (depo.evet("launcher.oyundaGizle", false) && pen != null) pen.setVisible(false);
                });
                // Blocks this worker thread, not the EDT, until the game exits.
                int kod = pr.waitFor();
                // Waits up to 3 s for the reader to drain the remaining output, so the log tail
                // read later includes the final lines.
                okuyucu.join(3000);
                long sure = System.currentTimeMillis() - basla;
                if (depo.evet("sure.kaydet", true)) {
                    // Milliseconds are truncated to seconds; for example, 95400 ms gives 95. The
                    // total adds this to the stored total for the same version key.
                    long sn = sure / 1000;
                    depo.yaz("sure.son." + s.ad(), String.valueOf(sn));
                    depo.yaz("sure.toplam." + s.ad(), String.valueOf(depo.sayi("sure.toplam." + s.ad(), 0) + sn));
                }
                String sonra = depo.al("komut.sonra", "");
                if (!sonra.isBlank()) {
                    // Exit code and any exception from the post-command are ignored; it cannot
                    // change the outcome of the run.
                    try { OyunBaslat.kabuk(sonra, p.kok, ortam, false); } catch (Exception ignored) {}
                }
                // Any non-zero exit code counts as a crash for the console and dialog choices
                // below.
                boolean cokti = kod != 0;
                if (cokti && depo.evet("konsol.cokunce", true)) Konsol.goster();
                else if (!cokti && depo.evet("konsol.cikincaGizle", true)) Konsol.gizle();
                SwingUtilities.invokeLater(() -> {
                    // Cleared on the EDT together with the button reset, so clicks are accepted
                    // again only once the button is back to idle; sagGuncelle then shows the new
                    // play time.
                    calisiyor = false;
                    oyna.durum(null, null, -1);
                    sagGuncelle();
                    // Exits only after a clean game exit with the setting on, so a crash always
                    // leaves the launcher up.
                    if (!cokti && depo.evet("launcher.kapanincaCik", false)) System.exit(0);
                    if (pen != null && !pen.isVisible()) pen.setVisible(true);
                    // The crash dialog appears only if the game ran under 120000 ms; a crash after
                    // 90 s shows the last 25 log lines, a crash after 10 minutes shows nothing.
                    if (cokti && sure < 120_000) {
                        hataGoster("Oyun kapandı (çıkış kodu " + kod + ").",
                                OyunBaslat.logSonu(p.kok, 25), p.kok);
                    }
                });
            } catch (Exception e) {
                // Any failure from steps 1–4 lands here: the button is reset and no play time is
                // saved.
                SwingUtilities.invokeLater(() -> {
                    calisiyor = false;
                    oyna.durum(null, null, -1);
                    // Başlatılamadıysa pencere geri gelmeli — yoksa launcher sessizce ölmüş gibi olur.
                    if (pen != null && !pen.isVisible()) pen.setVisible(true);
                    // A null exception message becomes "Bilinmeyen hata."; no log tail is passed
                    // because the game may never have started.
                    hataGoster(e.getMessage() == null ? "Bilinmeyen hata." : e.getMessage(), null, p.kok);
                });
            }
        }, "oyna");
        // Daemon, so this thread does not keep the JVM alive if the launcher exits.
        t.setDaemon(true);
        t.start();
    }

    /** Oyunun çıktısını arka planda okur: log dosyasına ve konsol kutusuna yazar. */
    static Thread ciktiOku(Process pr, Path log) {
        // Reads the process's standard output as UTF-8 lines until the stream closes.
        // Files.newBufferedWriter with default options creates the file or truncates it, so each
        // run starts a fresh log. Each line is flushed at once, and an IOException quietly ends
        // the thread. Returning the thread lets the caller join it.
        Thread t = new Thread(() -> {
            try (var in = new BufferedReader(new InputStreamReader(
                    pr.getInputStream(), StandardCharsets.UTF_8));
                 var out = Files.newBufferedWriter(log, StandardCharsets.UTF_8)) {
                String satir;
                while ((satir = in.readLine()) != null) {
                    out.write(satir); out.newLine(); out.flush();
                    Konsol.ekle(satir);
                }
            } catch (IOException ignored) {}
        }, "oyun-cikti");
        t.setDaemon(true);
        t.start();
        return t;
    }

    /**
     * The message only has '<' escaped; the log also has '&' escaped and its newlines turned into
     * <br>. The 460px body width makes long text wrap, and the logs folder under klasor is always
     * shown.
     */
    private void hataGoster(String mesaj, String log, Path klasor) {
        StringBuilder s = new StringBuilder("<html><body style='width:460px'><b>Oyun başlatılamadı.</b><br>")
                .append(mesaj.replace("<", "&lt;"));
        if (log != null && !log.isBlank()) {
            s.append("<br><br><span style='font-size:9px'>")
                    .append(log.replace("&", "&amp;").replace("<", "&lt;").replace("\n", "<br>"))
                    .append("</span>");
        }
        s.append("<br><br>Kayıtlar: ").append(klasor.resolve("logs")).append("</body></html>");
        JOptionPane.showMessageDialog(this, s.toString(), "Prilania", JOptionPane.WARNING_MESSAGE);
    }

    OynaCubugu(AnaPencere pencere, Depo depo) {
        this.pencere = pencere;
        this.depo = depo;
        // The 20 px horizontal gap separates the server card from the right-hand group.
        setLayout(new BorderLayout(20, 0));
        setOpaque(false);
        setBorder(BorderFactory.createEmptyBorder(12, 24, 12, 24));

        // Ortada sunucu kartı; kalan genişliği o alır.
        add(pencere.sunucuKarti(), BorderLayout.CENTER);

        // GridBag puts the version box and the button in one row, with a 12 px gap after the box
        // only.
        JPanel sag = new JPanel(new GridBagLayout());
        sag.setOpaque(false);
        // The button's action is oyna, which the button itself calls only while idle.
        oyna = new OynaTusu(this::oyna);
        kutu = new SurumKutusu();
        GridBagConstraints k = new GridBagConstraints();
        k.insets = new Insets(0, 0, 0, 12);
        sag.add(kutu, k);
        k.insets = new Insets(0, 0, 0, 0);
        sag.add(oyna, k);
        add(sag, BorderLayout.EAST);
        // Must come after kutu is assigned, because guncelle repaints it and sets its tooltip.
        guncelle();
    }

    JComponent kutuBileseni() { return kutu; }

    /** Önizlemede tuşun durumunu göstermek için; kurulum başlatmaz. */
    void onizlemeDurum(String yazi, String alt, double oran) { oyna.durum(yazi, alt, oran); }

    /**
     * An out-of-range stored index, such as 5 or -1, falls back to index 0 ("26.3").
     */
    Surum secili() {
        int i = depo.sayi("oyun.surum", 0);
        return SURUMLER.get(i >= 0 && i < SURUMLER.size() ? i : 0);
    }

    /** Sürüm listesinin önizlemesi; satırlar seçim yapmaz. */
    JComponent listeOnizleme() {
        // Rows get a no-op action. The highlight compares the raw stored index, so an out-of-range
        // value highlights no row even though secili() falls back to 0.
        JPanel p = new Bilesenler.Kart(null, Tema.PANEL2, 16, true);
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        for (int i = 0; i < SURUMLER.size(); i++)
            p.add(new SurumSatiri(SURUMLER.get(i), i == depo.sayi("oyun.surum", 0), i == 0, () -> {}));
        return p;
    }

    /**
     * The secili() result is unused here; the repaint makes the box read the selection again when
     * it paints.
     */
    void guncelle() {
        secili();
        kutu.repaint();
        sagGuncelle();
    }

    /** Sürüm kutusunun ipucu: seçili sürümün son / toplam oyun süresi. */
    void sagGuncelle() {
        // The key depends on the setting; for example, with "sure.toplam" true and version 26.3,
        // it reads "sure.toplam.26.3". A value of 0 leaves ipucu null, which removes the tooltip.
        Surum s = secili();
        String ipucu = null;
        if (depo.evet("sure.goster", true)) {
            boolean toplam = depo.evet("sure.toplam", false);
            long sn = depo.sayi((toplam ? "sure.toplam." : "sure.son.") + s.ad(), 0);
            if (sn > 0) ipucu = (toplam ? "Toplam oyun süresi: " : "Son oturum: ")
                    + Ayar.sure(sn, depo.evet("sure.saat", false));
        }
        kutu.setToolTipText(ipucu);
    }

    /**
     * Fills the full background and draws a 1 px top edge line; the bar is non-opaque and does not
     * call super.
     */
    @Override protected void paintComponent(Graphics g) {
        g.setColor(Tema.PANEL);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(Tema.KENAR);
        g.fillRect(0, 0, getWidth(), 1);
    }

    // ── Oyna tuşu: üzerine gelince aydınlanır, basınca rölyef çöker ──
    static final class OynaTusu extends JComponent {
        /**
         * Relief depth in pixels: the face is RAF shorter than the component, and the dark base
         * shows below it.
         */
        private static final int RAF = 6;

        private boolean uzerinde, basili;
        /**
         * Null means idle; any non-null value is the busy state that blocks clicks.
         */
        private String yazi; // kurulum başladıktan sonra tuşta yazan hal
        private String alt;
        /**
         * Negative means no progress bar and no percentage.
         */
        private double oran = -1;

        /**
         * Passing null text returns the button to idle with a hand cursor.
         */
        void durum(String yazi, String alt, double oran) {
            this.yazi = yazi; this.alt = alt; this.oran = oran;
            setCursor(Cursor.getPredefinedCursor(yazi == null ? Cursor.HAND_CURSOR : Cursor.WAIT_CURSOR));
            repaint();
        }

        OynaTusu(Runnable eylem) {
            setPreferredSize(new Dimension(248, 66));
            setMaximumSize(getPreferredSize());
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            addMouseListener(new MouseAdapter() {
                @Override public void mouseEntered(MouseEvent e) { uzerinde = true; repaint(); }
                // Leaving the button clears the press, so a release outside it does not fire.
                @Override public void mouseExited(MouseEvent e) { uzerinde = false; basili = false; repaint(); }
                @Override public void mousePressed(MouseEvent e) { basili = true; repaint(); }
                @Override public void mouseReleased(MouseEvent e) {
                    // Fires only if the press began on the button, the release is inside it, and
                    // it is idle.
                    boolean b = basili;
                    basili = false;
                    repaint();
                    // Meşgulken tuş iş görmez: çifte başlamasın.
                    if (b && contains(e.getPoint()) && yazi == null) eylem.run();
                }
            });
        }

        @Override protected void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics.create();
            Tema.yumusak(g);
            int w = getWidth();
            int h = getHeight() - RAF;
            int r = 16;
            // rölyef: basınca yüz iner, altında koyu şerit kalır
            boolean mesgul = yazi != null;
            // The face is pushed down 4 px when busy or pressed, 1 px on hover, and not at all at
            // rest.
            int iner = mesgul ? RAF - 2 : (basili ? RAF - 2 : (uzerinde ? 1 : 0));
            // Dark base drawn at offset RAF, visible as the strip below the face.
            g.setColor(Tema.karistir(Tema.VURGU1, Color.BLACK, 0.45f));
            g.fill(new RoundRectangle2D.Float(0, RAF, w, h, r, r));
            RoundRectangle2D yuz = new RoundRectangle2D.Float(0, iner, w, h, r, r);
            g.setPaint(Tema.gradyan(0, iner, w, h));
            g.fill(yuz);
            if (uzerinde && !mesgul) {
                g.setColor(new Color(255, 255, 255, 22));
                g.fill(yuz);
            }
            if (mesgul) {
                // Meşgulken yüz koyulaşır.
                g.setColor(new Color(0, 0, 0, 70));
                g.fill(yuz);
                // The bar is clipped to the rounded face, and an oran above 1 is capped at full
                // width.
                if (oran >= 0) { // ilerleme çubuğu
                    Shape eski = g.getClip();
                    g.clip(yuz);
                    g.setColor(new Color(255, 255, 255, 40));
                    g.fillRect(0, iner, (int) (w * Math.min(1.0, oran)), h);
                    g.setClip(eski);
                }
                g.setColor(Color.WHITE);
                g.setFont(Tema.baslikFont(700, 15f));
                FontMetrics fm = g.getFontMetrics();
                // The percentage shows only for 0 ≤ oran < 1; for example, 0.374 appends "  %37",
                // and 1.0 shows no number.
                String ust = yazi + (oran >= 0 && oran < 1 ? "  %" + Math.round(oran * 100) : "");
                g.drawString(ust, (w - fm.stringWidth(ust)) / 2, iner + h / 2 - 2);
                if (alt != null) {
                    g.setFont(Tema.font(Font.PLAIN, 11.5f));
                    fm = g.getFontMetrics();
                    String a = alt;
                    // Sığmayan alt yazı kısaltılır.
                    while (fm.stringWidth(a) > w - 24 && a.length() > 4) a = a.substring(0, a.length() - 2);
                    if (!a.equals(alt)) a += "…";
                    g.setColor(new Color(255, 255, 255, 200));
                    g.drawString(a, (w - fm.stringWidth(a)) / 2, iner + h / 2 + 16);
                }
                // Disposed before the early return, since the idle drawing below is skipped.
                g.dispose();
                return;
            }
            // In the idle state a light outline, a triangle and the "Oyna" label are drawn.
            g.setColor(new Color(255, 255, 255, 46));
            g.setStroke(new BasicStroke(1.5f));
            g.draw(new RoundRectangle2D.Float(1, iner + 1, w - 2, h - 2, r, r));
            // metin: küçük beyaz ok + Oyna
            g.setFont(Tema.baslikFont(700, 22f));
            FontMetrics fm = g.getFontMetrics();
            String y = "Oyna";
            // Triangle width plus gap plus text width, centered as one group inside the face.
            int sw = 18, ara = 12, tw = sw + ara + fm.stringWidth(y);
            int x = (w - tw) / 2, cy = iner + h / 2;
            Path2D u = new Path2D.Float();
            u.moveTo(x, cy - 10); u.lineTo(x + sw, cy); u.lineTo(x, cy + 10); u.closePath();
            g.setColor(Color.WHITE);
            g.fill(u);
            g.setColor(new Color(0, 0, 0, 50));
            // Shadow copy drawn 2 px lower before the white text.
            g.drawString(y, x + sw + ara, cy + fm.getAscent() / 2 - 2 + 2);
            g.setColor(Color.WHITE);
            g.drawString(y, x + sw + ara, cy + fm.getAscent() / 2 - 2);
            g.dispose();
        }
    }

    // ── Sürüm kutusu: seçili sürümü gösterir, tıklayınca listeyi açar ──
    final class SurumKutusu extends JComponent {
        private boolean uzerinde;
        /**
         * An inner class, not static, because it uses depo, pencere and secili() from the outer
         * bar.
         */
        SurumKutusu() {
            setPreferredSize(new Dimension(196, 66));
            setMaximumSize(getPreferredSize());
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            addMouseListener(new MouseAdapter() {
                @Override public void mouseEntered(MouseEvent e) { uzerinde = true; repaint(); }
                @Override public void mouseExited(MouseEvent e) { uzerinde = false; repaint(); }
                @Override public void mouseClicked(MouseEvent e) { liste(); }
            });
        }

        /** Sürüm seçici: kutunun üstünde açılan liste. */
        private void liste() {
            // Rows are rebuilt on each open from the current stored index, so the highlight stays
            // up to date.
            JPopupMenu m = new JPopupMenu();
            m.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
            for (int i = 0; i < SURUMLER.size(); i++) {
                final int sira = i;
                // The popup is hidden before the selection is passed to pencere.surumSec.
                m.add(new SurumSatiri(SURUMLER.get(i), i == depo.sayi("oyun.surum", 0), i == 0, () -> {
                    m.setVisible(false);
                    pencere.surumSec(sira);
                }));
            }
            m.pack();
            // A negative y places the popup above the box, with a 6 px gap.
            m.show(this, 0, -m.getPreferredSize().height - 6);
        }

        @Override protected void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics.create();
            Tema.yumusak(g);
            // The bottom 6 px is left for the darker shadow strip drawn under the box.
            int w = getWidth(), h = getHeight() - 6, r = 16;
            g.setColor(Tema.KENAR);
            g.fill(new RoundRectangle2D.Float(0, 6, w, h, r, r));
            g.setColor(uzerinde ? Tema.PANEL3 : Tema.PANEL2);
            g.fill(new RoundRectangle2D.Float(0, 0, w, h, r, r));
            g.setColor(uzerinde ? Tema.saydam(Tema.VURGU2, 140) : Tema.KENAR);
            g.setStroke(new BasicStroke(1f));
            g.draw(new RoundRectangle2D.Float(0.5f, 0.5f, w - 1, h - 1, r, r));

            Surum s = secili();
            g.setFont(Tema.baslikFont(600, 10.5f));
            g.setColor(Tema.SOLUK);
            g.drawString("Sürüm", 18, 22);
            g.setFont(Tema.baslikFont(700, 17f));
            g.setColor(Tema.METIN);
            g.drawString(s.ad(), 18, 44);
            // The name's width places "Fabric" 8 px after it on the same line.
            int adW = g.getFontMetrics().stringWidth(s.ad());

            g.setFont(Tema.baslikFont(600, 11f));
            g.setColor(Tema.VURGU_METIN);
            g.drawString("Fabric", 18 + adW + 8, 43);

            // Aşağı ok: kutunun sağ ucunda
            int ox = w - 30, oy = h / 2;
            // The chevron is 12 px wide and sits 30 px from the right edge, centered vertically on
            // the face.
            Path2D ok = new Path2D.Float();
            ok.moveTo(ox, oy - 3); ok.lineTo(ox + 6, oy + 3); ok.lineTo(ox + 12, oy - 3);
            g.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.setColor(Tema.SOLUK);
            g.draw(ok);

            g.dispose();
        }
    }

    /** Sürüm listesindeki bir satır — hangisinin seçili, hangisinin önerilen olduğu göze çarpar. */
    private static final class SurumSatiri extends JComponent {
        private final Surum s;
        private final boolean secili, onerilen;
        private boolean uzerinde;
        SurumSatiri(Surum s, boolean secili, boolean onerilen, Runnable sec) {
            this.s = s; this.secili = secili; this.onerilen = onerilen;
            setPreferredSize(new Dimension(260, 46));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            addMouseListener(new MouseAdapter() {
                @Override public void mouseEntered(MouseEvent e) { uzerinde = true; repaint(); }
                @Override public void mouseExited(MouseEvent e) { uzerinde = false; repaint(); }
                // The row runs its action on mouse release, without a separate click event.
                @Override public void mouseReleased(MouseEvent e) { sec.run(); }
            });
        }
        @Override protected void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics.create();
            Tema.yumusak(g);
            int w = getWidth(), h = getHeight();
            // A background is drawn only for the selected or hovered row; the selected color wins.
            if (secili || uzerinde) {
                g.setColor(secili ? Tema.VURGU_ZEMIN : Tema.PANEL3);
                g.fill(new RoundRectangle2D.Float(0, 1, w, h - 2, 12, 12));
            }
            g.setFont(Tema.baslikFont(700, 14f));
            g.setColor(secili ? Tema.VURGU_METIN : Tema.METIN);
            g.drawString(s.ad(), 14, 21);
            g.setFont(Tema.font(Font.PLAIN, 11.5f));
            g.setColor(Tema.SOLUK);
            g.drawString(s.alt(), 14, 37);
            if (onerilen) {
                String e = "Önerilen";
                g.setFont(Tema.baslikFont(700, 10.5f));
                FontMetrics fm = g.getFontMetrics();
                // The badge is 16 px wider than its text and right-aligned 10 px from the row
                // edge.
                int ew = fm.stringWidth(e) + 16, ex = w - ew - 10;
                g.setColor(Tema.saydam(Tema.VURGU2, 50));
                g.fill(new RoundRectangle2D.Float(ex, h / 2f - 11, ew, 22, 22, 22));
                g.setColor(Tema.VURGU_METIN);
                g.drawString(e, ex + 8, h / 2 + fm.getAscent() / 2 - 1);
            }
            g.dispose();
        }
    }
}
