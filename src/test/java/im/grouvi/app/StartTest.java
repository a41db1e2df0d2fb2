/*
 * Checks a fresh start with nobody signed in: launching from LauncherActivity follows the app's
 * redirects to MainActivity, whose bottom navigation has four tabs with posts first.
 */
package im.grouvi.app;

import android.app.Activity;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;

import im.grouvi.app.ui.activities.MainActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTest {

    @Test
    public void freshInstallReachesMainActivityWithItsTabs() {
        Activity screen = Screens.launch();

        assertTrue(screen instanceof MainActivity);
        AHBottomNavigation tabs = screen.findViewById(R.id.bottom_navigation);
        // Posts (posts_group_id is set), Groups, Directs and Settings.
        assertEquals(4, tabs.getItemsCount());
        assertEquals(screen.getString(R.string.main_posts_title), tabs.getItem(0).getTitle(screen));
    }
}
