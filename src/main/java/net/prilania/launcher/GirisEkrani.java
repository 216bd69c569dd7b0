/*
 * Builds the login panel: a form with username, password and a two-factor code field that starts
 * hidden, plus cards explaining the account and showing the server address. Pressing the button or
 * Enter in the password or code field calls gonder, which checks the inputs, disables the button
 * and calls SiteApi.giris off the event thread. sonuc handles the reply back on the event thread.
 * On success it clears the secrets and passes the token and nick to the tamam callback. Otherwise
 * it opens the code field for two-factor statuses and shows the error text.
 */
package net.prilania.launcher;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Giris ekrani: oyundaki kullanici adi ve sifreyle giris, gerekirse iki
 * adimli dogrulama kodu. Yaninda hesap ve sunucu adresi bilgi kartlari.
 */
final class GirisEkrani extends JPanel {

    /**
     * Shared width for the fields, the button and the error and register rows, so all form rows
     * line up.
     */
    private static final int GENIS = 440;

    private final JTextField nick = new JTextField();
    private final JPasswordField sifre = new JPasswordField();
    private final JTextField kod = new JTextField();
    private final JPanel kodAlani = new JPanel();
    private final Bilesenler.AnaButon gir = new Bilesenler.AnaButon("Giriş yap");
    /**
     * The error label holds a single space rather than being empty, so it keeps its line height;
     * gonder resets it to " " before each request.
     */
    private final JLabel hata = Bilesenler.etiket(" ", Font.PLAIN, 12.5f, Tema.KIRMIZI);
    /**
     * Gets the token first and the nick second, only after a successful login.
     */
    private final BiConsumer<String, String> tamam; // (token, nick)

    GirisEkrani(String sonNick, BiConsumer<String, String> tamam) {
        super(new BorderLayout());
        this.tamam = tamam;
        setOpaque(true);

        JLabel logo = new JLabel(new ImageIcon(
                Tema.olcekle(Tema.gorsel("logo.png"), 96, 96)));
        logo.setHorizontalAlignment(JLabel.CENTER);
        logo.setBorder(BorderFactory.createEmptyBorder(26, 0, 6, 0));
        add(logo, BorderLayout.NORTH);

        // Orta: giris karti ve yaninda bilgi kartlari, ortali
        JPanel orta = new JPanel(new GridBagLayout());
        orta.setOpaque(false);
        GridBagConstraints c = new GridBagConstraints();
        // Both cards sit in one GridBag row, anchored to the top; the 10 px side insets leave 20
        // px between them.
        c.anchor = GridBagConstraints.NORTH;
        c.insets = new Insets(0, 10, 0, 10);
        orta.add(girisKarti(), c);
        orta.add(bilgiKartlari(), c);

        JPanel sar = new JPanel(new BorderLayout());
        sar.setOpaque(false);
        sar.setBorder(BorderFactory.createEmptyBorder(18, 0, 0, 0));
        // Placing orta at NORTH keeps the cards at their preferred height instead of stretching
        // them to the panel.
        sar.add(orta, BorderLayout.NORTH);
        add(sar, BorderLayout.CENTER);

        if (sonNick != null) nick.setText(sonNick);

        gir.addActionListener(e -> gonder());
        // Enter in the username field only moves focus to the password; Enter in the password or
        // code field submits.
        nick.addActionListener(e -> sifre.requestFocusInWindow());
        sifre.addActionListener(e -> gonder());
        kod.addActionListener(e -> gonder());
    }

    @Override
    protected void paintComponent(Graphics g) {
        AnaPencere.zeminCiz((Graphics2D) g.create(), getWidth(), getHeight());
    }

