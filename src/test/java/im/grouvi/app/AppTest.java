package im.grouvi.app;

import com.facebook.soloader.SoLoader;
import com.squareup.leakcanary.internal.LeakCanaryInternals;

import im.grouvi.app.core.Preferences;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app under Robolectric, its host, which has no native libraries for Fresco's SoLoader to find, and which
 * starts the App afresh for each test in one process, where LeakCanary installs only once.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @BeforeClass
    public static void hostWithoutNativeLibraries() {
        SoLoader.setInTestMode();
    }

    /** The app's singletons outlive each test's App: a session left signed in is signed out as the app does it. */
    @After
    public void signOutAndForgetLeakCanary() {
        if (Preferences.INSTANCE.getAuthData() != null) {
            AppSession.INSTANCE.logout();
        }
        LeakCanaryInternals.installedRefWatcher = null;
    }
}
