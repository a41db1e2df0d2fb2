package im.grouvi.app

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation
import im.grouvi.app.ui.activities.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun freshInstallReachesMainActivityWithItsTabs() {
        val screen = Screens.launch()

        assertTrue(screen is MainActivity)
        val tabs = screen.findViewById<AHBottomNavigation>(R.id.bottom_navigation)
        // Posts (posts_group_id is set), Groups, Directs and Settings.
        assertEquals(4, tabs.itemsCount)
        assertEquals(App.s(R.string.main_posts_title), tabs.getItem(0).getTitle(screen))
    }
}