    private JComponent girisKarti() {
        Bilesenler.Kart k = new Bilesenler.Kart(new BorderLayout(), null, 22, true);
        k.setBorder(BorderFactory.createEmptyBorder(30, 34, 28, 34));

        JPanel f = new JPanel();
        f.setOpaque(false);
        f.setLayout(new BoxLayout(f, BoxLayout.Y_AXIS));

        f.add(Bilesenler.sol(Bilesenler.poppins("Giriş yap", 500, 26f)));
        f.add(Box.createVerticalStrut(4));
        f.add(Bilesenler.sol(Bilesenler.etiket(
                "Oyundaki kullanıcı adın ve şifrenle gir.", Font.PLAIN, 14f, Tema.SOLUK)));
        f.add(Box.createVerticalStrut(22));

        f.add(alan("Kullanıcı adı", nick, "Steve_", null));
        f.add(Box.createVerticalStrut(14));

        JLabel goster = Bilesenler.etiket("Göster", Font.BOLD, 12.5f, Tema.SOLUK);
        goster.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // The original echo character is saved because 0 means plain text. The toggle restores it
        // when the field is visible ("Göster") and sets 0 when it is hidden ("Gizle").
        char gizle = sifre.getEchoChar();
        goster.addMouseListener(AnaPencere.tik(() -> {
            boolean acik = sifre.getEchoChar() == 0;
            sifre.setEchoChar(acik ? gizle : 0);
            goster.setText(acik ? "Göster" : "Gizle");
        }));
        f.add(alan("Şifre", sifre, "", goster));

        // Iki adimli dogrulama yalniz istenince acilir.
        kodAlani.setOpaque(false);
        kodAlani.setLayout(new BoxLayout(kodAlani, BoxLayout.Y_AXIS));
        kodAlani.add(Box.createVerticalStrut(14));
        kodAlani.add(alan("İki adımlı doğrulama kodu", kod, "000000", null));
        // The code field's visibility decides whether gonder sends the code at all; it only
        // becomes visible after a two-factor reply or through ornekTfa.
        kodAlani.setVisible(false);
        f.add(Bilesenler.sol(kodAlani));

        f.add(Box.createVerticalStrut(12));
        JPanel satir = new JPanel(new BorderLayout());
        satir.setOpaque(false);
        satir.add(hata, BorderLayout.CENTER);
        JLabel unuttum = Bilesenler.etiket("Şifremi unuttum", Font.BOLD, 13f, Tema.VURGU_METIN);
        unuttum.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        unuttum.addMouseListener(AnaPencere.tik(() -> AnaPencere.ac(SiteApi.KOK + "/forgot-password")));
        satir.add(unuttum, BorderLayout.EAST);
        // The maximum size stops BoxLayout from stretching this row beyond GENIS.
        satir.setMaximumSize(new Dimension(GENIS, 24));
        f.add(Bilesenler.sol(satir));

        f.add(Box.createVerticalStrut(16));
        gir.setFont(Tema.baslikFont(600, 14.5f));
        gir.setPreferredSize(new Dimension(GENIS, 50));
        gir.setMaximumSize(new Dimension(GENIS, 50));
        f.add(Bilesenler.sol(gir));

        f.add(Box.createVerticalStrut(18));
        JPanel kayit = new JPanel(new FlowLayout(FlowLayout.CENTER, 4, 0));
        kayit.setOpaque(false);
        kayit.add(Bilesenler.etiket("Hesabın yok mu?", Font.PLAIN, 13.5f, Tema.SOLUK));
        JLabel ol = Bilesenler.etiket("Kayıt ol", Font.BOLD, 13.5f, Tema.METIN);
        ol.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        ol.addMouseListener(AnaPencere.tik(() -> AnaPencere.ac(SiteApi.KOK + "/register")));
        kayit.add(ol);
        kayit.setMaximumSize(new Dimension(GENIS, 24));
        f.add(Bilesenler.sol(kayit));

        k.add(f, BorderLayout.CENTER);
        return k;
    }

