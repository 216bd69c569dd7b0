/*
 * Builds the launcher's mods page as a Swing panel that lists the mods of the selected game
 * version and lets the user add, switch on or off, and remove mods. Each version has one cached
 * ModProfili, and the shared ModListesi is fetched once on a single background thread. Long work
 * (list fetch, profile sync, adding a mod, Modrinth prefetch) runs on that thread, and results
 * come back to the event thread through invokeLater. Every state change ends in ciz(), which
 * throws away the child components and rebuilds either the list view or the add view from the
 * fields. The mesgul flag marks running work and makes the mouse handlers ignore clicks until it
 * clears.
 */
package net.prilania.launcher;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/** Modlar sayfası: Prilania paketi ve kullanıcının eklediği modlar. */
final class ModlarSayfasi extends JPanel {

    /**
     * One daemon worker runs all background jobs in submission order, so a sync, an add and a
     * metadata prefetch never overlap, and a job submitted while another runs waits in the queue;
     * being daemon, it does not keep the JVM alive on exit.
     */
    private static final java.util.concurrent.ExecutorService isYurutucu =
            java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "modlar");
                t.setDaemon(true);
                return t;
            });

    private final AnaPencere pencere;
    private final Depo depo;
    /** Sürüm başına mod profili. Prilania yalnız seçili sürümü gösterir. */
    private final java.util.Map<String, ModProfili> profiller = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Versions synced during this session; goruldu() syncs only versions missing here, and adding
     * a mod removes its version so the next view syncs it again. It is only changed inside
     * invokeLater blocks.
     */
    private final java.util.Set<String> esitlenen = new java.util.HashSet<>();
    /**
     * Written by the worker and read on the event thread, hence volatile; it stays null until the
     * first fetch succeeds and is then reused rather than fetched again.
     */
    private volatile ModListesi liste;
    /**
     * True from the moment a sync or add is started until its invokeLater callback clears it; the
     * version selector, switches, remove links and add buttons ignore clicks while it is set.
     */
    private volatile boolean mesgul;
    /**
     * Progress text shown on the strip while busy; set to null when work ends so the strip falls
     * back to its own wording.
     */
    private String durumMetni = "Hazırlanıyor";
    /**
     * Step counters from the progress callback; durumN of 0 hides the progress bar.
     */
    private int durumI, durumN;
    /**
     * Replaced with a fresh list after each sync, never shared, and it decides both the strip's
     * height and its warning rows.
     */
    private List<String> uyarilar = new java.util.ArrayList<>();
    /**
     * Chooses which view ciz() builds: true for the add grid, false for the installed list.
     */
    private boolean ekleGorunumu;
    /**
     * Search text kept across rebuilds so returning to the add view restores the last query.
     */
    private String arama = "";
    /**
     * Strip of the latest list view, kept so durum() can repaint it without a full rebuild; null
     * until listeCiz first runs.
     */
    private DurumSeridi serit;

    /**
     * Only draws the first view; no sync starts here, that waits for goruldu() or surumDegisti().
     */
    ModlarSayfasi(AnaPencere pencere, Depo depo) {
        this.pencere = pencere;
        this.depo = depo;
        setOpaque(false);
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        ciz();
    }

    /** Seçili oyun sürümünün adı. */
    private String mevcutSurum() {
        // Falls back to the first entry of SURUMLER while the window has no play bar yet, so the
        // page can draw before it exists.
        return pencere.oynaCubugu == null
                ? OynaCubugu.SURUMLER.get(0).ad()
                : pencere.oynaCubugu.secili().ad();
    }

    private ModProfili mevcutProfil() {
        return profilAl(mevcutSurum());
    }

    ModProfili profilAl(String surum) {
        // computeIfAbsent on the concurrent map hands the worker thread and the event thread the
        // same profile for a version name, created once and kept for the panel's life.
        return profiller.computeIfAbsent(surum, x -> new ModProfili(depo, x));
    }

    /** Modları eşitler ve oyun için gerekenleri hazırlar. */
    ModProfili.Sonuc oyunIcinEsitle(String surum, ModProfili.Ilerleme ilerleme) throws Exception {
        ModProfili profil = profilAl(surum);
        // Submits the whole job to the shared worker and waits on get(), so the caller's thread
        // blocks until the sync and game preparation finish; a failure inside reaches the caller
        // wrapped in an ExecutionException.
        ModProfili.Sonuc sonuc = isYurutucu.submit(() -> {
            if (liste == null) liste = ModListesi.getir(depo);
            ModProfili.Sonuc yerelSonuc = profil.esitle(liste, ilerleme);
            List<String> hatalar = new java.util.ArrayList<>(yerelSonuc.hatalar());
            // Errors from OyunHazirlik are appended after the sync errors in a new list, while the
            // moved foreign files from the sync pass through unchanged.
            hatalar.addAll(OyunHazirlik.hazirla(profil.kok, liste, surum, ilerleme));
            return new ModProfili.Sonuc(hatalar, yerelSonuc.yabancilar());
        }).get();
        // The page state is updated later on the event thread, and the page is redrawn only if the
        // user is still on the version that was synced; the result is returned without waiting for
        // that.
        SwingUtilities.invokeLater(() -> {
            esitlenen.add(surum);
            uyarilar = new java.util.ArrayList<>(sonuc.hatalar());
            if (!sonuc.yabancilar().isEmpty())
                uyarilar.add("Listede olmayan " + sonuc.yabancilar().size()
                        + " dosya kapatıldı ve mods-devre-disi klasörüne taşındı: "
                        + String.join(", ", sonuc.yabancilar()));
            if (surum.equals(mevcutSurum())) ciz();
        });
        return sonuc;
    }

    boolean mesgul() { return mesgul; }

    void goruldu() {
        // A version is synced at most once per session unless adding a mod has cleared it from
        // esitlenen.
        if (!esitlenen.contains(mevcutSurum())) esitle();
    }

    void surumDegisti() {
        // A version change always returns to the list view before redrawing.
        ekleGorunumu = false;
        ciz();
        // Yalnız sayfa görünürken ya da profil kurulu değilken eşitle.
        if (isShowing() || !mevcutProfil().kurulu()) goruldu();
    }

    /** Mod listesini alır ve seçili sürümün profilini arka planda eşitler. */
    void esitle() {
        // Check and set both run on the event thread, so a second call during a running sync is
        // dropped, not queued.
        if (mesgul) return;
        mesgul = true;
        String surum = mevcutSurum();
        ModProfili profil = mevcutProfil();
        // Total 0 puts up the status text without a progress bar until the profile reports steps.
        durum("Mod listesi alınıyor", 0, 0);
        isYurutucu.submit(() -> {
            try {
                if (liste == null) liste = ModListesi.getir(depo);
                // The progress callback is invoked on the worker, so each update is posted to the
                // event thread before touching the fields.
                ModProfili.Sonuc sonuc = profil.esitle(liste, (mesaj, i, n) ->
                        SwingUtilities.invokeLater(() -> durum(mesaj, i, n)));
                // On success the busy flag clears, the version is marked synced, and warnings
                // become this run's errors plus one line naming files moved out of the mods
                // folder; clearing durumMetni lets the strip show the summary.
                SwingUtilities.invokeLater(() -> {
                    mesgul = false;
                    esitlenen.add(surum);
                    uyarilar = new java.util.ArrayList<>(sonuc.hatalar());
                    if (!sonuc.yabancilar().isEmpty())
                        uyarilar.add("Listede olmayan " + sonuc.yabancilar().size()
                                + " dosya kapatıldı ve mods-devre-disi klasörüne taşındı: "
                                + String.join(", ", sonuc.yabancilar()));
                    durumMetni = null;
                    ciz();
                });
            } catch (RuntimeException e) {
                SwingUtilities.invokeLater(() -> {
                    mesgul = false;
                    uyarilar = List.of("Mod listesi alınamadı: " + e.getMessage());
                    durumMetni = null;
                    ciz();
                });
            }
        });
    }

    private void durum(String mesaj, int i, int n) {
        // Only the strip repaints, so frequent progress updates avoid rebuilding the page.
        durumMetni = mesaj; durumI = i; durumN = n;
        if (serit != null) serit.repaint();
    }

    private void ciz() {
        // Every child is recreated, so hover state, loaded icons and hit rectangles of the rows
        // and cards start over after each call.
        removeAll();
        if (ekleGorunumu) ekleCiz(); else listeCiz();
        revalidate(); repaint();
    }

    private void listeCiz() {
        ModProfili profil = mevcutProfil();
        var kayitlar = profil.kayitlar();
        // Counts entries whose acik flag is set, for the header's "mods open" figure.
        long acik = kayitlar.stream().filter(k -> k.acik).count();
        add(ustKart("Modlar", "Minecraft " + mevcutSurum() + "  ·  Fabric  ·  " + acik + " mod açık", true));
        add(Box.createVerticalStrut(14));

        // The strip's height is fixed from uyarilar when it is created, so a new warning count
        // only shows after the next ciz().
        serit = new DurumSeridi();
        add(sar(serit));
        add(Box.createVerticalStrut(22));

        var paket = new java.util.ArrayList<ModProfili.Kayit>();
        var eklenen = new java.util.ArrayList<ModProfili.Kayit>();
        var yardimci = new java.util.ArrayList<ModProfili.Kayit>();
        // Entries are split by kaynak: PAKET to the pack section, EKLENEN to the user section, and
        // every other source to the helper-library line.
        for (var x : kayitlar) switch (x.kaynak) {
            case PAKET -> paket.add(x);
            case EKLENEN -> eklenen.add(x);
            default -> yardimci.add(x);
        }

        add(bolum("Prilania paketi", paket.size() + " mod"));
        add(Box.createVerticalStrut(10));
        // An empty pack reads as being installed while busy and as not installed yet otherwise.
        if (paket.isEmpty())
            add(sar(Bilesenler.etiket(mesgul ? "Paket kuruluyor…" : "Paket henüz kurulmadı.", Font.PLAIN, 13.5f, Tema.SOLUK)));
        for (var x : paket) { add(sar(new ModSatiri(x))); add(Box.createVerticalStrut(8)); }

        add(Box.createVerticalStrut(18));
        // A null right-hand label hides the count when the user has added nothing.
        add(bolum("Eklediğin modlar", eklenen.isEmpty() ? null : eklenen.size() + " mod"));
        add(Box.createVerticalStrut(10));
        if (eklenen.isEmpty())
            add(sar(Bilesenler.etiket("Eklenmiş mod yok.", Font.PLAIN, 13.5f, Tema.SOLUK)));
        for (var x : eklenen) { add(sar(new ModSatiri(x))); add(Box.createVerticalStrut(8)); }

        // Helper libraries get a single HTML label rather than rows, with closed ones tagged
        // "(kapalı)".
        if (!yardimci.isEmpty()) {
            add(Box.createVerticalStrut(18));
            List<String> ad = new java.util.ArrayList<>();
            for (var x : yardimci) ad.add(x.ad + (x.acik ? "" : " (kapalı)"));
            JLabel l = Bilesenler.etiket("<html><b>Yardımcı kütüphaneler:</b> " + String.join(", ", ad) + "</html>",
                    Font.PLAIN, 12.5f, Tema.SOLUK);
            add(sar(l));
        }
    }

    private void ekleCiz() {
        add(ustKart("Mod ekle", "Minecraft " + mevcutSurum() + "  ·  Fabric", false));
        add(Box.createVerticalStrut(14));

        // Seeded with the saved query so a rebuild keeps what was typed.
        JTextField ara = new JTextField(arama);
        ara.putClientProperty("JTextField.placeholderText", "Mod ara");
        ara.putClientProperty("JTextField.padding", new Insets(0, 12, 0, 12));
        ara.setFont(Tema.font(Font.PLAIN, 14f));
        ara.setPreferredSize(new Dimension(400, 44));

        // Zero rows means the grid grows downward in two columns with 16 px gaps.
        JPanel izgara = new JPanel(new GridLayout(0, 2, 16, 16));
        izgara.setOpaque(false);

        // Rebuilds the grid from the allowed ids of the mod list, marking a card as installed when
        // a profile entry has the same slug. The lowercased query must appear in the lowercased
        // display name or in the raw id; for example "chest" keeps a project named "Fast Chest".
        Runnable doldur = () -> {
            izgara.removeAll();
            java.util.Set<String> kurulu = new java.util.HashSet<>();
            for (var x : mevcutProfil().kayitlar()) if (x.slug != null) kurulu.add(x.slug);
            String aranan = arama.toLowerCase(Locale.ROOT);
            int n = 0;
            // With no list fetched yet the loop has nothing to show and the grid shows only the
            // no-match label.
            for (String id : (liste == null ? List.<String>of() : liste.izinli())) {
                Modrinth.Proje p = Modrinth.proje(id);
                // Falls back to the id until Modrinth metadata for it is cached.
                String ad = p == null ? id : p.ad();
                if (!aranan.isEmpty()
                        && !ad.toLowerCase(Locale.ROOT).contains(aranan)
                        && !id.contains(aranan)) continue;
                izgara.add(new EkleKarti(id, kurulu.contains(id)));
                n++;
            }
            // The no-match label becomes the grid's single cell.
            if (n == 0) izgara.add(Bilesenler.etiket("Eşleşen mod yok.", Font.PLAIN, 13.5f, Tema.SOLUK));
            izgara.revalidate(); izgara.repaint();
        };

        // Each insert, remove or attribute change stores the trimmed text and refills the grid on
        // the spot.
        ara.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
            private void guncelle() { arama = ara.getText().trim(); doldur.run(); }
            public void insertUpdate(javax.swing.event.DocumentEvent e) { guncelle(); }
            public void removeUpdate(javax.swing.event.DocumentEvent e) { guncelle(); }
            public void changedUpdate(javax.swing.event.DocumentEvent e) { guncelle(); }
        });
        add(sar(ara));
        add(Box.createVerticalStrut(16));
        izgara.setAlignmentX(LEFT_ALIGNMENT);
        add(izgara);
        doldur.run();

        // If any allowed id has no cached metadata, all of them are fetched on the worker; a
        // failed fetch is ignored and the grid is refilled anyway, still showing ids where names
        // are missing.
        if (liste != null && liste.izinli().stream().anyMatch(i -> Modrinth.proje(i) == null)) {
            List<String> l = liste.izinli();
            isYurutucu.submit(() -> {
                try { Modrinth.projeler(l); } catch (IOException ignored) {}
                // Refilled only if the add view is still open, since leaving it has already
                // detached this grid.
                SwingUtilities.invokeLater(() -> { if (ekleGorunumu) doldur.run(); });
            });
        }
    }

    /** Seçili sürüme modu ekler ve profili yeniden eşitlenecek olarak işaretler. */
    void ekleSimdi(String slug) throws IOException {
        // Runs on the caller's thread; dropping the version from esitlenen makes the next
        // goruldu() sync it again.
        mevcutProfil().ekle(liste, slug);
        esitlenen.remove(mevcutSurum());
    }

    Path modKlasoru() { return mevcutProfil().mods; }
    void ekleAc() { ekleGorunumu = true; ciz(); }

    // --- yardımcılar ---

    private static JComponent sar(JComponent bilesen) {
        // A maximum height equal to the preferred height lets the vertical BoxLayout stretch the
        // component across the width but never taller.
        bilesen.setAlignmentX(LEFT_ALIGNMENT);
        bilesen.setMaximumSize(new Dimension(Integer.MAX_VALUE, bilesen.getPreferredSize().height));
        return bilesen;
    }

    /**
     * Section header with a bold title on the left and an optional grey label on the right,
     * omitted when sag is null.
     */
    private static JComponent bolum(String ad, String sag) {
        JPanel p = new JPanel(new BorderLayout());
        p.setOpaque(false);
        p.add(Bilesenler.poppins(ad, 700, 16f), BorderLayout.WEST);
        if (sag != null) p.add(Bilesenler.etiket(sag, Font.BOLD, 12.5f, Tema.SOLUK), BorderLayout.EAST);
        return sar(p);
    }

    /**
     * The liste flag chooses the list view's controls (version selector, open folder, add mod) or
     * the add view's single back button.
     */
    private JComponent ustKart(String baslik, String alt, boolean liste) {
        Bilesenler.Kart kart = new Bilesenler.Kart(new BorderLayout(16, 0), null, 22, true);
        kart.setBorder(BorderFactory.createEmptyBorder(20, 24, 20, 20));
        JPanel sol = new JPanel(); sol.setOpaque(false);
        sol.setLayout(new BoxLayout(sol, BoxLayout.Y_AXIS));
        sol.add(Bilesenler.sol(Bilesenler.poppins(baslik, 700, 21f)));
        sol.add(Box.createVerticalStrut(4));
        sol.add(Bilesenler.sol(Bilesenler.etiket(alt, Font.PLAIN, 13f, Tema.SOLUK)));
        kart.add(sol, BorderLayout.CENTER);

        JPanel sag = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
        sag.setOpaque(false);
        if (liste) {
            sag.add(new SurumSecici());
            Bilesenler.IkinciButon klasor = new Bilesenler.IkinciButon("Klasörü aç");
            klasor.setPreferredSize(new Dimension(118, 42));
            klasor.addActionListener(e -> klasorAc());
            sag.add(klasor);
            Bilesenler.AnaButon ekle = new Bilesenler.AnaButon("Mod ekle");
            ekle.setPreferredSize(new Dimension(118, 42));
            ekle.addActionListener(e -> ekleAc());
            sag.add(ekle);
        } else {
            Bilesenler.IkinciButon geri = new Bilesenler.IkinciButon("‹  Modlar");
            geri.setPreferredSize(new Dimension(118, 42));
            // Going back rebuilds the list first, then syncs if any entry still has no resolved
            // surumId, as happens after a mod was just added.
            geri.addActionListener(e -> {
                ekleGorunumu = false;
                ciz();
                // Sürümü henüz belirlenmemiş kayıt varsa eşitle.
                if (mevcutProfil().kayitlar().stream().anyMatch(
                        x -> x.surumId == null || x.surumId.isEmpty())) esitle();
            });
            sag.add(geri);
        }
        // Wrapping the button row in a GridBagLayout panel centres it vertically inside the card.
        JPanel dikey = new JPanel(new GridBagLayout()); dikey.setOpaque(false);
        dikey.add(sag);
        kart.add(dikey, BorderLayout.EAST);
        return sar(kart);
    }

    /** Segmentli sürüm seçici. */
    private final class SurumSecici extends JComponent {
        SurumSecici() {
            setPreferredSize(new Dimension(250, 42));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            addMouseListener(new java.awt.event.MouseAdapter() {
                public void mousePressed(java.awt.event.MouseEvent e) {
                    // The version stays fixed while work runs so a sync never switches versions
                    // halfway.
                    if (mesgul) return;
                    int n = OynaCubugu.SURUMLER.size();
                    // Maps the click to a segment across the width minus a 4 px inset on each
                    // side, clamped to valid indexes; with width 250 and three versions, x = 130
                    // gives 126 * 3 / 242 = 1, the second segment. Math.max(1, …) avoids a
                    // division by zero on a very narrow component.
                    int i = Math.min(n - 1, Math.max(0, (e.getX() - 4) * n / Math.max(1, getWidth() - 8)));
                    pencere.surumSec(i);
                }
            });
        }

        @Override protected void paintComponent(Graphics gOrijinal) {
            Graphics2D g = (Graphics2D) gOrijinal.create(); Tema.yumusak(g);
            int w = getWidth(), h = getHeight(), n = OynaCubugu.SURUMLER.size();
            g.setColor(Tema.PANEL2);
            g.fill(new java.awt.geom.RoundRectangle2D.Float(0, 0, w, h, h, h));
            g.setColor(Tema.KENAR);
            g.draw(new java.awt.geom.RoundRectangle2D.Float(.5f, .5f, w - 1, h - 1, h, h));
            // Each segment gets an equal share of the inner width, and the selected one is filled
            // with an accent pill.
            float pw = (w - 8f) / n;
            g.setFont(Tema.baslikFont(600, 13f));
            FontMetrics fm = g.getFontMetrics();
            String secili = mevcutSurum();
            for (int i = 0; i < n; i++) {
                float x = 4 + i * pw;
                String s = OynaCubugu.SURUMLER.get(i).ad();
                boolean bu = s.equals(secili);
                if (bu) {
                    g.setColor(Tema.VURGU1);
                    g.fill(new java.awt.geom.RoundRectangle2D.Float(x, 4, pw, h - 8, h - 8, h - 8));
                }
                g.setColor(bu ? Color.WHITE : Tema.SOLUK);
                // Text is centred in its segment horizontally and, by ascent minus descent,
                // vertically.
                g.drawString(s, x + (pw - fm.stringWidth(s)) / 2, (h + fm.getAscent() - fm.getDescent()) / 2f);
            }
            g.dispose();
        }
    }

    // --- ilerleme ve uyarı şeridi ---

    private final class DurumSeridi extends JComponent {
        /**
         * 52 px for the status line plus 22 px per warning row.
         */
        DurumSeridi() { setPreferredSize(new Dimension(800, 52 + Math.max(0, uyarilar.size()) * 22)); }

        @Override protected void paintComponent(Graphics gOrijinal) {
            Graphics2D g = (Graphics2D) gOrijinal.create(); Tema.yumusak(g);
            int w = getWidth(), h = getHeight();
            g.setColor(Tema.PANEL);
            g.fill(new java.awt.geom.RoundRectangle2D.Float(0, 0, w, h, 16, 16));
            g.setColor(Tema.KENAR);
            g.draw(new java.awt.geom.RoundRectangle2D.Float(.5f, .5f, w - 1, h - 1, 16, 16));

            boolean calisiyor = mesgul;
            // While busy the strip shows the progress text or a generic "working"; when idle it
            // shows "up to date" or the number of warnings, with a matching dot colour below.
            String m = calisiyor ? (durumMetni == null ? "Çalışıyor" : durumMetni)
                    : uyarilar.isEmpty() ? "Paket güncel" : uyarilar.size() + " uyarı";
            g.setColor(calisiyor ? Tema.VURGU2 : uyarilar.isEmpty() ? new Color(0x3DDC84) : Tema.SARI);
            g.fill(new Ellipse2D.Float(20, 21, 10, 10));
            g.setFont(Tema.baslikFont(600, 13.5f));
            g.setColor(Tema.METIN);
            g.drawString(m, 42, 31);

            // The filled part is proportional to durumI / durumN, with at least 8 px so a zero
            // step still shows; at 3 of 12 it is 260 * 3 / 12 = 65 px.
            if (calisiyor && durumN > 0) {
                int bx = w - 320, bw = 260;
                g.setColor(Tema.PANEL3);
                g.fill(new java.awt.geom.RoundRectangle2D.Float(bx, 22, bw, 8, 8, 8));
                g.setPaint(Tema.gradyan(bx, 22, bw, 8));
                g.fill(new java.awt.geom.RoundRectangle2D.Float(bx, 22,
                        Math.max(8, (float) (bw * durumI) / durumN), 8, 8, 8));
                g.setFont(Tema.font(Font.BOLD, 12));
                g.setColor(Tema.SOLUK);
                g.drawString(durumI + "/" + durumN, bx + bw + 12, 31);
            }

            g.setFont(Tema.font(Font.PLAIN, 12.5f));
            int y = 56;
            for (String u : uyarilar) {
                g.setColor(Tema.SARI);
                FontMetrics fm = g.getFontMetrics();
                String s = u;
                while (fm.stringWidth(s) > w - 60 && s.length() > 10) s = s.substring(0, s.length() - 2);
                if (!s.equals(u)) s += "…";
                g.drawString(s, 42, y);
                y += 22;
            }
            g.dispose();
        }
    }

    // --- mod satırı ---

    private final class ModSatiri extends JComponent {
        /**
         * anahtar and kaldir are hit areas set during painting and null where that control is
         * absent, so clicks before the first paint do nothing.
         */
        private final ModProfili.Kayit k;
        private BufferedImage im;
        private boolean uzerinde;
        private Rectangle anahtar, kaldir;

        ModSatiri(ModProfili.Kayit k) {
            this.k = k;
            setPreferredSize(new Dimension(800, 76));
            // The icon arrives asynchronously; the callback stores it and repaints this row.
            Uzak.gorsel(k.simge, 96, g -> { im = g; repaint(); });
            addMouseListener(new java.awt.event.MouseAdapter() {
                @Override public void mouseEntered(java.awt.event.MouseEvent e) { uzerinde = true; repaint(); }
                @Override public void mouseExited(java.awt.event.MouseEvent e) { uzerinde = false; repaint(); }
                @Override public void mouseClicked(java.awt.event.MouseEvent e) {
                    if (mesgul) return;
                    if (anahtar != null && anahtar.contains(e.getPoint())) degistir();
                    else if (kaldir != null && kaldir.contains(e.getPoint())) kaldir();
                }
            });
            addMouseMotionListener(new java.awt.event.MouseAdapter() {
                @Override public void mouseMoved(java.awt.event.MouseEvent e) {
                    boolean el = anahtar != null && anahtar.contains(e.getPoint())
                            || kaldir != null && kaldir.contains(e.getPoint());
                    setCursor(Cursor.getPredefinedCursor(el ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
                }
            });
        }

        private void degistir() {
            // Flips the user's request flag; turning a mod off is refused while other mods list it
            // as required.
            boolean yeni = !k.istek;
            if (!yeni) {
                List<String> gerekli = mevcutProfil().gerektirenler(k.projeId);
                if (!gerekli.isEmpty()) {
                    hata(k.ad + " şu modlar için gerekli: " + String.join(", ", gerekli) + ". Önce onları kapat.");
                    return;
                }
            }
            // The page is rebuilt even after a failed change, so it shows what the profile
            // actually holds.
            try { mevcutProfil().ac(k.projeId, yeni); } catch (IOException e) { hata("Değiştirilemedi: " + e.getMessage()); }
            ciz();
        }

        private void kaldir() {
            // Removal is followed by a rebuild and then a sync of the version.
            try { mevcutProfil().kaldir(k.projeId); } catch (IOException e) { hata("Kaldırılamadı: " + e.getMessage()); }
            ciz();
            esitle();
        }

        @Override protected void paintComponent(Graphics gOrijinal) {
            Graphics2D g = (Graphics2D) gOrijinal.create(); Tema.yumusak(g);
            int w = getWidth(), h = getHeight();
            g.setColor(uzerinde ? Tema.karistir(Tema.PANEL, Tema.METIN, 0.03f) : Tema.PANEL);
            g.fill(new java.awt.geom.RoundRectangle2D.Float(0, 0, w, h, 18, 18));
            g.setColor(Tema.KENAR);
            g.draw(new java.awt.geom.RoundRectangle2D.Float(.5f, .5f, w - 1, h - 1, 18, 18));

            simgeCiz(g, im, k.ad, 16, 14, 48);

            int sagAlan = 200; // sağda anahtar için ayrılan alan
            g.setFont(Tema.baslikFont(700, 15f));
            g.setColor(k.acik ? Tema.METIN : Tema.SOLUK);
            g.drawString(k.ad, 80, 34);
            int adW = g.getFontMetrics().stringWidth(k.ad);
            g.setFont(Tema.font(Font.PLAIN, 11.5f));
            g.setColor(Tema.SOLUK2);
            // Version number sits 10 px after the name, cut to 220 px.
            g.drawString(kisalt(g.getFontMetrics(), k.surumNo, 220), 80 + adW + 10, 34);

            g.setFont(Tema.font(Font.PLAIN, 12.5f));
            g.setColor(Tema.SOLUK);
            // Description from the mod list wins over the entry's own, cut to leave room for the
            // controls on the right.
            g.drawString(kisalt(g.getFontMetrics(), aciklama(k.slug, k.aciklama), w - 80 - sagAlan - 20), 80, 55);

            // Switch geometry: 46 by 26 px, 20 px from the right edge and vertically centred.
            int ax = w - 20 - 46, ay = h / 2 - 13;
            // Required mods get a label instead of a switch; a null anahtar makes clicks on that
            // area do nothing.
            if (k.zorunlu) {
                anahtar = null;
                hap(g, "Zorunlu", w - 20, h / 2, Tema.saydam(Tema.VURGU2, 45), Tema.VURGU_METIN);
            } else {
                // Hit area reaches 4 px past the switch on every side.
                anahtar = new Rectangle(ax - 4, ay - 4, 54, 34);
                g.setColor(k.istek ? Tema.VURGU1 : Tema.PANEL3);
                if (k.istek) g.setPaint(Tema.gradyan(ax, ay, 46, 26));
                g.fill(new java.awt.geom.RoundRectangle2D.Float(ax, ay, 46, 26, 26, 26));
                g.setColor(Color.WHITE);
                g.fill(new Ellipse2D.Float(k.istek ? ax + 23 : ax + 3, ay + 3, 20, 20));
                // A mod that was not requested but is still open is enabled for another mod, and
                // says so beside the switch.
                if (!k.istek && k.acik) {
                    g.setFont(Tema.font(Font.PLAIN, 11.5f));
                    g.setColor(Tema.SOLUK);
                    String s = "Başka mod için açık";
                    g.drawString(s, ax - 14 - g.getFontMetrics().stringWidth(s), h / 2 + 4);
                }
            }

            // Only user-added mods get a remove link, placed left of the switch position even for
            // required entries.
            if (k.kaynak == ModProfili.Kaynak.EKLENEN) {
                g.setFont(Tema.baslikFont(600, 12.5f));
                FontMetrics fm = g.getFontMetrics();
                String s = "Kaldır";
                int sx = ax - 22 - fm.stringWidth(s);
                kaldir = new Rectangle(sx - 6, h / 2 - 14, fm.stringWidth(s) + 12, 28);
                g.setColor(Tema.KIRMIZI);
                g.drawString(s, sx, h / 2 + 5);
            } else kaldir = null;
            g.dispose();
        }
    }

    /**
     * Draws a pill whose right edge is at xSag, 20 px wider than the text and 26 px tall, centred
     * on yOrta.
     */
    private static void hap(Graphics2D g, String s, int xSag, int yOrta, Color zemin, Color yazi) {
        g.setFont(Tema.baslikFont(700, 11.5f));
        FontMetrics fm = g.getFontMetrics();
        int ew = fm.stringWidth(s) + 20, ex = xSag - ew;
        g.setColor(zemin);
        g.fill(new java.awt.geom.RoundRectangle2D.Float(ex, yOrta - 13, ew, 26, 26, 26));
        g.setColor(yazi);
        g.drawString(s, ex + 10, yOrta + fm.getAscent() / 2 - 1);
    }

    // --- ekleme kartı ---

    private final class EkleKarti extends JComponent {
        /**
         * kurulu is fixed when the card is built; yok is set after a failed add and lasts until
         * the next rebuild recreates the card.
         */
        private final String id;
        private final boolean kurulu;
        private BufferedImage im;
        private boolean uzerinde, yok;
        private Rectangle dugme;

        EkleKarti(String id, boolean kurulu) {
            this.id = id; this.kurulu = kurulu;
            setPreferredSize(new Dimension(400, 98));
            Modrinth.Proje p = Modrinth.proje(id);
            if (p != null) Uzak.gorsel(p.simge(), 96, g -> { im = g; repaint(); });
            addMouseListener(new java.awt.event.MouseAdapter() {
                @Override public void mouseEntered(java.awt.event.MouseEvent e) { uzerinde = true; repaint(); }
                @Override public void mouseExited(java.awt.event.MouseEvent e) { uzerinde = false; repaint(); }
                @Override public void mouseClicked(java.awt.event.MouseEvent e) {
                    // Adding starts only on the button, and only if the mod is not already
                    // installed, has not failed before, and nothing else is running.
                    if (dugme != null && dugme.contains(e.getPoint()) && !kurulu && !yok && !mesgul) ekle();
                }
            });
            addMouseMotionListener(new java.awt.event.MouseAdapter() {
                @Override public void mouseMoved(java.awt.event.MouseEvent e) {
                    boolean el = dugme != null && dugme.contains(e.getPoint()) && !kurulu && !yok;
                    setCursor(Cursor.getPredefinedCursor(el ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
                }
            });
        }

        private void ekle() {
            // The busy flag is set on the event thread before the job is queued. On success the
            // version loses its synced mark and the page is rebuilt with the card as installed; on
            // failure only this card turns to "not in this version" and the message is shown.
            mesgul = true;
            String surum = mevcutSurum();
            isYurutucu.submit(() -> {
                try {
                    mevcutProfil().ekle(liste, id);
                    SwingUtilities.invokeLater(() -> {
                        mesgul = false;
                        esitlenen.remove(surum);
                        ciz();
                    });
                } catch (IOException e) {
                    SwingUtilities.invokeLater(() -> {
                        mesgul = false; yok = true; repaint();
                        hata(e.getMessage());
                    });
                }
            });
        }

        @Override protected void paintComponent(Graphics gOrijinal) {
            Graphics2D g = (Graphics2D) gOrijinal.create(); Tema.yumusak(g);
            int w = getWidth(), h = getHeight();
            g.setColor(uzerinde ? Tema.karistir(Tema.PANEL, Tema.METIN, 0.03f) : Tema.PANEL);
            g.fill(new java.awt.geom.RoundRectangle2D.Float(0, 0, w, h, 20, 20));
            g.setColor(uzerinde ? Tema.saydam(Tema.VURGU2, 110) : Tema.KENAR);
            g.draw(new java.awt.geom.RoundRectangle2D.Float(.5f, .5f, w - 1, h - 1, 20, 20));

            // Looked up on every paint so the name and description appear once the prefetch fills
            // the cache.
            Modrinth.Proje p = Modrinth.proje(id);
            String ad = p == null ? id : p.ad();
            simgeCiz(g, im, ad, 18, 18, 56);

            g.setFont(Tema.baslikFont(700, 15.5f));
            g.setColor(Tema.METIN);
            g.drawString(kisalt(g.getFontMetrics(), ad, w - 92 - 130), 90, 40);

            g.setFont(Tema.font(Font.PLAIN, 12.5f));
            g.setColor(Tema.SOLUK);
            String ac = aciklama(id, p == null ? "" : p.aciklama());
            FontMetrics fm = g.getFontMetrics();
            // Description wraps to at most two lines inside the text column.
            List<String> satir = sar(fm, ac, w - 90 - 20, 2);
            int y = 64;
            for (String s : satir) { g.drawString(s, 90, y); y += 18; }

            // Installed wins over failed, which wins over the normal add label.
            String d = kurulu ? "Eklendi" : yok ? "Bu sürümde yok" : "Ekle";
            g.setFont(Tema.baslikFont(700, 12.5f));
            fm = g.getFontMetrics();
            // Button is the text width plus 32 px, placed 16 px from the top right; its rectangle
            // is the click target.
            int dw = fm.stringWidth(d) + 32, dh = 34, dx = w - dw - 16, dy = 16;
            dugme = new Rectangle(dx, dy, dw, dh);
            Shape s = new java.awt.geom.RoundRectangle2D.Float(dx, dy, dw, dh, 12, 12);
            if (kurulu || yok) {
                g.setColor(Tema.PANEL2);
                g.fill(s);
                g.setColor(Tema.SOLUK);
            } else {
                g.setPaint(Tema.gradyan(dx, dy, dw, dh));
                g.fill(s);
                g.setColor(Color.WHITE);
            }
            g.drawString(d, dx + 16, dy + (dh + fm.getAscent() - fm.getDescent()) / 2);
            g.dispose();
        }
    }

    // --- diğer yardımcılar ---

    private static void simgeCiz(Graphics2D g, BufferedImage im, String ad, int x, int y, int s) {
        // Draws a rounded placeholder square, then the image clipped to it; with no image yet it
        // shows the name's first letter, and the old clip is put back afterwards.
        Shape sekil = new java.awt.geom.RoundRectangle2D.Float(x, y, s, s, 14, 14);
        g.setColor(Tema.PANEL3);
        g.fill(sekil);
        if (im != null) {
            Shape eski = g.getClip(); g.clip(sekil);
            Tema.ciz(g, im, x, y, s, s);
            g.setClip(eski);
        } else if (ad != null && !ad.isEmpty()) {
            g.setColor(Tema.SOLUK);
            g.setFont(Tema.baslikFont(700, s * 0.42f));
            FontMetrics fm = g.getFontMetrics();
            String h = ad.substring(0, 1).toUpperCase(Locale.ROOT);
            g.drawString(h, x + (s - fm.stringWidth(h)) / 2f, y + (s + fm.getAscent() - fm.getDescent()) / 2f);
        }
    }

    /**
     * Returns the text as is if it fits; otherwise it drops one character at a time until text
     * plus "…" fits or three characters remain, and a null input gives an empty string.
     */
    private static String kisalt(FontMetrics fm, String s, int en) {
        if (s == null) return "";
        if (fm.stringWidth(s) <= en) return s;
        while (s.length() > 3 && fm.stringWidth(s + "…") > en) s = s.substring(0, s.length() - 1);
        return s + "…";
    }

    /**
     * Greedy word wrap into at most enFazla lines; a word wider than en on an empty line stays
     * whole. When the limit is hit, the word that overflowed is joined to the last line and kisalt
     * cuts it with an ellipsis; with enFazla 2 a long text ends as two lines, the second ending in
     * "…".
     */
    private static List<String> sar(FontMetrics fm, String metin, int en, int enFazla) {
        List<String> l = new java.util.ArrayList<>();
        if (metin == null) return l;
        StringBuilder s = new StringBuilder();
        for (String kelime : metin.split(" ")) {
            String dene = s.isEmpty() ? kelime : s + " " + kelime;
            if (fm.stringWidth(dene) > en && !s.isEmpty()) {
                l.add(s.toString());
                s = new StringBuilder(kelime);
                if (l.size() == enFazla) break;
            } else s = new StringBuilder(dene);
        }
        if (l.size() < enFazla && !s.isEmpty()) l.add(s.toString());
        else if (l.size() == enFazla) l.set(enFazla - 1, kisalt(fm, l.get(enFazla - 1) + " " + s, en));
        return l;
    }

    /**
     * The mod list's description is preferred; the fallback is used when the list, the slug, the
     * entry or its text is missing.
     */
    private String aciklama(String slug, String yedek) {
        ModListesi.Bilgi b = liste == null || slug == null ? null : liste.bilgi(slug);
        return b == null || b.aciklama() == null ? yedek : b.aciklama();
    }

    /**
     * Category from the mod list, or an empty string when the list, slug or entry is missing.
     */
    private String kategori(String slug) {
        ModListesi.Bilgi b = liste == null || slug == null ? null : liste.bilgi(slug);
        return b == null ? "" : b.kategori();
    }

    /**
     * Creates the mods folder first so opening works on a new profile; any failure, including a
     * desktop that cannot open folders, shows the path in a message instead.
     */
    private void klasorAc() {
        try {
            java.nio.file.Files.createDirectories(mevcutProfil().mods);
            Desktop.getDesktop().open(mevcutProfil().mods.toFile());
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, "Klasör: " + mevcutProfil().mods,
                    "Prilania", JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * Modal warning dialog centred on this page.
     */
    private void hata(String mesaj) {
        JOptionPane.showMessageDialog(this, mesaj, "Prilania", JOptionPane.WARNING_MESSAGE);
    }
}
