/*
 * Prepares a game folder before launch in three independent steps, collecting a readable error
 * message for each failure instead of stopping. First, resource packs requested by the mod list
 * are synced into "resourcepacks", with a JSON record of what was installed. Second, when no
 * options.txt exists, default options are written with those packs enabled. Third, the server
 * entry is added to servers.dat through a small built-in NBT reader and writer. The file names
 * returned by the pack step feed the options step, so that order matters.
 */
package net.prilania.launcher;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Oyun başlamadan önce, modların yanına gelen kaynak paketlerini kişisel klasöre
 * kurar ve oyunun varsayılan ayarlarını/sunucu listesini doldurur.
 *
 * Kaynak paketi ayarı yalnız "options.txt" henüz yoksa yazılır; var olan seçimler korunur.
 */
final class OyunHazirlik {

    private OyunHazirlik() {}

    /** Neyi indirdiğimizi ve nereye koyduğumuzu hatırlatan kayıt kaydı. */
    static final class Paket {
        /**
         * Gson reads and writes these fields by name in the record file, so renaming one makes
         * existing records load with that field null.
         */
        String id;
        String projeId;
        String surumId;
        String dosya;
        String sha512;
    }

    /**
     * Pretty printing only affects the multi-line record file; a single string serialized with it
     * stays on one line.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    static final String SUNUCU = "oyna.kuzgunblok.example";

    /**
     * Başaramadıklarımızı hata iletileri olarak döndürür.
     */
    static List<String> hazirla(Path kok, ModListesi liste, String mc, ModProfili.Ilerleme ilr) {
        // An empty list means every step succeeded.
        List<String> hatalar = new ArrayList<>();
        // Stays empty if the pack step throws, so the options step then enables only "vanilla".
        Map<String, String> dosyalar = new LinkedHashMap<>();
        try {
            dosyalar = paketler(kok, liste, mc, ilr, hatalar);
        } catch (IOException e) {
            // Some I/O exceptions carry no message, so a fixed fallback text is used.
            hatalar.add("Kaynak paketleri eşitlenemedi: "
                    + (e.getMessage() == null ? "bağlantı hatası" : e.getMessage()));
        }
        try {
            ayarlar(kok, liste, mc, dosyalar);
        } catch (IOException e) {
            hatalar.add("Varsayılan ayarlar yazılamadı: " + e.getMessage());
        }
        try {
            sunucuOnayi(kok);
        } catch (IOException | RuntimeException e) {
            hatalar.add("Sunucu listesi güncellenemedi: " + e.getMessage());
        }
        return hatalar;
    }

