package net.prilania.surum;

import org.junit.platform.launcher.LauncherSession;
import org.junit.platform.launcher.LauncherSessionListener;

/**
 * Testler paketlenmiş jar'la koşar. Launcher paketi jar'dan tanımlansın diye (Uygulama.SURUM
 * jar'ın Implementation-Version'ını okusun) paketten ilk sınıf, test sınıflarından önce yüklenir.
 */
public class JarSurumu implements LauncherSessionListener {
    @Override
    public void launcherSessionOpened(LauncherSession oturum) {
        try {
            // With initialize false, no static initializer runs. The class and its package are
            // still defined from the jar, ahead of the test classes.
            Class.forName("net.prilania.launcher.Uygulama", false, JarSurumu.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
