/*
 * Queries the Modrinth v2 API for project metadata and for the version file that best fits a
 * loader and game version, then downloads that file with SHA-512 checking. Every API call goes
 * through getir. projeler asks for all uncached ids in one batch request. enUygun builds a version
 * query, sec picks a version by release type, and dosya turns it into a Dosya record. Both static
 * maps act as caches for the life of the process and are never cleared. indir writes to a sibling
 * temporary file and moves it over the target only after the hash matches.
 */
package net.prilania.launcher;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.HexFormat;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Modrinth API istemcisi: proje ve sürüm sorguları, SHA-512 doğrulamalı indirme.
 */
final class Modrinth
{
    /**
     * Can be overridden with the system property prilania.modrinth; getir appends paths that start
     * with '/' directly to this value.
     */
    static final String API = System.getProperty("prilania.modrinth", "https://api.modrinth.com/v2");
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(8))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();
    /**
     * Each project is stored under both its id and its slug, so one project can fill two keys.
     */
    private static final Map<String, Proje> PROJELER = new ConcurrentHashMap<>();
    /**
     * The Optional lets a cached miss (empty) be told apart from a key never asked, where get
     * returns null.
     */
    private static final Map<String, Optional<Dosya>> UYGUN = new ConcurrentHashMap<>();

    record Proje(String id, String slug, String ad, String aciklama,
                 String simge, java.util.List<String> yukleyiciler)
    {
    }

    /** Modrinth.enUygun sonucu: indirilecek tek dosya. */
    record Dosya(String projeId, String surumId, String surumNo, String adres,
                 String ad, String sha512, long boyut, java.util.List<String> gerekli)
    {
    }

    private Modrinth()
    {
    }

    private static String ua()
    {
        return "PrilaniaLauncher/" + Uygulama.SURUM + " (launcher.example)";
    }

    /**
     * A 404 yields null, so callers treat a missing project as an empty result rather than an
     * error. Any other status except 200 throws.
     */
    private static JsonElement getir(String yol) throws IOException
    {
        try
        {
            HttpResponse<String> cevap = HTTP.send(HttpRequest.newBuilder(URI.create(API + yol))
                            .timeout(Duration.ofSeconds(15))
                            .header("User-Agent", ua())
                            .GET().build(),
                    HttpResponse.BodyHandlers.ofString());
            if (cevap.statusCode() == 404)
                return null;
            if (cevap.statusCode() != 200)
                throw new IOException("Modrinth " + cevap.statusCode());
            return JsonParser.parseString(cevap.body());
        }
        catch (InterruptedException e)
        {
            // Restores the interrupt flag so code further up still sees the interruption after it
            // is wrapped in an IOException.
            Thread.currentThread().interrupt();
            throw new IOException("yarida kaldi", e);
        }
    }

    private static String kodla(String s)
    {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /**
     * Returns null both for an absent field and for an explicit JSON null.
     */
    private static String metin(JsonObject o, String alan)
    {
        JsonElement e = o.get(alan);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /** Toplu proje çözümü (/projects?ids=). Gelmeyenler dönmez;
     *  yalnızca eksik olanlar sorulur (önbellek oturum boyuncadır). */
    static Map<String, Proje> projeler(java.util.Collection<String> idler) throws IOException
    {
        // Only ids not yet cached are requested, and distinct keeps duplicates out of the query.
        java.util.List<String> eksik = idler.stream()
                .filter(id -> !PROJELER.containsKey(id)).distinct().toList();
        if (!eksik.isEmpty())
        {
            // Builds a JSON array literal, e.g. a and b become ["a","b"], and the whole literal is
            // then URL-encoded.
            StringBuilder s = new StringBuilder("[");
            for (String i : eksik)
                s.append(s.length() > 1 ? "," : "").append('"').append(i).append('"');
            JsonElement j = getir("/projects?ids=" + kodla(s.append(']').toString()));
            if (j != null)
                for (JsonElement e : j.getAsJsonArray())
                {
                    JsonObject o = e.getAsJsonObject();
                    java.util.List<String> y = new java.util.ArrayList<>();
                    if (o.has("loaders"))
                        for (JsonElement l : o.getAsJsonArray("loaders"))
                            y.add(l.getAsString());
                    Proje p = new Proje(metin(o, "id"), metin(o, "slug"), metin(o, "title"),
                            metin(o, "description"), metin(o, "icon_url"), y);
                    // Caching under the slug as well lets a later call that passes the slug hit
                    // the cache. An id the API does not return is never cached, so it is asked
                    // again on the next call.
                    PROJELER.put(p.id(), p);
                    PROJELER.put(p.slug(), p);
                }
        }
        // Keys are the caller's own strings, id or slug. Ids that could not be resolved are simply
        // absent.
        Map<String, Proje> sonuc = new ConcurrentHashMap<>();
        for (String i : idler)
        {
            Proje p = PROJELER.get(i);
            if (p != null)
                sonuc.put(i, p);
        }
        return sonuc;
    }

    /**
     * Reads the cache only, so it returns null until projeler has loaded that project.
     */
    static Proje proje(String id)
    {
        return PROJELER.get(id);
    }

    /** Fabric için, sürümsüz yedek denemesi olmadan. */
    static Dosya enUygun(String proje, String mc) throws IOException
    {
        return enUygun(proje, mc, "fabric", false);
    }

    /** En uygun indirilecek dosya. Önce `mc` sürümüyle sorulur;
     *  bulunamazsa ve `yedek` açıksa oyun sürümü belirtilmeden
     *  yeniden denenir. Cevap (bulunamadıysa da) oturum boyu
     *  önbelleklenir. */
    static Dosya enUygun(String proje, String mc, String yukleyici,
                         boolean yedek) throws IOException
    {
        // The fallback flag is part of the key, so results with and without the fallback are
        // cached separately.
        String anahtar = proje + "|" + mc + "|" + yukleyici + "|" + yedek;
        Optional<Dosya> onbellekli = UYGUN.get(anahtar);
        if (onbellekli != null)
            return onbellekli.orElse(null);
        // The loader filter is also a JSON array literal, e.g. ["fabric"].
        String yol = "/project/" + kodla(proje) + "/version?loaders="
                + kodla("[\"" + yukleyici + "\"]");
        Dosya secilen = sec(getir(yol + "&game_versions=" + kodla("[\"" + mc + "\"]")));
        // Retries without the game_versions filter, which accepts a file built for any game
        // version.
        if (secilen == null && yedek)
            secilen = sec(getir(yol));
        // Misses are cached as empty too, so the same query never reaches the API twice.
        UYGUN.put(anahtar, Optional.ofNullable(secilen));
        return secilen;
    }

    /**
     * Scans the list in the order the API returns it. It takes the first release, else the first
     * entry that is not alpha, else the first entry. For example, [alpha, beta] yields the beta.
     * An empty list or a null response gives null.
     */
    private static Dosya sec(JsonElement j)
    {
        if (j == null)
            return null;
        JsonArray liste = j.getAsJsonArray();
        JsonObject sec = null;
        for (JsonElement e : liste)         // release > beta > alpha
            if ("release".equals(metin(e.getAsJsonObject(), "version_type")))
            {
                sec = e.getAsJsonObject();
                break;
            }
        if (sec == null)
            for (JsonElement e : liste)
                if (!"alpha".equals(metin(e.getAsJsonObject(), "version_type")))
                {
                    sec = e.getAsJsonObject();
                    break;
                }
        if (sec == null && !liste.isEmpty())
            sec = liste.get(0).getAsJsonObject();
        return sec == null ? null : dosya(sec);
    }

    /**
     * The first file is taken, then any file flagged primary replaces it, so the last primary one
     * wins. For files [a, b(primary)] the result is b. With no files it returns null.
     */
    private static Dosya dosya(JsonObject v)
    {
        JsonObject f = null;
        for (JsonElement e : v.getAsJsonArray("files"))
            if (f == null || e.getAsJsonObject().get("primary").getAsBoolean())
                f = e.getAsJsonObject();
        if (f == null)
            return null;
        // Only dependencies of type required that carry a project id are kept. Optional or
        // embedded ones are dropped.
        java.util.List<String> gerekli = new java.util.ArrayList<>();
        for (JsonElement e : v.getAsJsonArray("dependencies"))
        {
            JsonObject d = e.getAsJsonObject();
            String p = metin(d, "project_id");
            if ("required".equals(metin(d, "dependency_type")) && p != null)
                gerekli.add(p);
        }
        return new Dosya(metin(v, "project_id"),
                metin(v, "id"), metin(v, "version_number"),
                metin(f, "url"), metin(f, "filename"),
                metin(f.getAsJsonObject("hashes"), "sha512"),
                f.get("size").getAsLong(), gerekli);
    }

    /** Dosyayı indir, SHA-512'yi doğrula, hedefi asla yarım bırakma:
     *  önce .indiriliyor'a, tamsa hedefin üstüne. */
    static void indir(Dosya d, Path hedef) throws IOException
    {
        // For mod.jar the temporary file is mod.jar.indiriliyor in the same directory, which keeps
        // the final move within one file system.
        Path gecici = hedef.resolveSibling(hedef.getFileName() + ".indiriliyor");
        try
        {
            HttpResponse<InputStream> cevap = HTTP.send(HttpRequest
                            .newBuilder(URI.create(d.adres()))
                            .timeout(Duration.ofSeconds(120))
                            .header("User-Agent", ua())
                            .GET().build(),
                    HttpResponse.BodyHandlers.ofInputStream());
            // The try-with-resources closes the body stream even when the status check throws.
            try (InputStream in = cevap.body())
            {
                if (cevap.statusCode() != 200)
                    throw new IOException("indirme " + cevap.statusCode());
                Files.copy(in, gecici, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            throw new IOException("yarida kaldi", e);
        }
        // Compared without regard to case because hex digests may come in either case. On a
        // mismatch only the temporary file is deleted and the target stays untouched.
        if (!d.sha512().equalsIgnoreCase(sha512(gecici)))
        {
            Files.deleteIfExists(gecici);
            throw new IOException(d.ad() + " doğrulanamadı (SHA-512 tutmadı)");
        }
        // ATOMIC_MOVE replaces the target in one step. If the file system cannot do that, the move
        // throws instead of copying.
        Files.move(gecici, hedef, StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * Reads in 64 KiB chunks so large files are never fully held in memory. The result is
     * lowercase hex.
     */
    static String sha512(Path p) throws IOException
    {
        try
        {
            MessageDigest md = MessageDigest.getInstance("SHA-512");
            try (InputStream in = Files.newInputStream(p))
            {
                byte[] tampon = new byte[65536];
                int n;
                while ((n = in.read(tampon)) > 0)
                    md.update(tampon, 0, n);
            }
            return HexFormat.of().formatHex(md.digest());
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IOException(e);
        }
    }
}
