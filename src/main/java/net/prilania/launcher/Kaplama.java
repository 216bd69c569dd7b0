/*
 * Fetches a player's head or body image for a checked nickname. A per-type PNG under onbellek is
 * used while it is under 24 hours old; otherwise the image is downloaded from the URL template and
 * written back to that file. The work runs in CompletableFuture's common pool, and the result,
 * which may be null, reaches the consumer on the Swing event thread.
 */
package net.prilania.launcher;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

/** Oyuncu kafa/gövde görsellerini avatar API'sinden alır; bir gün önbellekte tutar.
 *  Sonuç Swing iş parçacığında verilir. */
final class Kaplama {

    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(6))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    /**
     * Each template's %s receives the URL-encoded nickname; system properties can replace both.
     */
    static final String KAFA = System.getProperty("prilania.kafa", "https://mc-heads.net/avatar/%s/64");
    static final String GOVDE = System.getProperty("prilania.govde", "https://mc-heads.net/body/%s/right");

    private Kaplama() {}

    /** Kafa ikonu (~64px). Bulunamazsa null. */
    static void kafa(Depo depo, String nick, Consumer<BufferedImage> sonuc) {
        getir(depo, "kafa", KAFA, nick, sonuc);
    }

    /** Kaplamalı vücut — sağ bakış. */
    static void govde(Depo depo, String nick, Consumer<BufferedImage> sonuc) {
        getir(depo, "govde", GOVDE, nick, sonuc);
    }

    private static void getir(Depo depo, String tur, String sablon, String nick, Consumer<BufferedImage> sonuc) {
        // Invalid names get null at once, on the caller's thread rather than through invokeLater;
        // the pattern also limits which characters reach the cache file name.
        if (nick == null || !nick.matches("[A-Za-z0-9_]{1,16}")) { sonuc.accept(null); return; }
        CompletableFuture.supplyAsync(() -> {
            // Lowercasing makes "Steve" and "steve" share one cache file.
            Path d = depo.klasor().resolve("onbellek").resolve(tur + "-" + nick.toLowerCase() + ".png");
            try {
                // Age is measured from the file's modification time, which each successful
                // Files.write below resets.
                if (Files.exists(d) && System.currentTimeMillis() - Files.getLastModifiedTime(d).toMillis() < 86_400_000) {
                    return ImageIO.read(d.toFile()); // 24 saatten yeniyse önbellekten
                }
                HttpResponse<byte[]> r = HTTP.send(HttpRequest.newBuilder(
                                URI.create(String.format(sablon, URLEncoder.encode(nick, StandardCharsets.UTF_8))))
                                .timeout(Duration.ofSeconds(10))
                                .header("User-Agent", "PrilaniaLauncher/" + Uygulama.SURUM)
                                .GET().build(),
                        HttpResponse.BodyHandlers.ofByteArray());
                if (r.statusCode() != 200) {
                    return Files.exists(d) ? ImageIO.read(d.toFile()) : null; // eskiyle geç
                }
                BufferedImage im = ImageIO.read(new ByteArrayInputStream(r.body()));
                // Only bodies ImageIO can decode are cached, so an undecodable reply with status
                // 200 never replaces an existing file.
                if (im != null) {
                    Files.createDirectories(d.getParent());
                    Files.write(d, r.body());
                }
                return im;
            } catch (Exception e) {
                try {
                    return Files.exists(d) ? ImageIO.read(d.toFile()) : null; // ağ yoksa eskiyle geç
                } catch (Exception okunamadi) {
                    return null;
                }
            }
        }).thenAccept(im -> SwingUtilities.invokeLater(() -> sonuc.accept(im)));
    }
}