    /**
     * Kaynak paketleri Modrinth'ten öğrenilen dosya adıyla kurulur.
     * Ad değiştiğinde options.txt satırları eski yolu gösterdiği için düzeltilir.
     */
    private static Map<String, String> paketler(Path kok, ModListesi liste, String mc,
                                                ModProfili.Ilerleme ilr,
                                                List<String> hatalar) throws IOException {
        Path rp = kok.resolve("resourcepacks");
        Files.createDirectories(rp);

        // Maps each pack id to what was installed last time, so unchanged packs are not downloaded
        // again and renamed or removed files can be deleted.
        Path kayitDosyasi = kok.resolve("prilania-paketler.json");
        Map<String, Paket> eski = new LinkedHashMap<>();
        if (Files.exists(kayitDosyasi)) {
            try {
                List<Paket> l = GSON.fromJson(Files.readString(kayitDosyasi),
                        new TypeToken<List<Paket>>() {}.getType());
                if (l != null) for (Paket p : l) eski.put(p.id, p);
            } catch (RuntimeException ignored) {}
        }

        Map<String, Paket> yeni = new LinkedHashMap<>();
        Map<String, String> adDegisti = new LinkedHashMap<>();

        List<ModListesi.KaynakPaketi> istenen = liste.kaynakPaketleri(mc);
        int i = 0;
        for (ModListesi.KaynakPaketi kp : istenen) {
            i++;
            Modrinth.Dosya d = Modrinth.enUygun(kp.id(), mc, "minecraft", true);
            if (d == null) {
                hatalar.add(kp.id() + " kaynak paketi bulunamadı.");
                // Keeping the previous entry stops the cleanup loop below from deleting a pack
                // that merely could not be looked up this time.
                Paket onceki = eski.get(kp.id());
                if (onceki != null) yeni.put(kp.id(), onceki);
                continue;
            }

            Paket onceki = eski.get(kp.id());
            // The download name comes from outside, so it is confined to the folder before use.
            Path hedef = paketYolu(rp, d.ad());
            if (hedef == null) {
                hatalar.add(kp.id() + " kaynak paketinin dosya adı geçersiz: " + d.ad());
                if (onceki != null) yeni.put(kp.id(), onceki);
                continue;
            }
            // Short-circuiting means the file is hashed only when the version matches and the file
            // exists; any mismatch, including a hand-edited file, triggers a fresh download.
            boolean saglam = onceki != null && d.surumId().equals(onceki.surumId)
                    && Files.exists(hedef) && d.sha512().equalsIgnoreCase(Modrinth.sha512(hedef));
            if (!saglam) {
                // Progress is reported only for actual downloads, as item i of the requested
                // count.
                ilr.durum("Kaynak paketi: " + kp.id(), i, istenen.size());
                Modrinth.indir(d, hedef);
            }
            // Example: the record says "a-1.zip" and the new name is "a-2.zip"; the old file is
            // deleted and the pair is remembered so options.txt can be repointed.
            if (onceki != null && onceki.dosya != null && !onceki.dosya.equals(d.ad())) {
                Path eskiYol = paketYolu(rp, onceki.dosya);
                if (eskiYol != null) Files.deleteIfExists(eskiYol);
                adDegisti.put(onceki.dosya, d.ad());
            }
            Paket p = new Paket();
            p.id = kp.id();
            p.projeId = d.projeId();
            p.surumId = d.surumId();
            p.dosya = d.ad();
            p.sha512 = d.sha512();
            yeni.put(p.id, p);
        }

        // Manifestten çıkanları diskten de temizliyoruz.
        for (Paket onceki : eski.values()) {
            // Ids in the old record but absent from the new one are dropped from the manifest, so
            // their files are removed.
            if (!yeni.containsKey(onceki.id) && onceki.dosya != null) {
                Path eskiYol = paketYolu(rp, onceki.dosya);
                if (eskiYol != null) Files.deleteIfExists(eskiYol);
            }
        }

        // Writing to a sibling file and then moving it over the record avoids leaving a
        // half-written record if writing fails.
        Path g = kayitDosyasi.resolveSibling("prilania-paketler.json.yeni");
        Files.writeString(g, GSON.toJson(new ArrayList<>(yeni.values())));
        Files.move(g, kayitDosyasi, StandardCopyOption.REPLACE_EXISTING);

        // Runs after the record is saved; if the pack loop throws, neither the record nor
        // options.txt is touched.
        if (!adDegisti.isEmpty()) adlariDuzelt(kok.resolve("options.txt"), adDegisti);

        // Only id to file-name pairs are returned, which is all the options step needs.
        Map<String, String> sonuc = new LinkedHashMap<>();
        for (Paket p : yeni.values()) sonuc.put(p.id, p.dosya);
        return sonuc;
    }

    /** Dosya adını klasör içinde çözer; klasörün dışına çıkan adlar için null döndürür. */
    private static Path paketYolu(Path klasor, String ad) {
        // Normalizing both sides makes "../x.zip" resolve outside and fail startsWith, while "."
        // or an empty name resolves to the folder itself and is rejected by the equals check.
        Path taban = klasor.normalize();
        Path p = taban.resolve(ad).normalize();
        return p.startsWith(taban) && !p.equals(taban) ? p : null;
    }

    /** options.txt içindeki kaynak paketi satırlarında eski dosya adlarını yenileriyle değiştirir. */
    private static void adlariDuzelt(Path options, Map<String, String> adlar) throws IOException {
        // Without an options file there are no references to fix; the options step will later
        // write fresh ones.
        if (!Files.exists(options)) return;
        List<String> satirlar = new ArrayList<>(Files.readAllLines(options, StandardCharsets.UTF_8));
        boolean degisti = false;
        for (int i = 0; i < satirlar.size(); i++) {
            String s = satirlar.get(i);
            // Only the two pack lines are touched, so other settings containing the same text stay
            // intact.
            if (!s.startsWith("resourcePacks:") && !s.startsWith("incompatibleResourcePacks:")) continue;
            String y = s;
            for (var e : adlar.entrySet()) {
                // Names are matched in their JSON-quoted form, for example "\"file/a-1.zip\"", so
                // one name that is a prefix of another is not replaced by mistake.
                y = y.replace(GSON.toJson("file/" + e.getKey()), GSON.toJson("file/" + e.getValue()));
            }
            if (!y.equals(s)) {
                satirlar.set(i, y);
                degisti = true;
            }
        }
        // The file is rewritten only when a line actually changed.
        if (degisti) Files.write(options, satirlar, StandardCharsets.UTF_8);
    }

