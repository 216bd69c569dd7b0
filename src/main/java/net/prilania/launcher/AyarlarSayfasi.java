/*
 * Builds the settings screen: a column of category rows on the left and, on the right, the content
 * of the open category, which is rebuilt from scratch each time a category is opened. Each control
 * reads its starting value from the Depo store and writes it back on every change, so there is no
 * save step. Writing null removes a key and brings back the default. Categories with several pages
 * go through Sekmeler, which builds a page only when it is selected and remembers the last page
 * per category in a static map. Slow work such as folder sizing, Java probing and scanning runs on
 * CompletableFuture threads and sets labels back on the event thread through
 * SwingUtilities.invokeLater.
 */
package net.prilania.launcher;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.RoundRectangle2D;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

/** Ayarlar: solda kategoriler, sağda içerik. Ayarlar depoya yazılır. */
final class AyarlarSayfasi extends JPanel {

    /**
     * The empty first entry means "use the theme's own accent": VurguNoktasi writes null for it,
     * which removes tema.vurgu. The other entries are stored as written and compared
     * case-insensitively when the selection ring is painted.
     */
    static final String[] VURGULAR = {"", "#E5383B", "#E0367F", "#8B5CF6", "#3B82F6", "#14B8A6",
            "#3FB950", "#E3B341"};

    // Kategoriler. Başka bir yerden açarken bu isimler kullanılır. Sekmesi olan kategorilerde
    // alt sekmenin indeksi yazılır (0 = ilki).
    static final String GENEL = "Genel";
    static final String GORUNUM = "Görünüm";
    static final String MINECRAFT = "Minecraft";
    static final String JAVA = "Java";
    static final String HESAPLAR = "Hesaplar";
    static final String PROXY = "Proxy";
    /**
     * KATEGORILER and ACIKLAMALAR are paired by index, because the constructor reads both with the
     * same i. They must keep the same length and order.
     */
    private static final String[] KATEGORILER = {GENEL, GORUNUM, MINECRAFT, JAVA, HESAPLAR, PROXY};
    private static final String[] ACIKLAMALAR = {"Güncelleme, klasörler", "Tema, renk, konsol",
            "Pencere, konsol, komutlar", "Kurulum, bellek, argümanlar", "Site hesapları",
            "Bağlantı ayarı"};
    /**
     * Static, so a newly built settings page reopens the last category. ac() writes it and each
     * KategoriSatiri reads it to decide whether it is highlighted.
     */
    static String sonKategori = GENEL;
    /** Kategori adı -> son açık alt sekme. Launcher açık kaldığı sürece hatırlanır. */
    private static final Map<String, String> SON_SEKME = new HashMap<>();

    private final AnaPencere pencere;
    private final Depo depo;
    private final AnaPencere.Olaylar olaylar;
    /**
     * Holds only the current category's content. ac() empties and refills it.
     */
    private final JPanel sag = new JPanel(new BorderLayout());
    /**
     * Kept so that ac() can repaint every row and move the highlight.
     */
    private final List<KategoriSatiri> satirlar = new ArrayList<>();

    AyarlarSayfasi(AnaPencere pencere, Depo depo, AnaPencere.Olaylar olaylar) {
        super(new BorderLayout(20, 0));
        this.pencere = pencere;
        this.depo = depo;
        this.olaylar = olaylar;
        setOpaque(false);
        sag.setOpaque(false);

        // Rows are stacked vertically in a card. KategoriSatiri caps each row at 54 pixels high,
        // so the list does not stretch.
        Bilesenler.Kart liste = new Bilesenler.Kart(null, null, 22, true);
        liste.setLayout(new BoxLayout(liste, BoxLayout.Y_AXIS));
        liste.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        for (int i = 0; i < KATEGORILER.length; i++) {
            KategoriSatiri s = new KategoriSatiri(KATEGORILER[i], ACIKLAMALAR[i]);
            satirlar.add(s);
            liste.add(s);
        }
        JPanel sol = new JPanel(new BorderLayout());
        sol.setOpaque(false);
        // The width is fixed at 220 and the height follows the list. The list sits in NORTH, so
        // extra height stays empty below it.
        sol.setPreferredSize(new Dimension(220, liste.getPreferredSize().height));
        sol.add(liste, BorderLayout.NORTH);

        add(sol, BorderLayout.WEST);
        add(sag, BorderLayout.CENTER);
        // Opening the stored category here makes the first build take the same path as a click on
        // a row.
        ac(sonKategori);
    }

    /**
     * Sets sonKategori before the repaints, so that each row's paintComponent sees the new
     * selection. Content is rebuilt on every call, so controls read the current stored values
     * again, and any unmatched name falls to genel(). For example, ac(JAVA) builds a two-page
     * Sekmeler whose start page comes from SON_SEKME.
     */
    void ac(String kategori) {
        sonKategori = kategori;
        for (KategoriSatiri s : satirlar) {
            s.repaint();
        }
        sag.removeAll();
        JComponent icerik = switch (kategori) {
            case GORUNUM -> gorunum();
            case MINECRAFT -> new Sekmeler("Minecraft",
                    new String[]{"Genel", "İnce ayarlar", "Özel komutlar", "Ortam değişkenleri"},
                    List.of(this::mcGenel, this::mcInce, this::mcKomutlar, this::mcOrtam));
            case JAVA -> new Sekmeler("Java", new String[]{"Genel", "Kurulumlar"},
                    List.of(this::javaGenel, this::javaKurulumlar));
            case HESAPLAR -> hesaplar();
            case PROXY -> proxy();
            default -> genel();
        };
        // NORTH keeps the content at its preferred height instead of stretching it over the whole
        // area.
        sag.add(icerik, BorderLayout.NORTH);
        sag.revalidate();
        sag.repaint();
    }

    /** Başka bir ekrandan belirli kategoriyi ve onun alt sekmesini açar. */
    void sekme(String kategori, int i) {
        // The map must be written before ac(), because the Sekmeler constructor reads it while
        // ac() builds the content. For example, sekme(JAVA, 1) lands on the Kurulumlar page. For a
        // category without pages the entry is stored but never read.
        SON_SEKME.put(kategori, String.valueOf(i));
        ac(kategori);
    }

    // 1. Genel
    private JComponent genel() {
        // Three groups: update settings, the two data folders, and the cache with its size and a
        // clear button.
        JPanel p = dikey();
        JPanel g = icerik();
        g.add(onay("Güncellemeleri otomatik denetle ve indir", "guncelleme.otomatik", true, null));
        g.add(bosluk(8));
        // sayac clamps the stored hour count to 1..48 in steps of 1, with 6 when nothing is
        // stored.
        g.add(etiketli("Denetleme aralığı", satir(
                sayac("guncelleme.saat", 6, 1, 48, 1, 70), soluk("saatte bir"))));
        g.add(bosluk(6));
        g.add(not("Şu anki sürüm " + Uygulama.SURUM + ". Açılışta ve bu aralıkla denetlenir; "
                + "yeni sürüm iner ve kurulur, launcher kendini yeniden açar."));
        p.add(grup("Güncellemeler", g));
        p.add(bosluk(18));

        JPanel k = icerik();
        // The default shown here is depo.klasor()/oyun. An empty stored value means this default
        // is in use.
        k.add(klasorSatiri("Oyun dosyaları", "klasor.oyun", depo.klasor().resolve("oyun")));
        k.add(bosluk(10));
        k.add(klasorSatiri("Profiller", "klasor.profiller", depo.klasor().resolve("profiller")));
        k.add(bosluk(8));
        k.add(not("Oyun dosyaları: Minecraft sürümleri, kütüphaneler, sesler, Java. Profiller: "
                + "modlar, oyun ayarları, kayıtlar. Klasörü değiştirince eski dosyalar taşınmaz, "
                + "gerekenler yeni yere tekrar iner."));
        p.add(grup("Klasörler", k));
        p.add(bosluk(18));

        JPanel o = icerik();
        // Önbellek klasörünün boyutu açılışta hesaplanıp satıra yazılır.
        JLabel boyut = soluk("Hesaplanıyor…");
        Bilesenler.IkinciButon temizle = new Bilesenler.IkinciButon("Önbelleği temizle");
        Path ob = depo.klasor().resolve("onbellek");
        // The folder is walked off the event thread, and the label is set back on the event
        // thread. For example, 1572864 bytes shows as "1,5 MB kullanılıyor".
        Runnable hesapla = () -> CompletableFuture.supplyAsync(() -> klasorBoyutu(ob))
                .thenAccept(b -> SwingUtilities.invokeLater(
                        () -> boyut.setText(mb(b) + " kullanılıyor")));
        // Clearing also runs in the background and recomputes the size afterwards. "guncelleme" is
        // passed as the skip prefix, so entries whose relative path starts with it are kept.
        temizle.addActionListener(e -> CompletableFuture
                .runAsync(() -> sil(ob, "guncelleme")).thenRun(hesapla));
        // Runs once at build, so the label is filled as soon as the page opens.
        hesapla.run();
        o.add(satir(temizle, boyut));
        o.add(bosluk(8));
        o.add(not("Site görselleri, oyuncu kafaları ve Minecraft yazı tipi. Silinince "
                + "gerektiğinde yeniden iner. Hazır bekleyen güncelleme silinmez."));
        p.add(grup("Önbellek", o));
        return p;
    }

