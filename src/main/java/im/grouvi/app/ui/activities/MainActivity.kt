/*
 * Hosts a tabbed main screen in which a CustomViewPager, filled by MainTabsAdapter, and an
 * AHBottomNavigation bar are kept in step by listeners on each. MainViewModel is seeded from the
 * launching intent, and its live events drive the tab badges, a warning dialog and a rate-app
 * dialog. The companion functions build the launching intents. Their extras (an alert text
 * resource, a tab position and a uri string) are read back in onPreCreate and onCreate. onCreate
 * relies on viewModel already being set by onPreCreate, because reading the lateinit field earlier
 * throws.
 */
package im.grouvi.app.ui.activities

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.view.ViewPager
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem
import com.google.android.gms.security.ProviderInstaller
import com.squareup.picasso.Picasso
import im.grouvi.app.App
import im.grouvi.app.AppSession
import im.grouvi.app.R
import im.grouvi.app.adapters.MainTabsAdapter
import im.grouvi.app.entity.AppTabItem
import im.grouvi.app.helpers.CountryHelper
import im.grouvi.app.ui.dialogs.AlertDialogFragment
import im.grouvi.app.ui.dialogs.RateAppDialogFragment
import im.grouvi.app.ui.extensions.CustomViewPager
import im.grouvi.app.viewmodels.MainViewModel
import java.io.File

class MainActivity : NoToolbarActivity() {
    private lateinit var viewModel: MainViewModel

    private var adapter: MainTabsAdapter? = null
    private lateinit var viewPager: CustomViewPager
    private lateinit var bottomNavigation: AHBottomNavigation

