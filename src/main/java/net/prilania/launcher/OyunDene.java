/*
 * Runs one launch test from the command line: it syncs the mod profile, prepares and installs the
 * game, then starts it with the join-server flag on. The game's output goes to the launcher log,
 * the process is killed if it outlives the time limit, and the last 40 log lines are printed.
 */
package net.prilania.launcher;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Uçtan uca deneme: mod profilini eşitler → oyun hazırlığı → kurulum → oyunu
 * <strong>sunucuya bağlanan</strong> komutla başlatır, süre dolunca sonlandırır.
 *
 * <pre>
 * OyunDene &lt;kök&gt; &lt;mc&gt; &lt;nick&gt; [saniye]
 * </pre>
 */
public final class OyunDene {

	private OyunDene() {
	}

	public static void main(String[] args) throws Exception {
		System.setProperty("prilania.klasor", args[0]);
		Depo depo = Depo.ac();
		String mc = args[1];
		String nick = args[2];
		// The time limit defaults to 60 seconds; a non-numeric fourth argument throws
		// NumberFormatException.
		int sn = args.length > 3 ? Integer.parseInt(args[3]) : 60;

		long t0 = System.currentTimeMillis();
		ModProfili p = new ModProfili(depo, mc);
		ModListesi liste = ModListesi.getir(depo);
		ModProfili.Sonuc sonuc = p.esitle(liste, (mesaj, sira, toplam) -> { if (mesaj != null && mesaj.startsWith("İndiriliyor")) System.out.println("  " + mesaj); });
		System.out.println("modlar: " + p.kayitlar().size() + " uyari " + sonuc.hatalar());
		System.out.println("hazirlik: " + OyunHazirlik.hazirla(p.kok, liste, mc, (mesaj, sira, toplam) -> { if (mesaj != null) System.out.println("  " + mesaj); }));

		// A one-element array lets the progress lambda keep the last printed line, and it also
		// serves as the lock.
		String[] son = {""};
		OyunKurulum.Hazir h = new OyunKurulum(depo, (asama, oran) -> {
			// The ratio is floored to tens, so 0.47 gives 4 × 10 = 40%; a negative ratio prints
			// the stage alone.
			String x = asama + (oran >= 0 ? " " + (int) (oran * 10) * 10 + "%" : "");
			synchronized (son) { if (!x.equals(son[0])) { son[0] = x; System.out.println("  " + x); } }
		}).kur(mc);
		System.out.println("kurulum " + (System.currentTimeMillis() - t0) / 1000 + " sn, java " + h.java()
				+ ", cp " + h.classpath().size());

		List<String> k = OyunBaslat.komut(h, depo, p.kok, nick, true);
		// Only the token after "-cp" is masked, to keep the line readable.
		System.out.println("komut: " + String.join(" ", k).replaceAll("-cp \\S+", "-cp <...>"));
		Process pr = OyunBaslat.baslat(k, p.kok, OyunBaslat.ortam(depo, h, p.kok));
		Thread okuyucu = OynaCubugu.ciktiOku(pr, OyunBaslat.logDosyasi(p.kok));
		boolean bitti = pr.waitFor(sn, TimeUnit.SECONDS);
		// On timeout exitValue is never called, since the killed process may not have ended yet.
		if (!bitti)
			pr.destroyForcibly();
		// Waits up to 3 seconds for the reader to write its output, so logSonu reads a full tail.
		okuyucu.join(3000);
		System.out.println("cikis: " + (bitti ? pr.exitValue() : "zaman asimi (calisiyordu)"));
		System.out.println(OyunBaslat.logSonu(p.kok, 40));
	}
}