    /**
     * The text field is read-only, so only the three buttons change the value. yenile re-reads the
     * store and shows varsayilan whenever the stored value is blank.
     */
    private JComponent klasorSatiri(String ad, String anahtar, Path varsayilan) {
        JTextField f = new JTextField();
        f.setEditable(false);
        Runnable yenile = () -> {
            String v = depo.al(anahtar, "");
            f.setText(v.isBlank() ? varsayilan.toString() : v);
        };
        yenile.run();
        Bilesenler.IkinciButon gozat = new Bilesenler.IkinciButon("Gözat");
        gozat.addActionListener(e -> {
            // The chooser starts in the folder currently shown, which may be the default.
            JFileChooser fc = new JFileChooser(f.getText());
            fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                depo.yaz(anahtar, fc.getSelectedFile().getAbsolutePath());
                yenile.run();
            }
        });
        Bilesenler.IkinciButon ac = new Bilesenler.IkinciButon("Aç");
        // klasorAc creates the folder first, so "Aç" works even before anything has been
        // downloaded there.
        ac.addActionListener(e -> klasorAc(Path.of(f.getText())));
        Bilesenler.IkinciButon sifirla = new Bilesenler.IkinciButon("Varsayılan");
        sifirla.addActionListener(e -> {
            // Writing null removes the key, and yenile then falls back to varsayilan.
            depo.yaz(anahtar, null);
            yenile.run();
        });
        JPanel d = new JPanel(new BorderLayout(8, 0));
        d.setOpaque(false);
        d.add(f, BorderLayout.CENTER);
        d.add(satir(gozat, ac, sifirla), BorderLayout.EAST);
        return etiketli(ad, d);
    }

    // 2. Görünüm
    private JComponent gorunum() {
        // Theme cards, accent dots, a background image picker and the console font with a live
        // preview. Theme changes go through degistir so that they are announced.
        JPanel p = dikey();
        JPanel gor = icerik();
        gor.add(satirBasligi("Tema"));
        JPanel temalar = akis(12);
        // One card per Tema.HAZIR entry. The key is the stored theme id and the value is the name
        // shown on the card.
        for (Map.Entry<String, String> e : Tema.HAZIR.entrySet()) {
            temalar.add(new TemaKarti(e.getKey(), e.getValue()));
        }
        gor.add(temalar);
        gor.add(bosluk(20));
        gor.add(satirBasligi("Vurgu rengi"));
        JPanel vurgular = akis(10);
        for (String v : VURGULAR) {
            vurgular.add(new VurguNoktasi(v));
        }
        Bilesenler.IkinciButon ozel = new Bilesenler.IkinciButon("Özel renk...");
        ozel.addActionListener(e -> {
            // The chooser starts from Tema.VURGU2. Cancelling returns null and nothing is stored.
            // A chosen colour is stored as the text from Tema.hex.
            Color c = JColorChooser.showDialog(this, "Vurgu rengi", Tema.VURGU2);
            if (c != null) {
                degistir("tema.vurgu", Tema.hex(c));
            }
        });
        vurgular.add(ozel);
        gor.add(vurgular);
        gor.add(bosluk(20));
        gor.add(satirBasligi("Arka plan görseli"));
        // Read once at build, so the reset button and the file name label reflect the value at the
        // moment the page was built.
        String yol = depo.al("tema.sahne", null);
        Bilesenler.IkinciButon sec = new Bilesenler.IkinciButon("Görsel seç...");
        sec.addActionListener(e -> {
            JFileChooser fc = new JFileChooser();
            fc.setFileFilter(new javax.swing.filechooser.FileNameExtensionFilter(
                    "Görseller (png, jpg)", "png", "jpg", "jpeg"));
            if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                degistir("tema.sahne", fc.getSelectedFile().getAbsolutePath());
            }
        });
        JPanel sahne = akis(12);
        sahne.add(sec);
        if (yol != null) {
            Bilesenler.IkinciButon sifirla = new Bilesenler.IkinciButon("Temanınkine dön");
            sifirla.addActionListener(e -> degistir("tema.sahne", null));
            sahne.add(sifirla);
        }
        // Only the file name part of the stored path is shown.
        sahne.add(soluk(yol == null ? "Temanın görseli kullanılıyor."
                : Path.of(yol).getFileName().toString()));
        gor.add(sahne);
        p.add(grup("Tema", gor));
        p.add(bosluk(18));

        JPanel k = icerik();
        // "Monospaced" is always first. Other families are added when their lowercase name
        // contains one of the listed fragments, for example any family whose name contains "mono".
        List<String> aileler = new ArrayList<>(List.of("Monospaced"));
        for (String aileAdi : GraphicsEnvironment.getLocalGraphicsEnvironment()
                .getAvailableFontFamilyNames()) {
            String l = aileAdi.toLowerCase();
            if (l.contains("mono") || l.contains("consol") || l.contains("courier")
                    || l.contains("code") || l.contains("cascadia")) {
                aileler.add(aileAdi);
            }
        }
        JComboBox<String> aile = new JComboBox<>(aileler.toArray(String[]::new));
        // A stored family that is not in the list leaves the combo box on its current item,
        // because a non-editable JComboBox ignores items it does not hold.
        aile.setSelectedItem(depo.al("konsol.font", "Monospaced"));
        JLabel ornek = new JLabel("[12:00:00] [Render thread/INFO]: Prilania'a bağlanılıyor");
        ornek.setOpaque(true);
        ornek.setBackground(new Color(0x111111));
        ornek.setForeground(new Color(0xD8D8D8));
        ornek.setBorder(BorderFactory.createEmptyBorder(10, 12, 10, 12));
        ornek.setAlignmentX(LEFT_ALIGNMENT);
        // Konsol.font reads both family and size from the store, so the preview must run after
        // those keys are written.
        Runnable yenile = () -> ornek.setFont(Konsol.font(depo));
        aile.addActionListener(e -> {
            depo.yaz("konsol.font", (String) aile.getSelectedItem());
            yenile.run();
        });
        JSpinner b = sayac("konsol.boyut", 12, 8, 28, 1, 60);
        // A JSpinner notifies its most recently added listener first, so this listener fires
        // before sayac's own listener stores the size. Deferring it lets the preview read the new
        // value.
        b.addChangeListener(e -> SwingUtilities.invokeLater(yenile)); // sayac yazdıktan sonra
        // Sets the preview once at build, from the stored family and size.
        yenile.run();
        k.add(etiketli("Yazı tipi", satir(aile, b)));
        k.add(bosluk(12));
        JPanel ornekSar = new JPanel(new BorderLayout());
        ornekSar.setOpaque(false);
        ornekSar.add(ornek);
        ornekSar.setAlignmentX(LEFT_ALIGNMENT);
        k.add(ornekSar);
        p.add(grup("Konsol", k));
        return p;
    }

    /** Ayarı yazar ve temanın değiştiğini bildirir. */
    private void degistir(String anahtar, String deger) {
        // Stores first, then announces the change with "Ayarlar" as its source, so any listener
        // reads the new value.
        depo.yaz(anahtar, deger);
        olaylar.temaDegisti("Ayarlar");
    }

    // 3a. Minecraft > Genel
    private JComponent mcGenel() {
        JPanel p = dikey();
        JPanel w = icerik();
        w.add(onay("Tam ekran başlat", "mc.tamEkran", false, null));
        w.add(bosluk(6));
        // Width 320..7680 and height 240..4320, both in steps of 10. Each spinner writes on every
        // change, even while disabled.
        JSpinner gen = sayac("mc.genislik", 1280, 320, 7680, 10, 80);
        JSpinner yuk = sayac("mc.yukseklik", 720, 240, 4320, 10, 80);
        JCheckBox ozel = onay("Pencere boyutunu ayarla", "mc.ozelBoyut", false, null);
        // The size spinners are enabled only while the custom-size box is ticked. Running this
        // once at build makes the initial state match the stored checkbox value.
        Runnable etkin = () -> {
            gen.setEnabled(ozel.isSelected());
            yuk.setEnabled(ozel.isSelected());
        };
        ozel.addActionListener(e -> etkin.run());
        etkin.run();
        w.add(ozel);
        w.add(bosluk(6));
        w.add(etiketli("Pencere boyutu", satir(gen, soluk("×"), yuk, soluk("piksel"))));
        p.add(grup("Oyun penceresi", w));
        p.add(bosluk(18));

        JPanel l = icerik();
        l.add(onay("Oyun açıkken launcher'ı gizle", "launcher.oyundaGizle", false, null));
        l.add(bosluk(6));
        l.add(onay("Oyun kapanınca launcher'ı da kapat", "launcher.kapanincaCik", false, null));
        p.add(grup("Launcher", l));
        p.add(bosluk(18));

        JPanel k = icerik();
        k.add(onay("Oyun başlarken konsolu göster", "konsol.baslatinca", false, null));
        k.add(bosluk(6));
        k.add(onay("Oyun çökünce konsolu göster", "konsol.cokunce", true, null));
        k.add(bosluk(6));
        k.add(onay("Oyun kapanınca konsolu gizle", "konsol.cikincaGizle", true, null));
        p.add(grup("Konsol penceresi", k));
        p.add(bosluk(18));

        JPanel s = icerik();
        // Refreshes the right side of the play bar. The null check covers the case where that bar
        // has not been created yet.
        Runnable alt = () -> {
            if (pencere.oynaCubugu != null) {
                pencere.oynaCubugu.sagGuncelle();
            }
        };
        s.add(onay("Oyun süresini göster", "sure.goster", true, alt));
        s.add(bosluk(6));
        s.add(onay("Oyun süresini kaydet", "sure.kaydet", true, alt));
        s.add(bosluk(6));
        s.add(onay("Son oturum yerine toplam süreyi göster", "sure.toplam", false, alt));
        s.add(bosluk(6));
        s.add(onay("Süreyi saat cinsinden göster (12,5 saat)", "sure.saat", false, alt));
        s.add(bosluk(10));
        Bilesenler.IkinciButon sifirla = new Bilesenler.IkinciButon("Süreleri sıfırla");
        sifirla.addActionListener(e -> {
            if (JOptionPane.showConfirmDialog(this, "Kaydedilen bütün oyun süreleri silinsin mi?",
                    "Prilania", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
                return;
            }
            // Removes both the last-session key and the total key for every entry in
            // OynaCubugu.SURUMLER. For example, an entry named X loses "sure.son.X" and
            // "sure.toplam.X".
            for (OynaCubugu.Surum v : OynaCubugu.SURUMLER) {
                depo.yaz("sure.son." + v.ad(), null);
                depo.yaz("sure.toplam." + v.ad(), null);
            }
            alt.run();
        });
        s.add(satir(sifirla));
        p.add(grup("Oyun süresi", s));
        return p;
    }

    // 3b. Minecraft > İnce ayarlar
    private JComponent mcInce() {
        JPanel p = dikey();
        JPanel g = icerik();
        // Stored only when it differs from the default false, as onay does for every checkbox.
        g.add(onay("Güçlü ekran kartını kullan", "mc.gucluGpu", false, null));
        g.add(bosluk(8));
        g.add(not("İki ekran kartı olan dizüstü bilgisayarlarda oyunu harici kartla "
                + "(NVIDIA / AMD) açar. Windows'ta grafik tercihine \"yüksek performans\" "
                + "yazılır, Linux'ta DRI_PRIME ve NVIDIA offload değişkenleri eklenir. "
                + "Kapatınca Windows tercihi silinir."));
        p.add(grup("Ekran kartı", g));
        return p;
    }

    // 3c. Minecraft > Özel komutlar
    private JComponent mcKomutlar() {
        JPanel p = dikey();
        JPanel g = icerik();
        // alan writes on every keystroke and removes the key when the text is blank.
        g.add(etiketli("Başlatmadan önce", alan("komut.once", "ör. yedek-al.bat")));
        g.add(bosluk(10));
        g.add(etiketli("Sarmalayıcı", alan("komut.sarmalayici", "ör. gamemoderun  ya da  prime-run")));
        g.add(bosluk(10));
        g.add(etiketli("Kapandıktan sonra", alan("komut.sonra", "ör. explorer \"%INST_DIR%\\screenshots\"")));
        g.add(bosluk(12));
        g.add(not("Başlatmadan önceki komut hata verirse (çıkış kodu 0 değilse) oyun açılmaz. "
                + "Sarmalayıcı, Java komutunun önüne eklenir. Komutlar Windows'ta cmd, "
                + "diğerlerinde sh ile çalışır; çıktıları logs/prilania-komut.log'a yazılır."));
        g.add(bosluk(8));
        g.add(not("Kullanılabilen değişkenler: INST_NAME (Prilania 26.3), INST_ID (26.3), "
                + "INST_DIR ve INST_MC_DIR (oyun klasörü), INST_JAVA (Java). Windows'ta "
                + "%INST_DIR%, diğerlerinde $INST_DIR."));
        p.add(grup("Özel komutlar", g));
        return p;
    }

    // 3d. Minecraft > Ortam değişkenleri
    private JComponent mcOrtam() {
        JPanel p = dikey();
        JPanel g = icerik();
        // Rows are seeded from the map returned by Ayar.ortam. Both columns stay editable, because
        // the default model allows editing.
        DefaultTableModel m = new DefaultTableModel(new Object[]{"Ad", "Değer"}, 0);
        for (Map.Entry<String, String> e : Ayar.ortam(depo).entrySet()) {
            m.addRow(new Object[]{e.getKey(), e.getValue()});
        }
        JTable t = new JTable(m);
        t.setRowHeight(28);
        t.setFillsViewportHeight(true);
        // Odak kaybolunca düzenleme biter, değer modele yazılır.
        t.putClientProperty("terminateEditOnFocusLost", true);
        t.getTableHeader().setReorderingAllowed(false);
        // Any model change (an edit, an added row or a removed row) rebuilds and stores the whole
        // map. Rows whose trimmed name is empty are skipped. With duplicate names the later row's
        // value wins but keeps the first position. For example, rows A=1 and A=2 are stored as
        // A=2.
        m.addTableModelListener(e -> {
            Map<String, String> yeni = new LinkedHashMap<>();
            for (int i = 0; i < m.getRowCount(); i++) {
                String ad = String.valueOf(m.getValueAt(i, 0)).trim();
                if (!ad.isEmpty()) {
                    yeni.put(ad, String.valueOf(m.getValueAt(i, 1)));
                }
            }
            Ayar.ortamYaz(depo, yeni);
        });
        JScrollPane sp = new JScrollPane(t);
        sp.setPreferredSize(new Dimension(400, 200));
        sp.setBorder(BorderFactory.createLineBorder(Tema.KENAR));
        sp.setAlignmentX(LEFT_ALIGNMENT);
        g.add(sp);
        g.add(bosluk(10));
        Bilesenler.IkinciButon ekle = new Bilesenler.IkinciButon("Ekle");
        ekle.addActionListener(e -> {
            // addRow fires the listener above, so the placeholder row is stored at once. Editing
            // then starts on its name cell.
            m.addRow(new Object[]{"DEGISKEN", ""});
            int r = m.getRowCount() - 1;
            t.editCellAt(r, 0);
            t.requestFocusInWindow();
        });
        Bilesenler.IkinciButon sil = new Bilesenler.IkinciButon("Sil");
        sil.addActionListener(e -> {
            // Ends any edit in progress first, so the typed value is committed and the row indexes
            // read below are final.
            if (t.isEditing()) {
                t.getCellEditor().stopCellEditing();
            }
            int[] s = t.getSelectedRows();
            // Removes from the last index to the first, so earlier removals do not shift later
            // indexes. For example, with {1, 3} selected, row 3 goes first; removing 1 first would
            // move the old row 3 to index 2.
            for (int i = s.length - 1; i >= 0; i--) {
                m.removeRow(s[i]);
            }
        });
        g.add(satir(ekle, sil));
        g.add(bosluk(10));
        g.add(not("Oyun bu değişkenlerle başlar (ör. MESA_GL_VERSION_OVERRIDE, "
                + "__GL_THREADED_OPTIMIZATIONS). Hücreye çift tıklayıp düzenle."));
        p.add(grup("Ortam değişkenleri", g));
        return p;
    }

    // 4a. Java > Genel
    private JComponent javaGenel() {
        // Java choice with a live version check, memory limits, extra arguments and a test run.
        // The selected path, the memory values and the arguments are all written to the store.
        JPanel p = dikey();
        JPanel j = icerik();
        JRadioButton oto = radyo("Otomatik: Minecraft'ın istediği Java'yı indir (önerilen)");
        JRadioButton ozel = radyo("Kendi Java'm");
        ButtonGroup bg = new ButtonGroup();
        bg.add(oto);
        bg.add(ozel);
        // A blank java.yol means automatic mode, so which radio starts selected depends only on
        // that value.
        String yol = depo.al("java.yol", "");
        (yol.isBlank() ? oto : ozel).setSelected(true);

        JTextField f = new JTextField(yol);
        f.putClientProperty("JTextField.placeholderText", "Java yolu (javaw.exe)");
        JLabel bilgi = soluk(" ");
        // Yolun altındaki sürüm satırı; seçili yol arka planda denetlenir.
        Runnable denetle = () -> {
            // Clears the line when the field is empty or automatic mode is on, so no probe starts.
            String y = f.getText().trim();
            if (y.isEmpty() || !ozel.isSelected()) {
                bilgi.setText(" ");
                return;
            }
            bilgi.setText("Denetleniyor…");
            // JavaBul.bilgi returns null when the path is not a working Java; otherwise the line
            // shows its version, architecture and vendor.
            CompletableFuture.supplyAsync(() -> JavaBul.bilgi(Path.of(y)))
                    .thenAccept(k -> SwingUtilities.invokeLater(() -> bilgi.setText(k == null
                            ? "Bu yol çalışan bir Java değil."
                            : "Java " + k.surum() + " · " + k.mimari() + " · " + k.saglayici())));
        };
        Bilesenler.IkinciButon gozat = new Bilesenler.IkinciButon("Gözat");
        gozat.addActionListener(e -> {
            // Opens in the folder that holds the current path, or in the chooser's default folder
            // when the field is blank.
            JFileChooser fc = new JFileChooser(f.getText().isBlank() ? null
                    : new File(f.getText()).getParentFile());
            if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                f.setText(fc.getSelectedFile().getAbsolutePath());
                // Choosing a file switches to custom mode and saves right away. The version check
                // runs after the save.
                ozel.setSelected(true);
                kaydetJava(ozel, f);
                denetle.run();
            }
        });
        // Switches to the Kurulumlar page through sekme(JAVA, 1), which rebuilds the Java
        // category.
        Bilesenler.IkinciButon algila = new Bilesenler.IkinciButon("Algıla");
        // Kurulumlar sekmesini açar.
        algila.addActionListener(e -> sekme(JAVA, 1));

        // Every switch saves the path: automatic mode writes null, custom mode writes the trimmed
        // text, and the check runs again.
        Runnable etkin = () -> {
            f.setEnabled(ozel.isSelected());
            gozat.setEnabled(ozel.isSelected());
            kaydetJava(ozel, f);
            denetle.run();
        };
        oto.addActionListener(e -> etkin.run());
        ozel.addActionListener(e -> etkin.run());
        // Typing alone does not save; the path is stored when the field loses focus.
        f.addFocusListener(new java.awt.event.FocusAdapter() {
            @Override
            public void focusLost(java.awt.event.FocusEvent e) {
                kaydetJava(ozel, f);
                denetle.run();
            }
        });
        // Sets the initial enabled state without calling kaydetJava, so opening the page does not
        // rewrite the store.
        f.setEnabled(ozel.isSelected());
        gozat.setEnabled(ozel.isSelected());
        denetle.run();

        j.add(oto);
        j.add(bosluk(4));
        j.add(ozel);
        j.add(bosluk(8));
        JPanel ys = new JPanel(new BorderLayout(8, 0));
        ys.setOpaque(false);
        ys.add(f, BorderLayout.CENTER);
        ys.add(satir(gozat, algila), BorderLayout.EAST);
        j.add(etiketli("Java yolu", ys));
        j.add(bosluk(4));
        j.add(etiketli("", bilgi));
        j.add(bosluk(6));
        j.add(onay("Java sürüm denetimini atla", "java.uyumlulukAtla", false, null));
        j.add(bosluk(6));
        j.add(not("Minecraft 26.x ve 1.21 Java 21 ister. Kendi Java'n daha eskiyse oyun "
                + "açılmaz; denetimi atlamak yalnız ne yaptığını biliyorsan."));
        p.add(grup("Java kurulumu", j));
        p.add(bosluk(18));

        JPanel b = icerik();
        long toplam = JavaBul.toplamBellek();
        // The upper limit is the computer's memory, at least 1024, or 32768 when the total is not
        // known. For example, 16000 gives 16000, 800 gives 1024 and 0 gives 32768.
        int ust = toplam > 0 ? (int) Math.max(1024, toplam) : 32768;
        // sayac clamps the stored minimum to 256..ust, with 512 as the default and steps of 128.
        JSpinner min = sayac("java.bellekMin", 512, 256, ust, 128, 90);
        // Built directly instead of through sayac: the stored maximum is capped at ust, with a
        // lower bound of 1024 and steps of 512.
        JSpinner max = new JSpinner(new SpinnerNumberModel(
                Math.min(Ayar.bellekMax(depo), ust), 1024, ust, 512));
        boyutla(max, 90);
        // Besides storing the value, this refreshes the play bar's right side when that bar
        // exists.
        max.addChangeListener(e -> {
            depo.yaz("java.bellekMax", String.valueOf(max.getValue()));
            if (pencere.oynaCubugu != null) {
                pencere.oynaCubugu.sagGuncelle();
            }
        });
        b.add(etiketli("En az", satir(min, soluk("MB"))));
        b.add(bosluk(8));
        b.add(etiketli("En çok", satir(max, soluk("MB"))));
        b.add(bosluk(8));
        b.add(onay("Bilgisayarın belleğine göre çok fazlaysa başlatmadan önce uyar",
                "java.bellekUyari", true, null));
        b.add(bosluk(8));
        // The computer's total is mentioned only when it is known, meaning toplam > 0.
        b.add(not((toplam > 0 ? "Bilgisayarında " + toplam + " MB bellek var. " : "")
                + "Mod paketiyle 4096-6144 MB yeter. Fazlası oyunu hızlandırmaz, "
                + "Windows'u yavaşlatabilir."));
        p.add(grup("Bellek", b));
        p.add(bosluk(18));

        JPanel a = icerik();
        JTextArea arg = new JTextArea(depo.al("java.argumanlar", ""), 3, 40);
        arg.setLineWrap(true);
        arg.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        arg.setBackground(Tema.PANEL2);
        arg.setForeground(Tema.METIN);
        arg.setCaretColor(Tema.METIN);
        arg.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));
        // Blank text removes the key; otherwise the trimmed text is stored on every change.
        dinle(arg, () -> depo.yaz("java.argumanlar",
                arg.getText().isBlank() ? null : arg.getText().trim()));
        JScrollPane as = new JScrollPane(arg);
        as.setBorder(BorderFactory.createLineBorder(Tema.KENAR));
        as.setAlignmentX(LEFT_ALIGNMENT);
        a.add(as);
        a.add(bosluk(8));
        a.add(not("Boşken Mojang'ın önerdiği G1GC ayarları kullanılır. Kendi -XX:+Use...GC'ni "
                + "yazarsan onlar eklenmez. -Xmx / -Xms yazma, yukarıdaki bellek ayarı geçerli."));
        p.add(grup("Java argümanları", a));
        p.add(bosluk(18));

        JPanel t = icerik();
        JLabel sonuc = soluk(" ");
        Bilesenler.AnaButon dene = new Bilesenler.AnaButon("Ayarları test et");
        dene.addActionListener(e -> {
            // Saves the path first, so secilenJava reads what the field shows now and not an older
            // stored value.
            kaydetJava(ozel, f);
            Path java = secilenJava();
            if (java == null) {
                sonuc.setForeground(Tema.SOLUK);
                sonuc.setText("Otomatik Java henüz inmedi; ilk Oyna'da iner. "
                        + "Kendi Java'nı denemek için yukarıdan seç.");
                return;
            }
            dene.setEnabled(false);
            sonuc.setForeground(Tema.SOLUK);
            sonuc.setText("Java başlatılıyor…");
            // The values are read on the event thread before the background task starts. The
            // minimum passed is min(mn, mx), so 8192 / 4096 is tested as 4096 / 4096.
            int mn = (Integer) min.getValue();
            int mx = (Integer) max.getValue();
            String ar = arg.getText();
            // JavaBul.dene returns null when Java starts, and otherwise text describing the
            // problem.
            CompletableFuture.supplyAsync(() -> JavaBul.dene(java, Math.min(mn, mx), mx, ar))
                    .thenAccept(h -> SwingUtilities.invokeLater(() -> {
                        dene.setEnabled(true);
                        if (h == null) {
                            sonuc.setForeground(Tema.YESIL);
                            sonuc.setText("Sorun yok: Java bu ayarlarla açılıyor.");
                        } else {
                            sonuc.setForeground(Tema.KIRMIZI);
                            // "&" is escaped before "<" so the produced "&lt;" is not escaped
                            // again. The message then shows literally inside the HTML label, with
                            // line breaks turned into <br>.
                            sonuc.setText("<html>"
                                    + h.replace("&", "&amp;").replace("<", "&lt;")
                                            .replace("\n", "<br>")
                                    + "</html>");
                        }
                    }));
        });
        t.add(satir(dene, sonuc));
        p.add(grup("Deneme", t));
        return p;
    }

    private void kaydetJava(JRadioButton ozel, JTextField f) {
        // A path is stored only in custom mode with a non-blank field. Otherwise the key is
        // removed, which means automatic mode.
        depo.yaz("java.yol", ozel.isSelected() && !f.getText().isBlank() ? f.getText().trim() : null);
    }

    /** Denemede kullanılacak Java: seçiliyse o, değilse oyunun indirdiği. */
    private Path secilenJava() {
        String y = depo.al("java.yol", "");
        if (!y.isBlank()) {
            return Path.of(y);
        }
        // Automatic mode: the first candidate from JavaBul.adaylar that lies under the game
        // folder's runtime directory is used, in the order that method returns them.
        Path rt = depo.oyunKlasoru().resolve("runtime");
        for (Path p : JavaBul.adaylar(depo)) {
            if (p.startsWith(rt)) {
                return p;
            }
        }
        return null;
    }

    // 4b. Java > Kurulumlar
    private JComponent javaKurulumlar() {
        // Lists every candidate Java that answers a probe, sorted by major version. The chosen
        // row's path is written to java.yol.
        JPanel p = dikey();
        JPanel g = icerik();
        DefaultTableModel m = new DefaultTableModel(
                new Object[]{"Sürüm", "Mimari", "Sağlayıcı", "Yol"}, 0) {
            @Override
            public boolean isCellEditable(int r, int c) {
                // Every cell is read-only; the table is used only for selection.
                return false;
            }
        };
        JTable t = new JTable(m);
        t.setRowHeight(28);
        t.setFillsViewportHeight(true);
        t.getTableHeader().setReorderingAllowed(false);
        t.getColumnModel().getColumn(0).setPreferredWidth(90);
        t.getColumnModel().getColumn(1).setPreferredWidth(70);
        t.getColumnModel().getColumn(2).setPreferredWidth(150);
        t.getColumnModel().getColumn(3).setPreferredWidth(420);
        JScrollPane sp = new JScrollPane(t);
        sp.setPreferredSize(new Dimension(400, 260));
        sp.setBorder(BorderFactory.createLineBorder(Tema.KENAR));
        sp.setAlignmentX(LEFT_ALIGNMENT);
        JLabel durum = soluk(" ");

        Bilesenler.IkinciButon yenile = new Bilesenler.IkinciButon("Yenile");
        // Disables Yenile and clears the rows, then probes every candidate in the background.
        // Candidates that do not answer are dropped, and the rest are sorted by major version,
        // newest first (for example 21, 17, 8), before being added on the event thread.
        Runnable tara = () -> {
            yenile.setEnabled(false);
            m.setRowCount(0);
            durum.setText("Bilgisayar taranıyor…");
            CompletableFuture.runAsync(() -> {
                List<JavaBul.Kurulum> l = new ArrayList<>();
                for (Path y : JavaBul.adaylar(depo)) {
                    JavaBul.Kurulum k = JavaBul.bilgi(y);
                    if (k != null) {
                        l.add(k);
                    }
                }
                l.sort(Comparator.comparingInt(JavaBul.Kurulum::ana).reversed());
                SwingUtilities.invokeLater(() -> {
                    for (JavaBul.Kurulum k : l) {
                        m.addRow(new Object[]{k.surum(), k.mimari(), k.saglayici(),
                                k.yol().toString()});
                    }
                    durum.setText(l.isEmpty()
                            ? "Java bulunamadı. Otomatik seçenek ilk Oyna'da Java'yı indirir."
                            : l.size() + " Java bulundu.");
                    yenile.setEnabled(true);
                });
            });
        };
        yenile.addActionListener(e -> tara.run());

        Bilesenler.AnaButon kullan = new Bilesenler.AnaButon("Bunu kullan");
        kullan.addActionListener(e -> {
            int r = t.getSelectedRow();
            if (r < 0) {
                durum.setText("Önce listeden bir Java seç.");
                return;
            }
            // Column 3 holds the path as text. sekme then rebuilds the Java pages, so Genel shows
            // the new path.
            depo.yaz("java.yol", String.valueOf(m.getValueAt(r, 3)));
            // Genel sekmesine dönüp seçilen yolu gösterir.
            sekme(JAVA, 0);
        });
        Bilesenler.IkinciButon otomatik = new Bilesenler.IkinciButon("Otomatiğe dön");
        otomatik.addActionListener(e -> {
            // Removing the key means automatic mode, which Genel shows after sekme rebuilds it.
            depo.yaz("java.yol", null);
            sekme(JAVA, 0);
        });

        g.add(sp);
        g.add(bosluk(10));
        g.add(satir(kullan, yenile, otomatik, durum));
        g.add(bosluk(8));
        // Read at build, so the note reflects the value at the time the page was opened.
        String yol = depo.al("java.yol", "");
        g.add(not(yol.isBlank() ? "Şu an otomatik Java kullanılıyor."
                : "Şu an kullanılan: " + yol));
        p.add(grup("Bulunan Java kurulumları", g));
        // Scans on every build, meaning each time this page is opened.
        tara.run();
        return p;
    }

    // 5. Hesaplar
    private JComponent hesaplar() {
        // One card per stored account. The card whose token equals depo.token() is marked active
        // and offers logout instead of "make active".
        JPanel p = dikey();
        JPanel g = icerik();
        String etkin = depo.token();
        List<Depo.Hesap> l = depo.hesaplar();
        for (Depo.Hesap h : l) {
            Bilesenler.Kart k = new Bilesenler.Kart(new BorderLayout(14, 0),
                    Tema.PANEL2, 16, false);
            k.setBorder(BorderFactory.createEmptyBorder(10, 12, 10, 12));
            k.setAlignmentX(LEFT_ALIGNMENT);
            Bilesenler.Avatar av = new Bilesenler.Avatar(38);
            av.ayarla(h.nick(), null);
            // The avatar first shows the nick with no image. Kaplama.kafa later supplies the image
            // through the callback.
            Kaplama.kafa(depo, h.nick(), im -> av.ayarla(h.nick(), im));
            k.add(av, BorderLayout.WEST);
            // When depo.token() is null, equals returns false for every account, so no card is
            // marked active.
            boolean bu = h.token().equals(etkin);
            JPanel ad = new JPanel();
            ad.setOpaque(false);
            ad.setLayout(new BoxLayout(ad, BoxLayout.Y_AXIS));
            ad.add(Bilesenler.poppins(h.nick(), 700, 14f));
            ad.add(Bilesenler.etiket(bu ? "Etkin hesap" : "Site hesabı", Font.BOLD, 11.5f,
                    bu ? Tema.VURGU_METIN : Tema.SOLUK));
            JPanel adSar = new JPanel(new GridBagLayout()); // dikeyde ortalı
            adSar.setOpaque(false);
            adSar.add(ad);
            k.add(adSar, BorderLayout.CENTER);

            JPanel tus = akis(8);
            if (!bu) {
                Bilesenler.IkinciButon sec = new Bilesenler.IkinciButon("Etkin yap");
                sec.addActionListener(e -> {
                    if (pencere.oyunAcik()) {
                        JOptionPane.showMessageDialog(this,
                                "Oyun açıkken hesap değiştirilemez.", "Prilania", JOptionPane.INFORMATION_MESSAGE);
                        return;
                    }
                    // Stores the session and the last nick, then announces the change. This is
                    // blocked while the game is running.
                    depo.oturum(h.token(), h.nick());
                    depo.yaz("son.nick", h.nick());
                    olaylar.hesapDegisti();
                });
                tus.add(sec);
            }
            Bilesenler.IkinciButon kaldir =
                    new Bilesenler.IkinciButon(bu ? "Çıkış yap" : "Kaldır");
            kaldir.addActionListener(e -> {
                // Oyun açıkken etkin hesaptan çıkılamaz; diğer hesaplar kaldırılabilir.
                if (bu && pencere.oyunAcik()) {
                    JOptionPane.showMessageDialog(this, "Oyun açıkken çıkış yapılamaz.",
                            "Prilania", JOptionPane.INFORMATION_MESSAGE);
                    return;
                }
                // The site logout is not awaited, so the local removal happens right away. When
                // the active account is removed, the first remaining account becomes active. If
                // none remain, no new session is set here.
                CompletableFuture.runAsync(() -> SiteApi.cikis(h.token())); // sitedeki oturumu da kapat
                depo.hesapSil(h.token());
                if (bu) {
                    List<Depo.Hesap> kalan = depo.hesaplar();
                    if (!kalan.isEmpty()) {
                        depo.oturum(kalan.get(0).token(), kalan.get(0).nick());
                    }
                }
                olaylar.hesapDegisti();
            });
            tus.add(kaldir);
            JPanel tusSar = new JPanel(new GridBagLayout()); // dikeyde ortalı
            tusSar.setOpaque(false);
            tusSar.add(tus);
            k.add(tusSar, BorderLayout.EAST);
            // Caps the height at the preferred height, so the vertical BoxLayout does not stretch
            // the cards.
            k.setMaximumSize(new Dimension(Integer.MAX_VALUE, k.getPreferredSize().height));
            g.add(k);
            g.add(bosluk(8));
        }
        g.add(bosluk(4));
        Bilesenler.AnaButon ekle = new Bilesenler.AnaButon("Hesap ekle");
        ekle.addActionListener(e -> hesapEkle());
        g.add(satir(ekle));
        g.add(bosluk(10));
        g.add(not("Hesaplar site.example hesaplarındır. Etkin hesap Oyna'da kullanılır. "
                + "Kaldırınca yalnız bu bilgisayardaki oturum kapanır, sitedeki hesabın etkilenmez."));
        p.add(grup("Hesaplar", g));
        return p;
    }

    /**
     * Opens a login screen in an application-modal dialog. setVisible blocks until the callback
     * disposes the dialog; the callback then stores the session and the last nick and announces
     * the change.
     */
    private void hesapEkle() {
        if (pencere.oyunAcik()) {
            JOptionPane.showMessageDialog(this, "Oyun açıkken hesap eklenemez.", "Prilania", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        Window w = SwingUtilities.getWindowAncestor(this);
        JDialog d = new JDialog(w, "Hesap ekle", Dialog.ModalityType.APPLICATION_MODAL);
        GirisEkrani g = new GirisEkrani(null, (token, nick) -> {
            d.dispose();
            depo.oturum(token, nick);
            depo.yaz("son.nick", nick);
            olaylar.hesapDegisti();
        });
        d.setContentPane(g);
        // The dialog is at most 980x640 and at least 40 pixels smaller than the window in each
        // direction. It is exactly 980x640 when there is no window.
        d.setSize(w == null ? new Dimension(980, 640)
                : new Dimension(Math.min(980, w.getWidth() - 40), Math.min(640, w.getHeight() - 40)));
        d.setLocationRelativeTo(w);
        // Queued before setVisible, because setVisible blocks on a modal dialog. The focus call
        // runs once the dialog's event loop starts.
        SwingUtilities.invokeLater(g::odak);
        d.setVisible(true);
    }

    // 6. Proxy
    private JComponent proxy() {
        JPanel p = dikey();
        JPanel g = icerik();
        JRadioButton yok = radyo("Proxy kullanma");
        JRadioButton sistem = radyo("Sistemin proxy ayarını kullan (önerilen)");
        JRadioButton http = radyo("HTTP proxy");
        ButtonGroup bg = new ButtonGroup();
        bg.add(yok);
        bg.add(sistem);
        bg.add(http);
        // "sistem" is the default, so it is stored as an absent key. Any unknown value also
        // selects it.
        switch (depo.al("proxy.tur", "sistem")) {
            case "yok" -> yok.setSelected(true);
            case "http" -> http.setSelected(true);
            default -> sistem.setSelected(true);
        }
        // The address and port are stored as typed, on every keystroke. Blank text removes the
        // key.
        JTextField adres = alan("proxy.adres", "proxy.ornek.com");
        JTextField port = alan("proxy.port", "8080");
        port.setColumns(6);
        Runnable etkin = () -> {
            // Choosing "sistem" writes null and removes the key. Address and port stay stored but
            // are disabled unless HTTP is selected.
            depo.yaz("proxy.tur", yok.isSelected() ? "yok" : http.isSelected() ? "http" : null);
            adres.setEnabled(http.isSelected());
            port.setEnabled(http.isSelected());
        };
        for (JRadioButton r : new JRadioButton[]{yok, sistem, http}) {
            r.addActionListener(e -> etkin.run());
        }
        adres.setEnabled(http.isSelected());
        port.setEnabled(http.isSelected());
        g.add(yok);
        g.add(bosluk(4));
        g.add(sistem);
        g.add(bosluk(4));
        g.add(http);
        g.add(bosluk(8));
        JPanel ap = new JPanel(new BorderLayout(8, 0));
        ap.setOpaque(false);
        ap.add(adres, BorderLayout.CENTER);
        ap.add(satir(soluk("Port"), port), BorderLayout.EAST);
        g.add(etiketli("Adres", ap));
        g.add(bosluk(10));
        g.add(not("Launcher'ın bağlantıları (site, Modrinth, Minecraft indirmeleri) için. "
                + "Değişiklik launcher yeniden açılınca geçerli olur. Oyun sunucuya "
                + "doğrudan bağlanır."));
        p.add(grup("Proxy", g));
        return p;
    }

    // --- ayar parçaları ---

    private static JPanel dikey() {
        // A transparent panel that stacks its children vertically, the base of every content
        // group.
        JPanel p = new JPanel();
        p.setOpaque(false);
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        return p;
    }

    private static JPanel icerik() {
        JPanel p = dikey();
        // Inner padding used inside each group card.
        p.setBorder(BorderFactory.createEmptyBorder(16, 20, 20, 20));
        return p;
    }

    private static JComponent grup(String baslik, JPanel icerik) {
        // Bilesenler.widget gives the titled card, and the content goes in its centre.
        Bilesenler.Kart k = Bilesenler.widget(baslik, null);
        k.add(icerik, BorderLayout.CENTER);
        k.setAlignmentX(LEFT_ALIGNMENT);
        return k;
    }

    private static Component bosluk(int h) {
        return Box.createVerticalStrut(h);
    }

    private static JComponent satirBasligi(String m) {
        JLabel l = Bilesenler.etiket(m, Font.BOLD, 12.5f, Tema.METIN);
        l.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
        // A bold heading with 10 pixels below it, passed through Bilesenler.sol.
        return Bilesenler.sol(l);
    }

    private static JLabel soluk(String m) {
        return Bilesenler.etiket(m, Font.PLAIN, 12.5f, Tema.SOLUK);
    }

    private static JComponent not(String m) {
        // A multi-line note in the second muted colour, used for help text under controls.
        JTextArea a = Bilesenler.yazi(m, 12.5f);
        a.setForeground(Tema.SOLUK2);
        return a;
    }

    /** Hizalama için sol-yaslı akış. Yükseklik içeriğe bırakılır, yoksa dikeyde uzar. */
    private static JPanel akis(int bosluk) {
        // The maximum height equals the preferred height, so a vertical BoxLayout parent does not
        // stretch the row.
        JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, bosluk, 0)) {
            @Override
            public Dimension getMaximumSize() {
                return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
            }
        };
        p.setOpaque(false);
        // A negative left inset cancels the FlowLayout's leading gap, so the first item lines up
        // with the left edge. For example, gap 8 uses an inset of -8.
        p.setBorder(BorderFactory.createEmptyBorder(0, -bosluk, 0, 0));
        p.setAlignmentX(LEFT_ALIGNMENT);
        return p;
    }

    private static JPanel satir(JComponent... c) {
        JPanel p = akis(8);
        for (JComponent x : c) {
            p.add(x);
        }
        return p;
    }

    private static JComponent etiketli(String ad, JComponent c) {
        // Same height cap as akis. The label is fixed at 140 pixels wide, so controls line up
        // across rows.
        JPanel p = new JPanel(new BorderLayout(12, 0)) {
            @Override
            public Dimension getMaximumSize() {
                return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
            }
        };
        p.setOpaque(false);
        JLabel l = Bilesenler.etiket(ad, Font.PLAIN, 13f, Tema.METIN);
        l.setPreferredSize(new Dimension(140, l.getPreferredSize().height));
        p.add(l, BorderLayout.WEST);
        p.add(c, BorderLayout.CENTER);
        p.setAlignmentX(LEFT_ALIGNMENT);
        return p;
    }

    private JCheckBox onay(String metin, String anahtar, boolean varsayilan, Runnable sonra) {
        // Writes null when the box matches its default, so a key is stored only while it differs.
        // For example, with default true, unticking stores "false" and ticking again removes the
        // key. sonra runs after the write.
        JCheckBox c = new JCheckBox(metin, depo.evet(anahtar, varsayilan));
        c.setOpaque(false);
        c.setFont(Tema.font(Font.PLAIN, 13f));
        c.setForeground(Tema.METIN);
        c.setFocusPainted(false);
        c.setAlignmentX(LEFT_ALIGNMENT);
        c.addActionListener(e -> {
            depo.yaz(anahtar, c.isSelected() == varsayilan ? null : String.valueOf(c.isSelected()));
            if (sonra != null) {
                sonra.run();
            }
        });
        return c;
    }

    private static JRadioButton radyo(String metin) {
        JRadioButton r = new JRadioButton(metin);
        r.setOpaque(false);
        r.setFont(Tema.font(Font.PLAIN, 13f));
        r.setForeground(Tema.METIN);
        r.setFocusPainted(false);
        r.setAlignmentX(LEFT_ALIGNMENT);
        return r;
    }

    private JSpinner sayac(String anahtar, int varsayilan, int min, int max, int adim, int genislik) {
        // Clamps the stored value into min..max before building the model. For example, a stored
        // 100 with a range of 1..48 shows 48.
        int v = Math.max(min, Math.min(max, depo.sayi(anahtar, varsayilan)));
        JSpinner s = new JSpinner(new SpinnerNumberModel(v, min, max, adim));
        boyutla(s, genislik);
        // Writes on every value change, including clicks on the arrows.
        s.addChangeListener(e -> depo.yaz(anahtar, String.valueOf(s.getValue())));
        return s;
    }

    /** Spinner noktalı bölüm ayracı olmadan, istenen genişlikte kurulur. */
    private static void boyutla(JSpinner s, int genislik) {
        // The "#" pattern drops grouping separators, so 7680 is shown without a separator. The
        // preferred width is the requested width plus 30 pixels.
        JSpinner.NumberEditor e = new JSpinner.NumberEditor(s, "#");
        s.setEditor(e);
        s.setPreferredSize(new Dimension(genislik + 30, s.getPreferredSize().height));
    }

    private JTextField alan(String anahtar, String ipucu) {
        JTextField f = new JTextField(depo.al(anahtar, ""));
        f.putClientProperty("JTextField.placeholderText", ipucu);
        dinle(f, () -> depo.yaz(anahtar, f.getText().isBlank() ? null : f.getText()));
        return f;
    }

    /**
     * All three document events call r, so every insert or removal triggers the write.
     */
    private static void dinle(javax.swing.text.JTextComponent t, Runnable r) {
        t.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
            public void insertUpdate(javax.swing.event.DocumentEvent e) { r.run(); }
            public void removeUpdate(javax.swing.event.DocumentEvent e) { r.run(); }
            public void changedUpdate(javax.swing.event.DocumentEvent e) { r.run(); }
        });
    }

    private static void klasorAc(Path p) {
        try {
            // Creating the folder first lets the desktop open a folder that does not exist yet.
            // Any failure, including an unsupported desktop, is ignored.
            java.nio.file.Files.createDirectories(p);
            Desktop.getDesktop().open(p.toFile());
        } catch (Exception ignored) {
        }
    }

    private static long klasorBoyutu(Path k) {
        // A missing folder counts as 0 bytes.
        if (!java.nio.file.Files.isDirectory(k)) {
            return 0;
        }
        try (java.util.stream.Stream<Path> s = java.nio.file.Files.walk(k)) {
            // Sums the sizes of regular files in the whole tree. A file whose size cannot be read
            // counts as 0, and a failed walk returns 0.
            return s.filter(java.nio.file.Files::isRegularFile).mapToLong(p -> {
                try {
                    return java.nio.file.Files.size(p);
                } catch (IOException e) {
                    return 0;
                }
            }).sum();
        } catch (IOException e) {
            return 0;
        }
    }

    /** Klasörün içini siler; göreli yolu "atla" ile başlayanlara dokunmaz. */
    private static void sil(Path k, String atla) {
        if (!java.nio.file.Files.isDirectory(k)) {
            return;
        }
        try (java.util.stream.Stream<Path> s = java.nio.file.Files.walk(k)) {
            // Reverse order visits children before their parents, so files are deleted before
            // their folders. The root itself is excluded. For example, with atla "guncelleme",
            // both "guncelleme" and "guncelleme/a" are kept; a folder that still holds kept files
            // fails to delete, and that error is ignored.
            s.sorted(Comparator.reverseOrder())
                    .filter(p -> !p.equals(k) && !k.relativize(p).toString().startsWith(atla))
                    .forEach(p -> {
                try {
                    java.nio.file.Files.deleteIfExists(p);
                } catch (IOException ignored) {
                }
            });
        } catch (IOException ignored) {
        }
    }

    private static String mb(long b) {
        // The Turkish locale uses a comma decimal separator. For example, 1572864 bytes gives "1,5
        // MB".
        return String.format(Locale.forLanguageTag("tr"), "%.1f MB", b / 1_048_576.0);
    }

    // --- kategori listesi ---

    private final class KategoriSatiri extends JComponent {
        private final String ad;
        private final String aciklama;
        /**
         * Set on mouse enter and cleared on exit, so a row that is not selected still gets a hover
         * background.
         */
        private boolean uzerinde;

        KategoriSatiri(String ad, String aciklama) {
            this.ad = ad;
            this.aciklama = aciklama;
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            setAlignmentX(LEFT_ALIGNMENT);
            addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    // Reacting on press rather than click opens the category as soon as the button
                    // goes down.
                    ac(ad);
                }

                @Override
                public void mouseEntered(MouseEvent e) {
                    uzerinde = true;
                    repaint();
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    uzerinde = false;
                    repaint();
                }
            });
        }

        @Override
        public Dimension getPreferredSize() {
            // Fixed at 54 high, which fits the two text baselines at 25 and 42.
            return new Dimension(200, 54);
        }

        @Override
        public Dimension getMaximumSize() {
            return new Dimension(Integer.MAX_VALUE, 54);
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics.create();
            Tema.yumusak(g);
            // When the row is both selected and hovered, the selected colour wins.
            boolean secili = ad.equals(sonKategori);
            if (secili || uzerinde) {
                g.setColor(secili ? Tema.VURGU_ZEMIN : Tema.PANEL2);
                g.fill(new RoundRectangle2D.Float(0, 2, getWidth(), getHeight() - 4, 14, 14));
            }
            // Seçili kategorinin sol kenarında vurgu çubuğu.
            if (secili) {
                g.setColor(Tema.VURGU2);
                // A 4-pixel-wide bar inset 14 pixels at the top and bottom. For example, a
                // 54-pixel row gives a bar 26 pixels tall.
                g.fill(new RoundRectangle2D.Float(0, 14, 4, getHeight() - 28, 4, 4));
            }
            g.setFont(Tema.baslikFont(secili ? 700 : 600, 13.5f));
            g.setColor(secili ? Tema.VURGU_METIN : Tema.METIN);
            g.drawString(ad, 16, 25);
            g.setFont(Tema.font(Font.PLAIN, 11.5f));
            g.setColor(Tema.SOLUK);
            g.drawString(aciklama, 16, 42);
            g.dispose();
        }
    }

    // --- üst sekmeler ---

    /** Üst sekme şeridi. Seçilen sekmenin içeriği seçilince kurulur. */
    private static final class Sekmeler extends JPanel {
        private final String kategori;
        private final String[] adlar;
        /**
         * One builder per tab name, matched by index, called each time its tab is selected.
         */
        private final List<Supplier<JComponent>> kurucular;
        private final JPanel govde = new JPanel(new BorderLayout());
        private final List<JComponent> tuslar = new ArrayList<>();
        /**
         * Index of the highlighted tab. Each tab reads it in paintComponent.
         */
        private int secili;

        Sekmeler(String kategori, String[] adlar, List<Supplier<JComponent>> kurucular) {
            super(new BorderLayout(0, 16));
            this.kategori = kategori;
            this.adlar = adlar;
            this.kurucular = kurucular;
            setOpaque(false);
            govde.setOpaque(false);

            Bilesenler.Kart cubuk = new Bilesenler.Kart(new FlowLayout(FlowLayout.LEFT, 4, 0),
                    null, 16, true);
            cubuk.setBorder(BorderFactory.createEmptyBorder(5, 2, 5, 2));
            for (int i = 0; i < adlar.length; i++) {
                int n = i;
                JComponent t = new JComponent() {
                    @Override
                    public Dimension getPreferredSize() {
                        FontMetrics f = getFontMetrics(Tema.baslikFont(600, 13f));
                        // Width is the text width at weight 600 plus 32 pixels, and the height is
                        // always 32.
                        return new Dimension(f.stringWidth(adlar[n]) + 32, 32);
                    }

                    @Override
                    protected void paintComponent(Graphics graphics) {
                        Graphics2D g = (Graphics2D) graphics.create();
                        Tema.yumusak(g);
                        boolean s = n == secili;
                        if (s) {
                            g.setColor(Tema.VURGU1);
                            g.fill(new RoundRectangle2D.Float(0, 0, getWidth(), getHeight(), 12, 12));
                        }
                        g.setFont(Tema.baslikFont(s ? 700 : 600, 13f));
                        FontMetrics f = g.getFontMetrics();
                        g.setColor(s ? Color.WHITE : Tema.SOLUK);
                        // Centres the text: x is half the leftover width, and y is (height +
                        // ascent - descent) / 2, which centres the glyph box vertically.
                        g.drawString(adlar[n], (getWidth() - f.stringWidth(adlar[n])) / 2f,
                                (getHeight() + f.getAscent() - f.getDescent()) / 2f);
                        g.dispose();
                    }
                };
                t.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                t.addMouseListener(new MouseAdapter() {
                    @Override
                    public void mousePressed(MouseEvent e) {
                        sec(n);
                    }
                });
                tuslar.add(t);
                cubuk.add(t);
            }
            JPanel cs = new JPanel(new BorderLayout());
            cs.setOpaque(false);
            cs.add(cubuk, BorderLayout.WEST);
            add(cs, BorderLayout.NORTH);
            add(govde, BorderLayout.CENTER);
            int i = 0;
            try {
                // A missing entry gives "0". An unparsable one leaves i at 0. The clamp then maps,
                // for example, a stored 5 with two tabs to 1.
                i = Integer.parseInt(SON_SEKME.getOrDefault(kategori, "0"));
            } catch (NumberFormatException ignored) {
            }
            sec(Math.max(0, Math.min(adlar.length - 1, i)));
        }

        /**
         * Records and stores the index, repaints every tab, and builds a fresh page. The page
         * therefore always reflects the current store, and the previous page is discarded.
         */
        void sec(int i) {
            secili = i;
            SON_SEKME.put(kategori, String.valueOf(i));
            for (JComponent t : tuslar) {
                t.repaint();
            }
            govde.removeAll();
            govde.add(kurucular.get(i).get(), BorderLayout.NORTH);
            govde.revalidate();
            govde.repaint();
        }
    }

    // --- tema kartı (yalnız Görünüm sekmesi) ---

    private final class TemaKarti extends JComponent {
        private final String ad;
        private final String gorunen;
        private final Color panel;
        private final Color kenar;
        private final Color metin;
        private final Color vurgu;

        TemaKarti(String ad, String gorunen) {
            this.ad = ad;
            this.gorunen = gorunen;
            // Preview colours depend only on the theme id. Ids with no matching case get the
            // default panel and accent colours.
            boolean acik = ad.equals("acik");
            this.panel = switch (ad) {
                case "genpvp" -> new Color(0x121612);
                case "acik" -> new Color(0xFFFFFF);
                default -> new Color(0x181210);
            };
            this.kenar = acik ? new Color(0xE4DCD6) : new Color(0x2A2320);
            this.metin = acik ? new Color(0x1E1714) : new Color(0xFBF7F4);
            this.vurgu = switch (ad) {
                case "genpvp" -> new Color(0x3FB950);
                case "skyblock" -> new Color(0xE0367F);
                default -> new Color(0xE77000);
            };
            setPreferredSize(new Dimension(132, 78));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    // Clicking the current theme does nothing, so no needless change is announced.
                    if (!Tema.ad.equals(ad)) {
                        degistir("tema.ad", ad);
                    }
                }
            });
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics.create();
            Tema.yumusak(g);
            int w = getWidth();
            int h = getHeight();
            boolean secili = Tema.ad.equals(ad);
            g.setColor(panel);
            g.fill(new RoundRectangle2D.Float(1, 1, w - 2, h - 2, 14, 14));
            g.setColor(vurgu);
            g.fill(new RoundRectangle2D.Float(12, 14, 36, 8, 8, 8));
            g.setColor(kenar);
            g.fill(new RoundRectangle2D.Float(12, 28, w - 24, 6, 6, 6));
            g.setColor(metin);
            g.setFont(Tema.baslikFont(600, 12.5f));
            g.drawString(gorunen, 12, h - 14);
            // The current theme gets a 2-pixel accent border; the others get a 1-pixel border in
            // the normal edge colour.
            g.setStroke(new BasicStroke(secili ? 2f : 1f));
            g.setColor(secili ? Tema.VURGU2 : Tema.KENAR);
            g.draw(new RoundRectangle2D.Float(1, 1, w - 2, h - 2, 14, 14));
            g.dispose();
        }
    }

    // --- vurgu noktası (yalnız Görünüm sekmesi) ---

    /** Bir vurgu rengi. Boş renk noktası temanın rengini kullanma seçeneğidir. */
    private final class VurguNoktasi extends JComponent {
        private final String hex;

        VurguNoktasi(String hex) {
            this.hex = hex;
            setPreferredSize(new Dimension(30, 30));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            setToolTipText(hex.isEmpty() ? "Temanın rengi" : hex);
            addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    degistir("tema.vurgu", hex.isEmpty() ? null : hex);
                }
            });
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics.create();
            Tema.yumusak(g);
            // Compares with the stored accent. When the key is absent the default "" matches the
            // empty entry, so the theme-colour dot shows as selected.
            boolean secili = depo.al("tema.vurgu", "").equalsIgnoreCase(hex);
            Ellipse2D.Float d = new Ellipse2D.Float(4, 4, 22, 22);
            if (hex.isEmpty()) {
                g.setColor(Tema.PANEL3);
                g.fill(d);
                g.setColor(Tema.SOLUK);
                g.setFont(Tema.baslikFont(700, 10f));
                FontMetrics fm = g.getFontMetrics();
                // Centres "T" on the point (15, 15), which is the centre of the 22-pixel circle
                // starting at 4.
                g.drawString("T", 15 - fm.stringWidth("T") / 2, 15 + (fm.getAscent() - fm.getDescent()) / 2);
            } else {
                g.setColor(Tema.cozRenk(hex));
                g.fill(d);
            }
            if (secili) {
                g.setStroke(new BasicStroke(2f));
                g.setColor(Tema.METIN);
                g.draw(new Ellipse2D.Float(1, 1, 28, 28));
            }
            g.dispose();
        }
    }
}
