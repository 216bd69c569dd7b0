/*
 * Reads a Minecraft server's live status over TCP with the Server List Ping exchange. sorgu sends
 * a handshake and a status request framed with varints, reads one JSON reply and extracts the
 * player counts, description and optional favicon. Any failure, such as connecting, a timeout, a
 * wrong packet id or missing JSON fields, returns null, and cevrimici turns that into -1.
 */
package net.prilania.launcher;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** Sunucu durumu: Minecraft Ping (SLP) protokolu ile canli sorgu. */
final class Durum {
    /**
     * Both values are read once at class load; the system properties prilania.sunucu and
     * prilania.sunucu.port override the defaults.
     */
    static final String ADRES = System.getProperty("prilania.sunucu", "mc.sunucu.example");
    static final int PORT = Integer.getInteger("prilania.sunucu.port", 25565);

    private Durum() {}

    /** Ham SLP yaniti: oyuncu sayilari + sunucu metni + ikon. */
    record Bilgi(int cevrimici, int azami, JsonElement motd, String simge) {}

    /** Cevrimici oyuncu sayisi; sunucu kapaliysa -1. */
    static int cevrimici() {
        Bilgi b = sorgu();
        return b == null ? -1 : b.cevrimici();
    }

    /** SLP: handshake + status istegi, JSON yanit (TCP varint cercevelema). */
    static Bilgi sorgu() {
        // try-with-resources closes the socket on every path. The connect and each read time out
        // after 5000 ms.
        try (Socket soket = new Socket()) {
            soket.connect(new InetSocketAddress(ADRES, PORT), 5000);
            soket.setSoTimeout(5000);
            DataOutputStream out = new DataOutputStream(soket.getOutputStream());
            DataInputStream in = new DataInputStream(soket.getInputStream());

            // The handshake is built in a buffer first because its frame must start with its byte
            // length.
            ByteArrayOutputStream el = new ByteArrayOutputStream();
            DataOutputStream paket = new DataOutputStream(el);
            varint(paket, 0);                    // handshake paketi
            varint(paket, -1);                   // protokol (durum icin onemsiz)
            byte[] host = ADRES.getBytes(StandardCharsets.UTF_8);
            varint(paket, host.length);
            paket.write(host);
            // writeShort sends the port as two big-endian bytes.
            paket.writeShort(PORT);
            varint(paket, 1);                    // sonraki durum: status
            varint(out, el.size());
            out.write(el.toByteArray());
            // Status request: frame length 1, packet id 0.
            out.write(new byte[] {1, 0});        // status istegi
            out.flush();

            varintOku(in);                       // cerceve uzunlugu (atil)
            if (varintOku(in) != 0) return null; // paket kimligi 0x00 olmali
            // The next varint is the JSON byte length. A negative value throws, and the catch
            // turns that into null.
            byte[] veri = new byte[varintOku(in)];
            in.readFully(veri);
            JsonObject kok = JsonParser
                    .parseString(new String(veri, StandardCharsets.UTF_8)).getAsJsonObject();
            // A reply without "players" throws on the next line and returns null. The favicon may
            // be missing.
            JsonObject oyuncular = kok.getAsJsonObject("players");
            return new Bilgi(oyuncular.get("online").getAsInt(), oyuncular.get("max").getAsInt(),
                    kok.get("description"),
                    kok.has("favicon") ? kok.get("favicon").getAsString() : null);
        } catch (Exception e) {
            return null;
        }
    }

    private static void varint(DataOutputStream cikis, int v) throws IOException {
        // Seven bits per byte, low bits first, with the high bit set while more bytes follow. The
        // unsigned shift makes -1 end after five bytes (four 0xFF, then 0x0F). 300 gives 0xAC
        // 0x02.
        while ((v & ~0x7F) != 0) { cikis.writeByte((v & 0x7F) | 0x80); v >>>= 7; }
        cikis.writeByte(v);
    }

    private static int varintOku(DataInputStream in) throws IOException {
        int v = 0, i = 0; byte b;
        // Each byte's low seven bits are placed at 7*i. A sixth byte throws. Example: 0xAC 0x02
        // gives 44 | (2<<7) = 300.
        do { b = in.readByte(); v |= (b & 0x7F) << (7 * i++); if (i > 5) throw new IOException("varint"); } while ((b & 0x80) != 0);
        return v;
    }
}
