package net.prilania.launcher;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Oyunu başlatan katman: tam komutu kurar (vanilla + Fabric argümanları, oyun argümanları,
 * {@code quickPlay} ile sunucuya doğrudan bağlanma, çevrimdışı nick'inden offline uuid,
 * JVM bayrakları) ve süreci başlatır. Kullanıcı kendi GC'sini seçtiyse varsayılan JVM
 * argümanları eklenmez; işaretlenince GPU seçimi yapılır (Windows'ta kullanıcı başına
 * {@code UserGpuPreferences} kaydı, Linux'ta {@code DRI_PRIME}/NVIDIA ortam değişkenleri).
 */
final class OyunBaslat {

	/** Açılışta doğrudan bağlanılacak sunucu. */
	static final String SUNUCU = "oyna.oyunsunucusu.example";

	private OyunBaslat() {
	}

	/**
	 * Çevrimdışı (lisanssız) oyuncu uuid'si — vanilla'nın üretiminin aynısı:
	 * {@code MD5("OfflinePlayer:" + nick)}, sürüm-3 uuid olarak. Aynı nick her zaman aynı
	 * uuid verir.
	 */
	static UUID offlineUuid(String nick) {
		// Version-3 (MD5) UUID from the bytes; the nick is not normalised, so "Steve" and "steve"
		// give different uuids.
		return UUID.nameUUIDFromBytes(("OfflinePlayer:" + nick).getBytes(StandardCharsets.UTF_8));
	}

	/** Tam komut satırını kurar. */
	static List<String> komut(OyunKurulum.Hazir h, Depo depo, Path oyunKlasoru, String nick, boolean dogrudanBaglan)
			throws IOException {
		Path oyun = depo.oyunKlasoru();
		Path natives = oyun.resolve("natives").resolve(h.mc());
		Files.createDirectories(natives);
		Files.createDirectories(oyunKlasoru);

		// Library entries come first and the client jar is always last; with an empty classpath
		// only the jar remains, with no stray separator.
		StringBuilder cp = new StringBuilder();
		for (Path p : h.classpath())
			cp.append(p).append(File.pathSeparator);
		cp.append(h.clientJar());

		boolean ozelBoyut = depo.evet("mc.ozelBoyut", false);
		// yerleştirme → değer (vanilla arguments şablonları buradan doldurulur)
		Map<String, String> yer = new HashMap<>();
		yer.put("natives_directory", natives.toString());
		yer.put("launcher_name", "Prilania");
		yer.put("launcher_version", Uygulama.SURUM);
		yer.put("classpath", cp.toString());
		yer.put("classpath_separator", File.pathSeparator);
		yer.put("library_directory", oyun.resolve("libraries").toString());
		yer.put("version_name", h.fabric().get("id").getAsString());
		yer.put("auth_player_name", nick);
		yer.put("game_directory", oyunKlasoru.toString());
		yer.put("assets_root", h.assets().toString());
		yer.put("assets_index_name", h.assetIndex());
		// Without dashes this is the 32 hex digits of the offline uuid.
		yer.put("auth_uuid", offlineUuid(nick).toString().replace("-", ""));
		yer.put("auth_access_token", "0");
		yer.put("clientid", "");
		yer.put("auth_xuid", "");
		yer.put("user_type", "legacy");
		yer.put("version_type", "release");
		yer.put("user_properties", "{}");
		yer.put("quickPlayMultiplayer", SUNUCU);
		yer.put("resolution_width", String.valueOf(depo.sayi("mc.genislik", 1280)));
		yer.put("resolution_height", String.valueOf(depo.sayi("mc.yukseklik", 720)));

		Map<String, Boolean> ozellik = Map.of(
				"is_quick_play_multiplayer", dogrudanBaglan,
				"has_custom_resolution", ozelBoyut);

		// kullanıcı ayar + sarmalayıcı argümanları
		List<String> ek = bol(depo.al("java.argumanlar", ""));
		// matches() needs the whole argument to fit, so "-XX:+UseG1GC" or "-XX:+UseZGC" counts,
		// but "-XX:-UseG1GC" does not.
		boolean ozelGc = ek.stream().anyMatch(arg -> arg.matches("-XX:\\+Use\\w*GC"));
		// Wrapper words go before the Java executable, so the wrapper is the program actually
		// started and receives Java as its argument.
		List<String> k = new ArrayList<>(bol(depo.al("komut.sarmalayici", "")));
		k.add(h.java().toString());
		k.add("-Xmx" + Ayar.bellekMax(depo) + "M");
		k.add("-Xms" + Ayar.bellekMin(depo) + "M");
		JsonObject va = h.vanilla().getAsJsonObject("arguments");
		// kullanıcı kendi GC'sini seçtiyse varsayılanlar hiç eklenmez; Xmx/Xms yukarıdakini ezmesin diye atlanır
		if (va.has("default-user-jvm") && !ozelGc)
			for (String s : argumanlar(va.getAsJsonArray("default-user-jvm"), ozellik, yer))
				if (!s.startsWith("-Xmx") && !s.startsWith("-Xms"))
					k.add(s);
		// Order matters: all JVM options (vanilla, Fabric, user) must precede the main class;
		// anything after it goes to the game, not the JVM.
		k.addAll(argumanlar(va.getAsJsonArray("jvm"), ozellik, yer));
		JsonObject fa = h.fabric().has("arguments") ? h.fabric().getAsJsonObject("arguments") : new JsonObject();
		if (fa.has("jvm"))
			k.addAll(argumanlar(fa.getAsJsonArray("jvm"), ozellik, yer));
		// kullanıcı argümanları; Xmx/Xms yukarıda zaten verildi
		for (String s : ek)
			if (!s.startsWith("-Xmx") && !s.startsWith("-Xms"))
				k.add(s);
		// The main class comes from the Fabric profile, not from vanilla.
		k.add(h.fabric().get("mainClass").getAsString());
		k.addAll(argumanlar(va.getAsJsonArray("game"), ozellik, yer));
		if (fa.has("game"))
			k.addAll(argumanlar(fa.getAsJsonArray("game"), ozellik, yer));
		if (depo.evet("mc.tamEkran", false))
			k.add("--fullscreen");
		return k;
	}

	/** Argüman sözcüklerine böler; tırnaklı parçalar (çifte/tek tırnak) tek argüman kalır. */
	static List<String> bol(String s) {
		List<String> l = new ArrayList<>();
		if (s == null)
			return l;
		StringBuilder b = new StringBuilder();
		char tirnak = 0;
		boolean var = false;
		for (char c : s.toCharArray()) {
			if (tirnak != 0) {
				if (c == tirnak)
					tirnak = 0;
				else
					b.append(c);
			} else if (c == '"' || c == '\'') {
				tirnak = c;
				var = true; // boş tırnak da bir argüman (ör. "")
			} else if (Character.isWhitespace(c)) {
				if (var || b.length() > 0)
					l.add(b.toString());
				b.setLength(0);
				var = false;
			} else {
				b.append(c);
				var = true;
			}
		}
		if (var || b.length() > 0)
			l.add(b.toString());
		return l;
	}

	/** Süreç ortamı: {@code INST_*} değişkenleri, Linux'ta güçlü GPU değişkenleri + ayarlar. */
	static Map<String, String> ortam(Depo depo, OyunKurulum.Hazir h, Path oyunKlasoru) {
		Map<String, String> m = new LinkedHashMap<>();
		m.put("INST_NAME", "Prilania " + h.mc());
		m.put("INST_ID", h.mc());
		m.put("INST_DIR", oyunKlasoru.toString());
		m.put("INST_MC_DIR", oyunKlasoru.toString());
		m.put("INST_JAVA", h.java().toString());
		if (depo.evet("mc.gucluGpu", false) && OyunKurulum.os().equals("linux")) {
			m.put("DRI_PRIME", "1");
			m.put("__NV_PRIME_RENDER_OFFLOAD", "1");
			m.put("__VK_LAYER_NV_optimus", "NVIDIA_only");
			m.put("__GLX_VENDOR_LIBRARY_NAME", "nvidia");
		}
		// Added last, so user settings overwrite the INST_* and GPU entries of the same name.
		m.putAll(Ayar.ortam(depo));
		return m;
	}

	/**
	 * Windows'ta oyunu güçlü (ayrık) ekran kartına yönlendiren kullanıcı başına DirectX
	 * tercihi kaydı ({@code GpuPreference=2}). Seçim işaretsizken kayıt silinir — anahtar
	 * zaten yoksa reg hata çıkarır, yutulur.
	 */
	static void ekranKarti(Depo depo, Path java) {
		if (!OyunKurulum.os().equals("windows"))
			return;
		String anahtar = "HKCU\\Software\\Microsoft\\DirectX\\UserGpuPreferences";
		boolean ac = depo.evet("mc.gucluGpu", false);
		try {
			// The registry value name is the full Java path, so the preference applies only to
			// that executable; /f overwrites without asking.
			List<String> c = ac
					? List.of("reg", "add", anahtar, "/v", java.toString(), "/t", "REG_SZ", "/d", "GpuPreference=2;", "/f")
					: List.of("reg", "delete", anahtar, "/v", java.toString(), "/f");
			Process p = new ProcessBuilder(c).redirectErrorStream(true).start();
			// Draining the output before waiting keeps reg from blocking on a full pipe;
			// readAllBytes returns only once reg closes its output.
			p.getInputStream().readAllBytes();
			p.waitFor(10, TimeUnit.SECONDS);
		} catch (Exception ignored) {
		}
	}

	/**
	 * Bir kabuk (shell) komutunu verilen dizinde çalıştırır; çıktısı
	 * {@code logs/prilania-komut.log}'a yazılır.
	 *
	 * @param bekle true ise bitişini bekler ve çıkış kodunu döndürür
	 */
	static int kabuk(String komut, Path dizin, Map<String, String> ortam, boolean bekle)
			throws IOException, InterruptedException {
		List<String> c = OyunKurulum.os().equals("windows")
				? List.of("cmd", "/c", komut)
				: List.of("sh", "-c", komut);
		ProcessBuilder pb = new ProcessBuilder(c).directory(dizin.toFile()).redirectErrorStream(true);
		pb.environment().putAll(ortam);
		// Redirecting to a file truncates it, so each call keeps only its own output; the
		// directory exists by the time start() opens the file.
		pb.redirectOutput(dizin.resolve("logs").resolve("prilania-komut.log").toFile());
		Files.createDirectories(dizin.resolve("logs"));
		Process p = pb.start();
		// Without waiting, 0 is returned whether or not the command succeeds.
		if (!bekle)
			return 0;
		return p.waitFor();
	}

	/*
	 * JSON argüman dizisini açar: düz dizgeler doğrudan eklenir, kurallı nesnelerin değer(ler)i
	 * ancak kurallar tutarsa eklenir; ${...} yerleştirmeleri doldurulur.
	 */
	private static List<String> argumanlar(JsonArray a, Map<String, Boolean> ozellik, Map<String, String> yer) {
		List<String> l = new ArrayList<>();
		if (a == null)
			return l;
		for (JsonElement e : a) {
			if (e.isJsonPrimitive()) {
				l.add(doldur(e.getAsString(), yer));
				continue;
			}
			JsonObject o = e.getAsJsonObject();
			// An object entry is skipped unless kurallar accepts its rules for the given features.
			if (!OyunKurulum.kurallar(o.getAsJsonArray("rules"), ozellik))
				continue;
			JsonElement v = o.get("value");
			// "value" may be a single string or an array of strings.
			if (v.isJsonArray())
				for (JsonElement x : v.getAsJsonArray())
					l.add(doldur(x.getAsString(), yer));
			else
				l.add(doldur(v.getAsString(), yer));
		}
		return l;
	}

	private static String doldur(String s, Map<String, String> yer) {
		int i = 0;
		// Unknown names become empty strings, and an unclosed "${" ends the scan. Example:
		// "a${x}b" with x → "QQ": i=1, j=4, s becomes "aQQb", i moves to 3.
		while ((i = s.indexOf("${", i)) >= 0) {
			int j = s.indexOf('}', i);
			if (j < 0)
				break;
			String ad = s.substring(i + 2, j), deger = yer.getOrDefault(ad, "");
			s = s.substring(0, i) + deger + s.substring(j + 1);
			i += deger.length(); // yerine konan değer yeniden taranmaz
		}
		return s;
	}

	/** Süreci oyun klasöründe başlatır; hata çıktısı standart çıktıya katılır. */
	static Process baslat(List<String> komut, Path oyunKlasoru, Map<String, String> ortam) throws IOException {
		Files.createDirectories(oyunKlasoru.resolve("logs"));
		ProcessBuilder pb = new ProcessBuilder(komut)
				.directory(oyunKlasoru.toFile())
				.redirectErrorStream(true);
		pb.environment().putAll(ortam);
		return pb.start();
	}

	static Path logDosyasi(Path oyunKlasoru) {
		return oyunKlasoru.resolve("logs").resolve("prilania-baslatici.log");
	}

	/** Son günlüğün sonundan {@code satir} satır (çökme tanısı için). */
	static String logSonu(Path oyunKlasoru, int satir) {
		try {
			// A missing or unreadable log gives "", not an exception.
			List<String> l = new String(Files.readAllBytes(logDosyasi(oyunKlasoru)), StandardCharsets.UTF_8).lines().toList();
			// If the log has fewer than satir lines, the whole log is returned.
			return String.join("\n", l.subList(Math.max(0, l.size() - satir), l.size()));
		} catch (IOException e) {
			return "";
		}
	}
}
