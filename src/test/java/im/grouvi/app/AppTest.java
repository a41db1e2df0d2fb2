package im.grouvi.app;

import com.facebook.soloader.SoLoader;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app under Robolectric, its host, which has no native libraries for Fresco's SoLoader to find. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @BeforeClass
    public static void hostWithoutNativeLibraries() {
        SoLoader.setInTestMode();
    }
}