    override fun onPreCreate() {
        super.onPreCreate()

        viewModel = ViewModelProviders.of(this).get(MainViewModel::class.java).apply {
            // 0 is the fallback when no alert extra is present, since getIntentAsNewTask only adds
            // it for a non-null textResource.
            init(intent.getIntExtra(keyAlertText, 0))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        adapter = MainTabsAdapter(viewModel, supportFragmentManager)
        viewPager = findViewById(R.id.view_pager)
        viewPager.apply {
            setHorizontalScrollEnabled(true)
            // With the optional posts tab there are at most four pages. A limit of 3 on each side
            // therefore keeps every page alive, whichever tab is showing.
            offscreenPageLimit = 3
            adapter = this@MainActivity.adapter
        }

        bottomNavigation = findViewById(R.id.bottom_navigation)
        bottomNavigation.setDefaultBackgroundColor(App.c(R.color.bar_bg_color))

        // The posts item is only added when postsVisible is true. Without it the bar has three
        // items, and groups moves from position 1 to 0.
        if (viewModel.postsVisible) {
            val item = AHBottomNavigationItem(R.string.main_posts_title, R.drawable.post_hl, 0)
            bottomNavigation.addItem(item)
        }

        var item = AHBottomNavigationItem(R.string.main_groups_title, R.drawable.ic_groups_tab_icon, 0)
        bottomNavigation.addItem(item)

        item = AHBottomNavigationItem(R.string.main_contacts_title, R.drawable.ic_contacts_tab_icon, 0)
        bottomNavigation.addItem(item)

        item = AHBottomNavigationItem(R.string.main_settings_title, R.drawable.ic_settings_tab_icon, 0)
        bottomNavigation.addItem(item)

        bottomNavigation.titleState = AHBottomNavigation.TitleState.ALWAYS_HIDE
        bottomNavigation.setUseElevation(false)
        bottomNavigation.accentColor = App.c(R.color.blue)
        bottomNavigation.inactiveColor = App.c(android.R.color.darker_gray)

        viewPager.addOnPageChangeListener(object: ViewPager.OnPageChangeListener{
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // An offset of 0 means the pager has settled on a page. The adapter then takes its
                // current item from the bar, which onPageSelected has already updated.
                if (positionOffset == 0f) {
                    adapter?.currentItem = bottomNavigation.currentItem
                }
            }

            override fun onPageSelected(position: Int) {
                // Keeps the bar's highlighted item in step with swipes on the pager.
                bottomNavigation.currentItem = position
            }
        })

        bottomNavigation.setOnTabSelectedListener(object : AHBottomNavigation.OnTabSelectedListener {
            override fun onTabSelected(position: Int, wasSelected: Boolean): Boolean {
                // Tapping the tab that is already selected does nothing. Otherwise the pager jumps
                // to the tab without a scroll animation.
                if (!wasSelected) {
                    viewPager.setCurrentItem(position, false)
                }
                return true
            }
        })

        // Subscribe to live events
        viewModel.badgesLiveEvent.observe(this, Observer {
            // The event payload itself is not used. The whole badges map is reapplied, with each
            // key used as the bar position and each value as the notification text.
            viewModel.badges.forEach { bottomNavigation.setNotification(it.value, it.key) }
        })

        viewModel.warningLiveEvent.observe(this, Observer {
            // Null events are ignored, so no empty dialog is shown.
            if (it != null) {
                val alertDialog = AlertDialogFragment.newAlertMessage(it)
                alertDialog.show(supportFragmentManager, "warning_alert")
            }
        })

        viewModel.rateAppLiveEvent.observe(this, Observer {
            if (it != null) {
                val rateAppDialog = RateAppDialogFragment.newInstance(it)
                rateAppDialog.show(supportFragmentManager, "rate_app")
            }
        })


        // The fresh-install deeplink check runs only when no session is logged in.
        if (!AppSession.isLoggedIn()) {
            // Check for deeplink on fresh install
            viewModel.checkDeeplinkOnFreshInstall(this)
        }

        // The uri was stored as a string by start(), so it is parsed back here before the redirect
        // check.
        intent?.getStringExtra(keyUri)?.let { viewModel.checkForRedirect(this, Uri.parse(it)) }


        // fetch() has no target, so it only warms Picasso's cache with the chat background
        // thumbnail.
        Picasso.with(this).load(File(SetChatBackgroundActivity.Background.getBGThumbPath())).fetch()

        // Maybe there is a request to switch to some tab
        val pos = intent.getIntExtra(keyActivateTabPosition, -1)
        // -1 means no tab was requested. Only getIntentAsNewTask sets this extra, from
        // activeTab.tabPosition.
        if (pos >= 0) {
            viewPager.setCurrentItem(pos, false)
        }


        // Updates the security provider through Play services in the background. Neither callback
        // does anything, so the screen carries on whatever the outcome.
        ProviderInstaller.installIfNeededAsync(this, object : ProviderInstaller.ProviderInstallListener {
            override fun onProviderInstalled() {}
            override fun onProviderInstallFailed(i: Int, intent: Intent?) {}
        })
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, not just the first, while no session is logged in.
        if (!AppSession.isLoggedIn()) {
            CountryHelper.preloadCountries()
        }
    }

    override fun onBackPressed() {
        val position = viewPager.currentItem
        // Back on any tab other than the first returns the bar to tab 0 instead of leaving. Only
        // on tab 0 does the default back handling run.
        if (position != 0) {
            bottomNavigation.currentItem = 0
        } else {
            super.onBackPressed()
        }
    }

    companion object {
        private const val keyActivateTabPosition = "active_tab_position"

        const val keyAlertText = "key_alert_text"
        private const val keyUri = "key_uri"

        fun startAsNewTask(context: Context, textResource: Int? = null, activeTab: AppTabItem? = null) {
            context.startActivity(getIntentAsNewTask(context, textResource, activeTab))
        }

        fun getIntentAsNewTask(context: Context, textResource: Int? = null, activeTab: AppTabItem? = null): Intent {
            val intent = Intent(context, MainActivity::class.java)
            // NEW_TASK together with CLEAR_TASK removes the existing task, so MainActivity becomes
            // its root. Each extra is added only for a non-null argument, so onCreate falls back
            // to its defaults.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            textResource?.let { intent.putExtra(keyAlertText, it) }
            activeTab?.let { intent.putExtra(keyActivateTabPosition, it.tabPosition) }
            return intent
        }

        /**
         * Unlike getIntentAsNewTask, this adds no task flags. A non-null uri travels as a string
         * under keyUri.
         */
        fun start(context: Context, uri: Uri? = null){
            val intent = Intent(context, MainActivity::class.java)
            uri?.let { intent.putExtra(keyUri, it.toString()) }
            context.startActivity(intent)
        }
    }
}
