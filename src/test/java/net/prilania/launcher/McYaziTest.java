/*
 * Covers McYazi's decoding of section-sign codes and JSON text components into lines of Parca, and
 * its glyph measuring and drawing. The measuring and drawing are checked with a tiny hand-built
 * font jar and with the font fetched through the Sahteler test site, including its on-disk cache.
 */
package net.prilania.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class McYaziTest {

    /**
     * KIRMIZI is the value of the named colour red; YESIL is the #00FF00 hex colour, which differs
     * from the §a green.
     */
    private static final Color KIRMIZI = new Color(0xFF5555), YESIL = new Color(0x00FF00);

    private static McYazi.Parca p(String m, Color r, boolean k) { return new McYazi.Parca(m, r, k); }

    @Test
    void paragrafKodluMetinSatirlaraVeRenklereBolunur() {
        // Trace: §6 sets gold and clears bold, §l turns bold on, §r goes back to the default grey
        // without bold, and \n starts line two. §a sets green, and §k is an unknown code that only
        // splits the part, so x stays green.
        var s = McYazi.coz(new JsonPrimitive("§6§lPri§rlania\n§aYeşil§kx"), McYazi.MOTD_GRI);
        assertEquals(List.of(
                List.of(p("Pri", new Color(0xFFAA00), true), p("lania", McYazi.MOTD_GRI, false)),
                List.of(p("Yeşil", new Color(0x55FF55), false), p("x", new Color(0x55FF55), false))), s);
    }

    @Test
    void bilesenRengiVeKalinligiAltlaraGecer() {
        // Trace: the outer red bold passes down to B. C sets hex green without bold, and its \n
        // moves D to a new line in the same style. The bare string E§9F inherits red bold until §9
        // sets blue and clears bold. G's unknown colour name is ignored, so it keeps the default
        // grey.
        var s = McYazi.coz(JsonParser.parseString("[{\"text\":\"A\",\"color\":\"red\",\"bold\":true,\"extra\":["
                + "{\"text\":\"B\"},{\"text\":\"C\\nD\",\"color\":\"#00FF00\",\"bold\":false},\"E§9F\"]},"
                + "{\"text\":\"G\",\"color\":\"bilinmeyen\"}]"), McYazi.MOTD_GRI);
        assertEquals(List.of(
                List.of(p("A", KIRMIZI, true), p("B", KIRMIZI, true), p("C", YESIL, false)),
                List.of(p("D", YESIL, false), p("E", KIRMIZI, true), p("F", new Color(0x5555FF), false),
                        p("G", McYazi.MOTD_GRI, false))), s);
    }

    /** İki hücreli yazı tipi: A = üst satır 5 piksel + sol sütun, B = 2 piksel genişlik. */
    private static Path kucukJar(Path klasor) throws Exception {
        // A 16×8 image divided by the one-row chars string AB gives two 8×8 cells, A at x 0..7 and
        // B at x 8..15, so the pixel at x 9 makes B two columns wide.
        BufferedImage im = new BufferedImage(16, 8, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < 5; x++) im.setRGB(x, 0, -1);
        for (int y = 0; y < 8; y++) im.setRGB(0, y, -1);
        im.setRGB(9, 3, -1);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(im, "png", png);
        Path jar = klasor.resolve("istemci.jar");
        try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(jar))) {
            z.putNextEntry(new ZipEntry("assets/minecraft/textures/font/ascii.png"));
            z.write(png.toByteArray());
            z.putNextEntry(new ZipEntry("assets/minecraft/font/include/default.json"));
            // A provider of another type comes first, so only the bitmap provider for ascii.png is
            // picked.
            z.write(("{\"providers\":[{\"type\":\"space\"},{\"type\":\"bitmap\",\"file\":\"minecraft:font/ascii.png\","
                    + "\"ascent\":7,\"chars\":[\"AB\"]}]}").getBytes());
        }
        return jar;
    }

    @Test
    void kucukYaziTipiyleGenislikVeCizim(@TempDir Path d) throws Exception {
        McYazi y = McYazi.yukle(Sahteler.depo(d.resolve("veri")), kucukJar(d));
        // The loaded font becomes the shared instance. In the width check below, a space is
        // missing from the table and so is its '?' fallback, which is why it costs 4.
        assertSame(y, McYazi.hazir());
        // A: 5+1, B: 2+1, kalın B: +1, tabloda olmayan karakter boş sayılır: 4
        assertEquals(6 + 3 + 4 + 4, y.genislik(List.of(p("AB", Color.RED, false), p("B", Color.RED, true), p(" ", Color.RED, false))));

        BufferedImage im = new BufferedImage(60, 30, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        // At scale 2 each font pixel is a 2×2 block, so A's top row covers x 10..19, and the
        // shadow is drawn first, shifted by 2 to the lower right.
        y.ciz(g, List.of(p("A", new Color(0xFF0000), false)), 10, 10, 2, true);
        g.dispose();
        assertEquals(0xFF0000, im.getRGB(10, 10) & 0xFFFFFF);       // glifin sol üstü
        assertEquals(0xFF0000, im.getRGB(19, 11) & 0xFFFFFF);       // üst satırın 5. pikseli, 2x ölçek
        // The shadow colour keeps each channel's top six bits and divides it by four: 0xFF becomes
        // 0x3F.
        assertEquals(0x3F0000, im.getRGB(20, 12) & 0xFFFFFF);       // bir piksel sağ altta gölge
        assertEquals(0, im.getRGB(22, 10) & 0xFFFFFF);              // glifin sağı boş
        // The left column spans 8 rows × 2 = 16 pixels, y 10 to 25.
        assertEquals(0xFF0000, im.getRGB(10, 25) & 0xFFFFFF);       // sol sütun 8 satır boyunca
    }

    @Test
    void yaziTipiSahtedenInerSonraOnbellektenOkunur(@TempDir Path d) throws Exception {
        Sahteler.site();
        Depo depo = Sahteler.depo(d);
        // With no jar given, the latest release's client jar is fetched, and only the two font
        // files are kept.
        McYazi y = McYazi.yukle(depo, null);
        Path onbellek = d.resolve("onbellek").resolve("mcyazi");
        assertTrue(Files.exists(onbellek.resolve("ascii.png")));
        assertTrue(y.genislik(List.of(p("Prilania", Color.WHITE, false))) > 20);
        try (var s = Files.list(onbellek)) {
            assertEquals(2, s.count()); // indirilen istemci jar'ı saklanmaz
        }
        // The cached definition is replaced with one listing only W, so a second load must read
        // the cache; A is now outside the table and measures 4.
        Files.writeString(onbellek.resolve("default.json"),
                "{\"providers\":[{\"type\":\"bitmap\",\"file\":\"minecraft:font/ascii.png\",\"chars\":[\"W\"]}]}");
        McYazi ikinci = McYazi.yukle(depo, null); // önbellekte olan okunur, indirilmez
        assertNotNull(ikinci);
        assertEquals(4, ikinci.genislik(List.of(p("A", Color.WHITE, false))), 0.001);
    }
}
