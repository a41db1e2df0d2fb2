package im.grouvi.app;

import com.facebook.soloader.SoLoader;
import com.squareup.leakcanary.internal.LeakCanaryInternals;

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

    @After
    public void forgetLeakCanary() {
        LeakCanaryInternals.installedRefWatcher = null;
    }
}
