/*
 * SAHTE (stand-in): oyuncu kafası ve gövde görselleri veren avatar servisi (mc-heads).
 * Gerçek kaplama yoktur; nick'ten renklenen piksel yüz ve gövde çizilir.
 */
package sahte;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;

/** /mc-heads/avatar/&lt;nick&gt;/64 ve /mc-heads/body/&lt;nick&gt;/right. */
final class SahteAvatar implements HttpHandler {

    @Override
    public void handle(HttpExchange h) throws IOException {
        try (h) {
            String[] p = h.getRequestURI().getPath().split("/"); // "", mc-heads, tur, nick, ...
            if (p.length < 4 || !p[3].matches("[A-Za-z0-9_]{1,16}")) { Sahte.bulunamadi(h); return; }
            if (p[2].equals("avatar")) {
                int boyut = p.length > 4 && p[4].matches("\\d{1,3}") ? Integer.parseInt(p[4]) : 64;
                Sahte.yanit(h, 200, "image/png", Sahte.png(kafa(p[3], Math.max(8, boyut))));
            } else if (p[2].equals("body")) {
                Sahte.yanit(h, 200, "image/png", Sahte.png(govde(p[3])));
            } else Sahte.bulunamadi(h);
        }
    }

    /** 8x8 piksellik yüz: ten, saç ve göz renkleri nick'ten. */
    private static void yuz(Graphics2D g, String nick, int x, int y, int p) {
        Color ten = new Color(0xE0A07A), sac = Sahte.renk(nick, 0.45f),
                goz = Sahte.renk(nick + "goz", 0.8f);
        g.setColor(ten);
        g.fillRect(x, y, 8 * p, 8 * p);
        g.setColor(sac);
        g.fillRect(x, y, 8 * p, 2 * p);
        g.fillRect(x, y, p, 4 * p);
        g.fillRect(x + 7 * p, y, p, 4 * p);
        g.setColor(Color.WHITE);
        g.fillRect(x + p, y + 4 * p, 2 * p, p);
        g.fillRect(x + 5 * p, y + 4 * p, 2 * p, p);
        g.setColor(goz);
        g.fillRect(x + 2 * p, y + 4 * p, p, p);
        g.fillRect(x + 5 * p, y + 4 * p, p, p);
        g.setColor(ten.darker());
        g.fillRect(x + 3 * p, y + 6 * p, 2 * p, p);
    }

    private static BufferedImage kafa(String nick, int boyut) {
        BufferedImage im = new BufferedImage(boyut, boyut, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = im.createGraphics();
        yuz(g, nick, 0, 0, boyut / 8);
        g.dispose();
        return im;
    }

    private static BufferedImage govde(String nick) {
        int p = 8;
        BufferedImage im = new BufferedImage(16 * p, 32 * p, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = im.createGraphics();
        yuz(g, nick, 4 * p, 0, p);
        g.setColor(Sahte.renk(nick + "govde", 0.7f));
        g.fillRect(4 * p, 8 * p, 8 * p, 12 * p);
        g.fillRect(0, 8 * p, 4 * p, 12 * p);
        g.fillRect(12 * p, 8 * p, 4 * p, 12 * p);
        g.setColor(new Color(0x2B3A67));
        g.fillRect(4 * p, 20 * p, 8 * p, 12 * p);
        g.dispose();
        return im;
    }
}