    /** Yalnız options.txt yoksa yazılır; mevcut ayarlar ezilmez. */
    private static void ayarlar(Path kok, ModListesi liste, String mc,
                                Map<String, String> dosyalar) throws IOException {
        Path options = kok.resolve("options.txt");
        String v = liste.varsayilanAyarlar();
        // Existing options are never overwritten, and without defaults from the mod list nothing
        // is written.
        if (Files.exists(options) || v == null || v.isBlank()) return;

        List<String> etkin = new ArrayList<>();
        etkin.add("vanilla");
        for (ModListesi.KaynakPaketi kp : liste.kaynakPaketleri(mc)) {
            String d = dosyalar.get(kp.id());
            // A pack is enabled only if it is marked open and the pack step produced a file for
            // it.
            if (kp.acik() && d != null) etkin.add("file/" + d);
        }
        Gson tek = new Gson(); // Liste tek satırda yazılmalı
        // Ensures the appended pack lines start on their own line.
        StringBuilder s = new StringBuilder(v.endsWith("\n") ? v : v + "\n");
        s.append("resourcePacks:").append(tek.toJson(etkin)).append('\n');
        // The second line lists the same entries without "vanilla"; for packs a.zip open and b.zip
        // closed this gives ["vanilla","file/a.zip"] and ["file/a.zip"].
        s.append("incompatibleResourcePacks:")
         .append(tek.toJson(etkin.subList(1, etkin.size()))).append('\n');
        Files.createDirectories(kok);
        Files.writeString(options, s.toString(), StandardCharsets.UTF_8);
    }

