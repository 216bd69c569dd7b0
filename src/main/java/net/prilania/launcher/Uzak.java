/*
 * Loads remote images for the UI, given by relative path or full URL, through two caches: an
 * in-memory map keyed by URL plus size, and PNG files on disk named by a SHA-1 hex digest of the
 * URL. A memory hit is answered on the caller's thread. A miss runs on a four-thread daemon pool,
 * which reads a disk copy younger than 30 days or downloads, downscales and saves the image, then
 * delivers the result on the event thread. `kur` sets the disk folder; until it is called, only
 * memory caching applies.
 */
package net.prilania.launcher;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

/**
 * Site görsellerini çekip önbellekler: bellekte ve {@code onbellek/site} altında
 * dosya olarak; dosyalar 30 gün taze sayılır.
 */
final class Uzak {

    /**
     * One shared client for all requests, with a 6 s connect timeout; each request also has its
     * own 15 s timeout.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(6))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    private static final ExecutorService HAVUZ = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "uzak-gorsel");
        t.setDaemon(true);
        return t;
    });

    /**
     * Entries are never evicted; there is one per URL and size pair.
     */
    private static final Map<String, BufferedImage> BELLEK = new ConcurrentHashMap<>();
    /**
     * Null until `kur`; `getir` then skips the disk entirely.
     */
    private static Path klasor;

    private Uzak() {
    }

    static void kur(Depo depo) {
        klasor = depo.klasor().resolve("onbellek").resolve("site");
    }

    /**
     * Uzak görseli getirir (yoksa null) ve sonucu verir; indirilen görsel olay parçacığında verilir.
     *
     * @param adres göreli yol ya da tam URL
     * @param enBuyuk önbelleğe alınacak en büyük kenar (px); büyükse küçültülür
     */
    static void gorsel(String adres, int enBuyuk, Consumer<BufferedImage> sonuc) {
        // A blank address is answered synchronously with null.
        if (adres == null || adres.isBlank()) {
            sonuc.accept(null);
            return;
        }
        // Anything not starting with "http" is treated as a path under `SiteApi.KOK`.
        String tam = adres.startsWith("http") ? adres : SiteApi.KOK + adres;
        // The size is part of the key, so the same image at 64 px and 128 px is cached separately.
        String anahtar = tam + '#' + enBuyuk;
        BufferedImage hazir = BELLEK.get(anahtar);
        if (hazir != null) {
            // Cached images are delivered on the caller's thread rather than via `invokeLater`.
            sonuc.accept(hazir);
            return;
        }
        CompletableFuture.supplyAsync(() -> getir(tam, enBuyuk), HAVUZ)
                .thenAccept(im -> {
                    // Null results are not cached, so a failed image is fetched again on the next
                    // request.
                    if (im != null) {
                        BELLEK.put(anahtar, im);
                    }
                    SwingUtilities.invokeLater(() -> sonuc.accept(im));
                });
    }

    private static BufferedImage getir(String tam, int enBuyuk) {
        Path d = null;
        try {
            d = klasor == null ? null : klasor.resolve(ozet(tam) + '-' + enBuyuk + ".png");
            // 30 days is 2,592,000,000 ms; older files are downloaded again but still used as a
            // fallback.
            if (d != null && Files.exists(d)
                    && System.currentTimeMillis() - Files.getLastModifiedTime(d).toMillis()
                            < 30L * 24 * 60 * 60 * 1000) {
                return ImageIO.read(d.toFile());
            }
            HttpResponse<byte[]> r = HTTP.send(HttpRequest.newBuilder(URI.create(tam))
                            .timeout(Duration.ofSeconds(15))
                            .header("User-Agent", "PrilaniaLauncher/" + Uygulama.SURUM)
                            .GET().build(),
                    HttpResponse.BodyHandlers.ofByteArray());
            // A non-200 response falls back to any stale disk copy.
            if (r.statusCode() != 200) {
                return d != null && Files.exists(d) ? ImageIO.read(d.toFile()) : null;
            }
            BufferedImage im = ImageIO.read(new ByteArrayInputStream(r.body()));
            if (im == null) {
                return null;
            }
            // For example, 800×400 with `enBuyuk` 200 gives `o` = 0.25 and a 200×100 result;
            // `Math.max(1, …)` keeps very thin images at least 1 px.
            int b = Math.max(im.getWidth(), im.getHeight());
            if (b > enBuyuk) {
                double o = (double) enBuyuk / b;
                im = kucult(im, Math.max(1, (int) Math.round(im.getWidth() * o)),
                        Math.max(1, (int) Math.round(im.getHeight() * o)));
            }
            if (d != null) {
                Files.createDirectories(d.getParent());
                ImageIO.write(im, "png", d.toFile());
            }
            return im;
        } catch (Exception istisna) {
            try {
                return d != null && Files.exists(d) ? ImageIO.read(d.toFile()) : null; // ağ yoksa eskiyle geç
            } catch (Exception okunamadi) {
                return null;
            }
        }
    }

    /** Yarıya bölerek adım adım küçültme. */
    static BufferedImage kucult(BufferedImage im, int w, int h) {
        BufferedImage c = im;
        int cw = im.getWidth();
        int ch = im.getHeight();
        while (cw / 2 >= w && ch / 2 >= h) {
            cw /= 2;
            ch /= 2;
            c = Tema.olcekle(c, cw, ch);
        }
        return Tema.olcekle(c, w, h);
    }

    /**
     * The 40-character hex digest gives a fixed-length file name that is safe on any file system.
     */
    private static String ozet(String s) throws Exception {
        return HexFormat.of().formatHex(
                MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8)));
    }
}
