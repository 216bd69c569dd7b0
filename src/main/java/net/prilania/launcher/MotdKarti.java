/*
 * A Swing component that draws a server card. The card shows a logo, an address row with a
 * separator dot, signal bars and the online count, and up to two styled MOTD lines. bilgi receives
 * each status update: null marks the server unreachable but keeps the last info and lines, while a
 * value is parsed into trimmed styled lines. If the pixel font is not ready, bilgi starts a
 * background load that queues a repaint. paintComponent draws through ciz into an image at
 * device-pixel size and reuses it until any input in its cache key changes. olcek picks double
 * scale for the MOTD only when the widest line fits.
 */
package net.prilania.launcher;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/** Sunucu kartı: logo, sunucu adresi, çevrimiçi sayısı ve MOTD. */
final class MotdKarti extends JComponent
{
    /**
     * Side of the square logo. The text column starts 12 px to its right.
     */
    private static final int LOGO = 46;
    private static final int METIN_X = LOGO + 12;
    /**
     * Height reserved for the address row and the gap before the MOTD.
     */
    private static final int UST_SATIR = 20, ARA = 5;
    private final Depo depo;
    private Durum.Bilgi bilgi;
    /**
     * Each outer item is one MOTD line, and each inner item is a run with its own color and
     * weight.
     */
    private List<List<McYazi.Parca>> satirlar = List.of();
    private boolean ulasilamadi;
    /** Çizilmiş kartın önbelleği; anahtar değişince yeniden çizilir. */
    private BufferedImage onbellek;
    private String onbellekAnahtar;

    MotdKarti(Depo depo)
    {
        this.depo = depo;
        setOpaque(false);
    }

    void bilgi(Durum.Bilgi yeni)
    {
        // A null update only sets the unreachable flag, and the previous bilgi and satirlar
        // remain.
        this.ulasilamadi = yeni == null;
        if (yeni != null)
        {
            this.bilgi = yeni;
            List<List<McYazi.Parca>> l = new ArrayList<>();
            // A new list is built on each update, and paintComponent keys its cache on the list's
            // identity, so every update forces a redraw even when the text is the same.
            for (List<McYazi.Parca> s : McYazi.coz(yeni.motd(), McYazi.MOTD_GRI))
                l.add(kirp(s));
            this.satirlar = l;
        }
        // Minecraft yazısı henüz yoksa arka planda yüklenir.
        if (McYazi.hazir() == null)
        {
            // Load failures are swallowed, but a repaint is still queued, so the card keeps its
            // plain-text fallback.
            Thread t = new Thread(() ->
            {
                try
                {
                    McYazi.yukle(depo, null);
                }
                catch (Exception ignored)
                {
                }
                // Swing components are touched only on the event dispatch thread, hence
                // invokeLater.
                SwingUtilities.invokeLater(() ->
                {
                    revalidate();
                    repaint();
                });
            }, "mcfont");
            t.setDaemon(true);
            t.start();
        }
        revalidate();
        repaint();
    }

    /** Satırın başındaki ve sonundaki boşlukları kırpar; tamamen boş
     *  kalan parçalar atılır. */
    private static List<McYazi.Parca> kirp(List<McYazi.Parca> s)
    {
        // Works on a copy, so the caller's list is unchanged. For runs [" ", " Hi", "there "] the
        // result is ["Hi", "there"].
        List<McYazi.Parca> l = new ArrayList<>(s);
        while (!l.isEmpty())
        {
            McYazi.Parca p = l.get(0);
            String temiz = p.metin().stripLeading();
            if (!temiz.isEmpty())
            {
                l.set(0, new McYazi.Parca(temiz, p.renk(), p.kalin()));
                break;
            }
            l.remove(0);
        }
        while (!l.isEmpty())
        {
            McYazi.Parca p = l.get(l.size() - 1);
            String temiz = p.metin().stripTrailing();
            if (!temiz.isEmpty())
            {
                l.set(l.size() - 1, new McYazi.Parca(temiz, p.renk(), p.kalin()));
                break;
            }
            l.remove(l.size() - 1);
        }
        return l;
    }

    /** MOTD'un en geniş satırı, ölçekli piksel cinsinden. */
    private int motdGenislik(int olcek)
    {
        McYazi y = McYazi.hazir();
        if (y == null)
            return 400; // yazı yüklenene dek varsayılan genişlik
        float w = 0;
        for (List<McYazi.Parca> s : satirlar)
            w = Math.max(w, y.genislik(s));
        // Font width is in unscaled units, multiplied by the scale plus one scale unit; a widest
        // line of 150 at scale 2 gives 302.
        return Math.round(w * olcek) + olcek;
    }

    private int olcek()
    {
        // Sığmayan MOTD yarım ölçekte çizilir
        return motdGenislik(2) <= getWidth() - METIN_X ? 2 : 1;
    }

    /**
     * Height is fixed at 61, and the width never drops below METIN_X plus 300.
     */
    @Override
    public Dimension getPreferredSize()
    {
        // MOTD'un tamamı çift ölçekte sığacak genişlik
        return new Dimension(METIN_X + Math.max(300, motdGenislik(2)), 61);
    }

