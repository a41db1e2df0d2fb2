package im.grouvi.app;

import com.facebook.soloader.SoLoader;
import com.squareup.leakcanary.internal.LeakCanaryInternals;

import im.grouvi.app.core.Preferences;
import im.grouvi.app.ui.extensions.customtabs.CustomTabsHelper;
import im.grouvi.app.ui.view.SingleClickManager;

import java.lang.reflect.Field;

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
    public void signOutAndForgetLeakCanary() throws ReflectiveOperationException {
        if (Preferences.INSTANCE.getAuthData() != null) {
            AppSession.INSTANCE.logout();
        }
        LeakCanaryInternals.installedRefWatcher = null;
        // SystemClock starts again with each test: a later last click would refuse the next test's clicks.
        Field lastClick = SingleClickManager.class.getDeclaredField("lastClickTime");
        lastClick.setAccessible(true);
        lastClick.setLong(null, 0);
        // The custom-tabs browser found in one test's package manager isn't there in the next's.
        Field browser = CustomTabsHelper.class.getDeclaredField("sPackageNameToUse");
        browser.setAccessible(true);
        browser.set(null, null);
    }
}
