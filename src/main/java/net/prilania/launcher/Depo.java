package net.prilania.launcher;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/** Kalici ayarlar. Klasor: %APPDATA%\Prilania (degistirmek icin -Dprilania.klasor). Dosya gizli icerir (token). */
final class Depo {
    private final Path klasor, dosya;
    private final Properties p = new Properties();
    /** Var olan dosya okunamadiysa ustune bos ayar yazilmaz. */
    private boolean okunamadi;

    private Depo(Path klasor) {
        this.klasor = klasor;
        this.dosya = klasor.resolve("ayarlar.properties");
        try {
            Files.createDirectories(klasor);
            // Properties.load from a stream reads ISO-8859-1.
            if (Files.exists(dosya)) try (InputStream in = Files.newInputStream(dosya)) { p.load(in); }
        } catch (IOException e) { okunamadi = Files.exists(dosya); }
    }

    static Depo ac() {
        String ozel = System.getProperty("prilania.klasor");
        // The prilania.klasor property wins over APPDATA. Without either, ~/.config/Prilania is
        // used.
        if (ozel != null) return new Depo(Path.of(ozel));
        String appdata = System.getenv("APPDATA");
        Path k = appdata != null && !appdata.isBlank()
                ? Path.of(appdata, "Prilania")
                : Path.of(System.getProperty("user.home"), ".config", "Prilania");
        return new Depo(k);
    }

    Path klasor() { return klasor; }

    /** Oyun klasoru ayari (ayarlanabilir); yoksa varsayilan. */
    Path oyunKlasoru() {
        String o = al("klasor.oyun", null);
        return o != null && !o.isBlank() ? Path.of(o) : klasor.resolve("oyun");
    }

    /** Profil klasoru ayari (ayarlanabilir); yoksa varsayilan. */
    Path profilKlasoru() {
        String o = al("klasor.profiller", null);
        return o != null && !o.isBlank() ? Path.of(o) : klasor.resolve("profiller");
    }

    /** Evet/hayir ayari; kayit yoksa varsayilan. */
    boolean evet(String anahtar, boolean varsayilan) {
        String v = al(anahtar, null);
        // Any stored text other than "true" (in any case) gives false, not the default.
        return v == null ? varsayilan : Boolean.parseBoolean(v);
    }

    /** Kayitli hesap: nick + oturum anahtari. */
    record Hesap(String nick, String token) {}

    private static final Gson GSON = new Gson();

    /**
     * Kayitli hesaplar. Aktif oturum listede yoksa basa eklenir: ayni
     * token icin mukerrer hesap dogmaz.
     */
    synchronized List<Hesap> hesaplar() {
        List<Hesap> l = new ArrayList<>();
        try {
            // Entries with a null nick or token are dropped. Broken JSON gives an empty list, but
            // the active session is still added below.
            Hesap[] h = GSON.fromJson(p.getProperty("hesaplar", "[]"), Hesap[].class);
            if (h != null) for (Hesap x : h)
                if (x != null && x.nick() != null && x.token() != null) l.add(x);
        } catch (RuntimeException bozuk) { /* bozuk liste yok sayilir */ }
        String t = p.getProperty("oturum.token"), n = p.getProperty("oturum.nick");
        if (t != null && n != null && l.stream().noneMatch(x -> x.token().equals(t)))
            l.add(0, new Hesap(n, t));
        return l;
    }

    private void hesaplariYaz(List<Hesap> l) {
        p.setProperty("hesaplar", GSON.toJson(l));
    }

    /** Hesabi unutur; silinen aktif hesapsa aktif oturum da kapanir. */
    void hesapSil(String token) {
        synchronized (this) {
            List<Hesap> l = hesaplar();
            l.removeIf(x -> x.token().equals(token));
            hesaplariYaz(l);
            if (token.equals(p.getProperty("oturum.token"))) {
                p.remove("oturum.token");
                p.remove("oturum.nick");
            }
        }
        // kaydet takes the same lock itself, so it is called after the block ends.
        kaydet();
    }

    synchronized String al(String anahtar, String varsayilan) { return p.getProperty(anahtar, varsayilan); }

    synchronized void yaz(String anahtar, String deger) {
        if (deger == null) p.remove(anahtar); else p.setProperty(anahtar, deger);
        kaydet();
    }

    int sayi(String anahtar, int varsayilan) {
        // A stored value that is not an integer gives the default.
        try { return Integer.parseInt(al(anahtar, String.valueOf(varsayilan))); }
        catch (NumberFormatException e) { return varsayilan; }
    }

    /** Aktif hesabin session token'i (Minecraft girisi icin ZORUNLU). */
    String token() { return al("oturum.token", null); }

    /** Aktif hesabin nicki. */
    String nick() { return al("oturum.nick", null); }

    /**
     * Giris/cikis: aktif oturumu degistirir. Giriste hesap listesine eklenir
     * (ayni token ya da ayni nick onceki kaydin yerini alir); cikista (token null)
     * aktif oturumun kaydi listeden de dusurulur.
     */
    void oturum(String token, String nick) {
        synchronized (this) {
            String eski = p.getProperty("oturum.token");
            if (token == null) {
                if (eski != null) {
                    List<Hesap> l = hesaplar();
                    // Logout drops only the active token's entry. Other saved accounts stay.
                    l.removeIf(x -> x.token().equals(eski));
                    hesaplariYaz(l);
                }
                p.remove("oturum.token");
                p.remove("oturum.nick");
            } else {
                p.setProperty("oturum.token", token);
                if (nick == null) p.remove("oturum.nick"); else p.setProperty("oturum.nick", nick);
                List<Hesap> l = hesaplar();
                // A new login replaces any entry with the same token or a case-insensitively equal
                // nick, then goes to the end. A null nick is listed as "?".
                l.removeIf(x -> x.token().equals(token)
                        || (nick != null && x.nick().equalsIgnoreCase(nick)));
                l.add(new Hesap(nick == null ? "?" : nick, token));
                hesaplariYaz(l);
            }
        }
        kaydet();
    }

    /** Once yan dosyaya yazilir: yazma yarida kalirsa (disk dolu) eski ayarlar yerinde kalir. */
    private synchronized void kaydet() {
        // While the flag is set, changes stay in memory only.
        if (okunamadi) return;
        Path g = dosya.resolveSibling("ayarlar.properties.yeni");
        try {
            try (OutputStream out = Files.newOutputStream(g)) {
                p.store(out, "Prilania Launcher ayarlari. Bu dosyayi kimseyle paylasma (oturum anahtari icerir).");
            }
            // A failed write or move is ignored, and the change lives only in memory.
            Files.move(g, dosya, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ignore) { }
    }
}