    /** Giris formunun yanindaki kartlar: hesap bilgisi + sunucu adresi. */
    private static JComponent bilgiKartlari() {
        JPanel p = new JPanel();
        p.setOpaque(false);
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));

        // Hesap bilgisi karti
        Bilesenler.Kart a = new Bilesenler.Kart(new BorderLayout(), null, 22, true);
        a.setBorder(BorderFactory.createEmptyBorder(22, 26, 22, 26));
        JPanel ay = new JPanel();
        ay.setOpaque(false);
        ay.setLayout(new BoxLayout(ay, BoxLayout.Y_AXIS));
        ay.add(Bilesenler.sol(Bilesenler.poppins("Oyundaki hesabınla gir", 500, 17f)));
        ay.add(Box.createVerticalStrut(10));
        // The fixed body width in the HTML makes the label wrap at 360 px instead of growing one
        // long line.
        ay.add(Bilesenler.sol(Bilesenler.etiket(
                "<html><body style='width:360px'>Oyunda kullandığın kullanıcı adı ve şifre burada da "
                        + "geçerli. Mağaza, sandık ve profil aynı hesapla açılır.</body></html>",
                Font.PLAIN, 13.5f, Tema.SOLUK)));
        ay.add(Box.createVerticalStrut(10));
        ay.add(Bilesenler.sol(Bilesenler.etiket(
                "<html><body style='width:360px'>Hesabın yoksa oyunda&nbsp;<b>/register &lt;şifre&gt; "
                        + "&lt;e-posta&gt;</b> yazman ya da sitede kayıt olman yeter.</body></html>",
                Font.PLAIN, 13.5f, Tema.SOLUK)));
        a.add(ay, BorderLayout.CENTER);
        a.setAlignmentX(Component.LEFT_ALIGNMENT);
        p.add(a);

        p.add(Box.createVerticalStrut(18));

        // Sunucu karti
        Bilesenler.Kart s = new Bilesenler.Kart(new BorderLayout(16, 0), null, 22, true);
        s.setBorder(BorderFactory.createEmptyBorder(18, 26, 18, 22));
        JPanel sy = new JPanel();
        sy.setOpaque(false);
        sy.setLayout(new BoxLayout(sy, BoxLayout.Y_AXIS));
        sy.add(Bilesenler.sol(Bilesenler.etiket("Sunucu adresi", Font.PLAIN, 12f, Tema.SOLUK)));
        sy.add(Box.createVerticalStrut(3));
        sy.add(Bilesenler.sol(Bilesenler.poppins("oyna.sunucu.example", 700, 16f)));
        sy.add(Box.createVerticalStrut(3));
        sy.add(Bilesenler.sol(Bilesenler.etiket("Java 1.21.4 - 26.3", Font.PLAIN, 12.5f, Tema.SOLUK)));
        s.add(sy, BorderLayout.CENTER);
        Bilesenler.AnaButon kopyala = new Bilesenler.AnaButon("Kopyala");
        // On success the button text changes to "Kopyalandı" and is never reset; if the clipboard
        // call throws, the exception is dropped and the text stays "Kopyala".
        kopyala.addActionListener(e -> {
            try {
                Toolkit.getDefaultToolkit().getSystemClipboard()
                        .setContents(new StringSelection("oyna.sunucu.example"), null);
                kopyala.setText("Kopyalandı");
            } catch (Exception ignore) {}
        });
        // The GridBag wrapper keeps the button at its preferred size, centred vertically, instead
        // of letting the BorderLayout stretch it.
        JPanel ks = new JPanel(new GridBagLayout());
        ks.setOpaque(false);
        ks.add(kopyala);
        s.add(ks, BorderLayout.EAST);
        s.setAlignmentX(Component.LEFT_ALIGNMENT);
        p.add(s);

        return p;
    }

    /** Ilk girilecek alana odaklan (kullanici adi doluysa sifreye). */
    void odak() {
        (nick.getText().isBlank() ? nick : sifre).requestFocusInWindow();
    }

    private void gonder() {
        // The nick is trimmed but the password is taken exactly as typed.
        String n = nick.getText().trim();
        String s = new String(sifre.getPassword());
        String k = kod.getText().trim();
        // A nick must be 3 to 16 letters, digits or underscores: "ab" and "Ali-1" are rejected,
        // "Steve_" passes.
        if (!n.matches("[A-Za-z0-9_]{3,16}")) { hata.setText("Kullanıcı adı 3-16 karakter olmalı."); return; }
        if (s.isEmpty()) { hata.setText("Şifreni gir."); return; }
        hata.setText(" ");
        // The button stays disabled until sonuc runs, so a second submit cannot start while a
        // request is in flight.
        gir.setEnabled(false);
        gir.setText("Giriş yapılıyor...");

        // The request runs on the common fork-join pool; the code is sent only when its field is
        // visible, otherwise null. The reply is handed back to the event thread before any
        // component is touched.
        CompletableFuture.supplyAsync(
                        () -> SiteApi.giris(n, s, kodAlani.isVisible() ? k : null))
                .thenAccept(c -> SwingUtilities.invokeLater(() -> sonuc(c)));
    }

    private void sonuc(SiteApi.Cevap c) {
        gir.setEnabled(true);
        gir.setText("Giriş yap");

        // Password and code are cleared before the callback, and the method returns without
        // touching the error label, which gonder already reset.
        if (c.tamam()) {
            sifre.setText("");
            kod.setText("");
            tamam.accept(c.metin("token"), c.metin("nick"));
            return;
        }
        // Both "tfa" and "tfa_yanlis" reveal the code field; revalidate re-lays the form for the
        // new row, and the existing code is selected so it can be typed over.
        if ("tfa".equals(c.durum()) || "tfa_yanlis".equals(c.durum())) {
            kodAlani.setVisible(true);
            revalidate();
            kod.requestFocusInWindow();
            kod.selectAll();
        }
        // A blank or missing server message falls back to the status: a status of "tfa" with no
        // message shows "Giriş yapılamadı (tfa).".
        hata.setText(c.mesaj() == null || c.mesaj().isBlank() ? "Giriş yapılamadı (" + c.durum() + ")." : c.mesaj());
    }

    /** Iki adimli dogrulama alanini ornek verilerle acik gosterir. */
    void ornekTfa(String n) {
        // Fills in sample values and shows the code field without sending any request.
        nick.setText(n);
        sifre.setText("gizli12345");
        kodAlani.setVisible(true);
        hata.setText("İki adımlı doğrulama kodunu gir.");
    }

    /**
     * The header, the field and their spacing are stacked in a panel capped at GENIS × 90; an
     * empty hint sets no placeholder (the password passes ""), and a non-null icSag is attached
     * inside the field on the right.
     */
    private static JComponent alan(String baslik, JTextField t, String ipucu, JComponent icSag) {
        JPanel p = new JPanel();
        p.setOpaque(false);
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.add(Bilesenler.sol(Bilesenler.etiket(baslik, Font.BOLD, 13f, Tema.METIN)));
        p.add(Box.createVerticalStrut(8));
        if (!ipucu.isEmpty()) t.putClientProperty("JTextField.placeholderText", ipucu);
        if (icSag != null) t.putClientProperty("JTextField.trailingComponent", icSag);
        t.setFont(Tema.font(Font.PLAIN, 14.5f));
        t.putClientProperty("JTextField.padding", new Insets(0, 10, 0, 10));
        t.setPreferredSize(new Dimension(GENIS, 48));
        t.setMaximumSize(new Dimension(GENIS, 48));
        p.add(Bilesenler.sol(t));
        p.setAlignmentX(Component.LEFT_ALIGNMENT);
        p.setMaximumSize(new Dimension(GENIS, 90));
        return p;
    }

}