    /** Sunucuyu servers.dat listesine ekler ve kaynak paketlerini kabul edecek şekilde işaretler. */
    static void sunucuOnayi(Path kok) throws IOException {
        Path dat = kok.resolve("servers.dat");
        Map<String, Object> kokEtiket;
        if (Files.exists(dat)) {
            Object o = Nbt.oku(Files.readAllBytes(dat));
            // Anything other than a compound at the root is rejected rather than replaced, so an
            // unexpected file is left untouched.
            if (!(o instanceof Map<?, ?>)) throw new IOException("servers.dat okunamadı");
            kokEtiket = (Map<String, Object>) o;
        } else {
            kokEtiket = new LinkedHashMap<>();
        }

        // A missing "servers" entry, or one that is not a list, is replaced by an empty compound
        // list.
        Nbt.Liste sunucular = kokEtiket.get("servers") instanceof Nbt.Liste l
                ? l : new Nbt.Liste(Nbt.COMPOUND, new ArrayList<>());
        kokEtiket.put("servers", sunucular);

        Map<String, Object> bizim = null;
        for (Object x : sunucular.ogeler()) {
            // Addresses are compared trimmed and case-insensitively, so an entry the user added by
            // hand counts as ours and is not duplicated.
            if (x instanceof Map<?, ?> m && m.get("ip") instanceof String ip
                    && ip.trim().equalsIgnoreCase(SUNUCU)) {
                bizim = (Map<String, Object>) m;
                break;
            }
        }

        boolean degisti = false;
        if (bizim == null) {
            bizim = new LinkedHashMap<>();
            bizim.put("name", "Kuzgunblok");
            bizim.put("ip", SUNUCU);
            // Inserting at index 0 places the server first in the list.
            sunucular.ogeler().add(0, bizim);
            degisti = true;
        }
        // An existing acceptTextures value, even 0, is kept; only a missing key is set to 1.
        if (!bizim.containsKey("acceptTextures")) {
            bizim.put("acceptTextures", (byte) 1);
            degisti = true;
        }
        // Skipping the write when nothing changed leaves the file as it was.
        if (!degisti) return;

        // Same write-then-move pattern as the pack record.
        Path g = dat.resolveSibling("servers.dat.yeni");
        Files.createDirectories(kok);
        Files.write(g, Nbt.yaz(kokEtiket));
        Files.move(g, dat, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * servers.dat için küçük bir NBT okuyucu/yazıcı. Bilinmeyen etiket türünde hata verir.
     */
    static final class Nbt {
        private Nbt() {}

        static final byte COMPOUND = 10;
        /**
         * tur holds the element tag type, needed to write the list header even when the list is
         * empty.
         */
        record Liste(byte tur, List<Object> ogeler) {}

        static Object oku(byte[] b) throws IOException {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
            // The root starts with a tag type and a name; type 0 means an empty file-level tag and
            // yields null.
            byte t = in.readByte();
            if (t == 0) return null;
            // The root name is read and discarded; yaz writes an empty name back.
            in.readUTF();
            return deger(in, t);
        }

        private static Object deger(DataInputStream in, byte t) throws IOException {
            // Cases follow the standard NBT tag ids; strings use Java's modified UTF-8 with a
            // two-byte length, as NBT does.
            switch (t) {
                case 1: return in.readByte();
                case 2: return in.readShort();
                case 3: return in.readInt();
                case 4: return in.readLong();
                case 5: return in.readFloat();
                case 6: return in.readDouble();
                case 7: { byte[] a = new byte[in.readInt()]; in.readFully(a); return a; }
                case 8: return in.readUTF();
                // A list header gives one element type and an int count, then the values without
                // names.
                case 9: {
                    byte et = in.readByte();
                    int n = in.readInt();
                    List<Object> l = new ArrayList<>();
                    for (int i = 0; i < n; i++) l.add(deger(in, et));
                    return new Liste(et, l);
                }
                case 10: {
                    Map<String, Object> m = new LinkedHashMap<>();
                    byte et;
                    // Compound entries repeat type, name, value until an end tag of 0.
                    while ((et = in.readByte()) != 0) {
                        String ad = in.readUTF();
                        m.put(ad, deger(in, et));
                    }
                    return m;
                }
                case 11: {
                    int[] a = new int[in.readInt()];
                    for (int i = 0; i < a.length; i++) a[i] = in.readInt();
                    return a;
                }
                case 12: {
                    long[] a = new long[in.readInt()];
                    for (int i = 0; i < a.length; i++) a[i] = in.readLong();
                    return a;
                }
                default: throw new IOException("NBT tür " + t);
            }
        }

        static byte[] yaz(Map<String, Object> kok) throws IOException {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(b);
            // The root is always written as an unnamed compound.
            out.writeByte(COMPOUND);
            out.writeUTF("");
            deger(out, kok);
            out.flush();
            return b.toByteArray();
        }

        /**
         * Maps a Java value back to its tag id; any other type, including null, throws.
         */
        private static byte tur(Object o) {
            if (o instanceof Byte) return 1;
            if (o instanceof Short) return 2;
            if (o instanceof Integer) return 3;
            if (o instanceof Long) return 4;
            if (o instanceof Float) return 5;
            if (o instanceof Double) return 6;
            if (o instanceof byte[]) return 7;
            if (o instanceof String) return 8;
            if (o instanceof Liste) return 9;
            if (o instanceof Map) return 10;
            if (o instanceof int[]) return 11;
            if (o instanceof long[]) return 12;
            throw new IllegalArgumentException("NBT türü yok: " + o);
        }

        private static void deger(DataOutputStream out, Object o) throws IOException {
            switch (tur(o)) {
                case 1: out.writeByte((Byte) o); break;
                case 2: out.writeShort((Short) o); break;
                case 3: out.writeInt((Integer) o); break;
                case 4: out.writeLong((Long) o); break;
                case 5: out.writeFloat((Float) o); break;
                case 6: out.writeDouble((Double) o); break;
                case 7: {
                    byte[] a = (byte[]) o;
                    out.writeInt(a.length);
                    out.write(a);
                    break;
                }
                case 8: out.writeUTF((String) o); break;
                case 9: {
                    Liste l = (Liste) o;
                    // The element type is taken from the first element; an empty list gets type 0.
                    out.writeByte(l.ogeler().isEmpty() ? 0 : tur(l.ogeler().get(0)));
                    out.writeInt(l.ogeler().size());
                    for (Object x : l.ogeler()) deger(out, x);
                    break;
                }
                case 10:
                    // Each entry is written as type, name, value, matching the reading loop in the
                    // reader.
                    for (var e : ((Map<String, Object>) o).entrySet()) {
                        out.writeByte(tur(e.getValue()));
                        out.writeUTF(e.getKey());
                        deger(out, e.getValue());
                    }
                    // The end tag closes the compound so the reader's loop stops.
                    out.writeByte(0);
                    break;
                case 11: {
                    int[] a = (int[]) o;
                    out.writeInt(a.length);
                    for (int x : a) out.writeInt(x);
                    break;
                }
                case 12: {
                    long[] a = (long[]) o;
                    out.writeInt(a.length);
                    for (long x : a) out.writeLong(x);
                    break;
                }
                default: throw new IOException("NBT");
            }
        }
    }
}