    @Override
    protected void paintComponent(Graphics grafik)
    {
        Graphics2D g = (Graphics2D) grafik;
        int w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0)
            return;
        // Önbellek ekran ölçeğinde, cihaz pikseli çözünürlüğünde tutulur.
        double sx = g.getTransform().getScaleX(), sy = g.getTransform().getScaleY();
        int pw = (int) Math.ceil(w * sx), ph = (int) Math.ceil(h * sy);
        // Lists every input that changes the pixels, including theme colors and font readiness, so
        // a change to any of them redraws the card.
        String k = pw + "x" + ph + "|" + System.identityHashCode(satirlar)
                + "|" + ulasilamadi + "|" + (bilgi == null ? -2 : bilgi.cevrimici())
                + "|" + (McYazi.hazir() != null)
                + "|" + Tema.PANEL.getRGB() + "|" + Tema.METIN.getRGB();
        if (onbellek == null || !k.equals(onbellekAnahtar))
        {
            BufferedImage c = new BufferedImage(pw, ph, BufferedImage.TYPE_INT_ARGB);
            Graphics2D cg = c.createGraphics();
            // Scaling lets ciz work in logical coordinates while the image keeps device
            // resolution.
            cg.scale(sx, sy);
            ciz(cg, w, h);
            onbellek = c;
            onbellekAnahtar = k;
        }
        g.drawImage(onbellek, 0, 0, w, h, null);
    }

    private void ciz(Graphics2D g, int w, int h)
    {
        Tema.yumusak(g);
        Tema.ciz(g, Tema.gorsel("logo.png"), 0, (h - LOGO) / 2, LOGO, LOGO);

        int o = olcek();
        // Two MOTD lines of 9 font units each at scale o, e.g. 36 px at scale 2.
        int motdH = 9 * 2 * o;
        // Centers the address row, the gap and the MOTD block vertically, clamped so the top never
        // goes above 0.
        int ust = Math.max(0, (h - (UST_SATIR + ARA + motdH)) / 2);

        g.setFont(Tema.baslikFont(700, 13.5f));
        FontMetrics adresMetrik = g.getFontMetrics();
        String adres = "oyna.sunucu.example", sayi = ulasilamadi
                ? "Sunucuya ulaşılamıyor"
                : bilgi == null ? "…" : bilgi.cevrimici() + " çevrimiçi";
        Font sayiFont = Tema.baslikFont(600, 12.5f);

        // The separator dot sits centered in the 22 px gap. The bar icon uses 11 of its 14 px.
        int ayrac = 22, cubuk = 14, x = METIN_X;
        int ty = ust + adresMetrik.getAscent();
        g.setColor(Tema.METIN);
        g.drawString(adres, x, ty);
        x += adresMetrik.stringWidth(adres);
        g.setColor(Tema.SOLUK);
        g.fillOval(x + ayrac / 2 - 2, ty - adresMetrik.getAscent() / 2 - 1, 4, 4);
        x += ayrac;
        // The bars and the count turn grey when the server is unreachable.
        Color yesil = ulasilamadi ? Tema.SOLUK : new Color(0x3DDC84);
        cubuklar(g, x, ty - 10, yesil);
        x += cubuk + 6;
        g.setFont(sayiFont);
        g.setColor(yesil);
        g.drawString(sayi, x, ty);

        int my = ust + UST_SATIR + ARA;
        McYazi y = McYazi.hazir();
        if (y != null && !satirlar.isEmpty())
        {
            // En fazla iki satır, piksel yazı için yumuşatmasız
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_OFF);
            for (int i = 0; i < Math.min(2, satirlar.size()); i++)
                y.ciz(g, satirlar.get(i), METIN_X, my + i * 9 * o, o, true);
        }
        else if (!satirlar.isEmpty()) // yazı hâlâ yükleniyor — düz metinle çiz
        {
            g.setFont(Tema.baslikFont(600, 12f));
            g.setColor(Tema.SOLUK);
            FontMetrics fm = g.getFontMetrics();
            for (int i = 0; i < Math.min(2, satirlar.size()); i++)
            {
                StringBuilder b = new StringBuilder();
                for (McYazi.Parca p : satirlar.get(i))
                    b.append(p.metin());
                // The fallback joins the runs into one string and drops their colors, using a
                // fixed 18 px line spacing.
                g.drawString(b.toString(), METIN_X, my + fm.getAscent() + i * 18);
            }
        }
        // Disposes the graphics created in paintComponent, so ciz owns that context and must be
        // its last user.
        g.dispose();
    }

    /**
     * Draws four 2 px wide bars with heights 3, 5, 7 and 9, bottom-aligned at y+10 on a 3 px
     * pitch.
     */
    private static void cubuklar(Graphics2D g, int x, int y, Color c)
    {
        g.setColor(c);
        for (int i = 0; i < 4; i++)
        {
            int bh = 3 + i * 2;
            g.fillRect(x + i * 3, y + 10 - bh, 2, bh);
        }
    }
}
