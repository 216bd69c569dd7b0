/*
 * SAHTE (stand-in): ağın Minecraft sunucusunun durum sorgusu (Server List Ping). Oyun sunucusu
 * değildir; yalnız el sıkışma + durum isteğine (varint çerçeveli) JSON durumla, ping'e aynı
 * sayıyla yanıt verir. Çevrimiçi sayısı site sahtesindeki açık oturumlardır; sürüm, azami oyuncu
 * ve açıklama (MOTD) stubs/veri/sunucu.json'dan gelir.
 */
package sahte;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** Server List Ping'e yanıt veren TCP sunucusu. */
final class SahteSunucu extends Thread {

    private final ServerSocket soket;
    private final SahteSite site;

    SahteSunucu(int port, SahteSite site) throws IOException {
        super("sahte-mc-durum");
        setDaemon(true);
        this.soket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        this.site = site;
    }

    @Override
    public void run() {
        while (true) {
            try {
                Socket s = soket.accept();
                Thread t = new Thread(() -> baglanti(s), "sahte-mc-baglanti");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void baglanti(Socket s) {
        try (s) {
            s.setSoTimeout(10_000);
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            int durum = 0;
            while (true) {
                int uzunluk = varintOku(in);
                byte[] paket = new byte[uzunluk];
                in.readFully(paket);
                DataInputStream p = new DataInputStream(new java.io.ByteArrayInputStream(paket));
                int kimlik = varintOku(p);
                if (durum == 0 && kimlik == 0) {          // el sıkışma: protokol, adres, port, sonraki durum
                    varintOku(p);
                    p.readFully(new byte[varintOku(p)]);
                    p.readUnsignedShort();
                    durum = varintOku(p);
                    // A handshake asking for any state other than status, such as login, closes
                    // the socket here, where a real server would continue into login.
                    if (durum != 1) return;               // yalnız durum sorgusu
                } else if (durum == 1 && kimlik == 0) {   // durum isteği
                    gonder(out, 0, dizge(durumJson()));
                } else if (durum == 1 && kimlik == 1) {   // ping: aynı sayı geri
                    ByteArrayOutputStream b = new ByteArrayOutputStream();
                    new DataOutputStream(b).writeLong(p.readLong());
                    gonder(out, 1, b.toByteArray());
                    return;
                } else return;
            }
        } catch (IOException ignored) {
            // istemci bağlantıyı kapattı
        }
    }

    private String durumJson() {
        JsonObject v = Sahte.veri("sunucu.json").getAsJsonObject();
        JsonObject o = new JsonObject();
        JsonObject surum = new JsonObject();
        surum.addProperty("name", v.get("surum").getAsString());
        surum.addProperty("protocol", v.get("protokol").getAsInt());
        o.add("version", surum);
        JsonObject oyuncular = new JsonObject();
        oyuncular.addProperty("max", v.get("azami").getAsInt());
        oyuncular.addProperty("online", site.oturumSayisi());
        o.add("players", oyuncular);
        // The response has no favicon and no players.sample list, both of which a real server may
        // include.
        o.add("description", v.get("motd"));
        return Sahte.GSON.toJson(o);
    }

    private static byte[] dizge(String s) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(o);
        varint(d, b.length);
        d.write(b);
        return o.toByteArray();
    }

    private static void gonder(DataOutputStream out, int kimlik, byte[] veri) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        varint(d, kimlik);
        d.write(veri);
        varint(out, b.size());
        out.write(b.toByteArray());
        out.flush();
    }

    private static void varint(DataOutputStream out, int v) throws IOException {
        while ((v & ~0x7F) != 0) { out.writeByte((v & 0x7F) | 0x80); v >>>= 7; }
        out.writeByte(v);
    }

    private static int varintOku(DataInputStream in) throws IOException {
        int v = 0, i = 0;
        byte b;
        do {
            b = in.readByte();
            v |= (b & 0x7F) << (7 * i++);
            if (i > 5) throw new IOException("varint çok uzun");
        } while ((b & 0x80) != 0);
        return v;
    }
}
