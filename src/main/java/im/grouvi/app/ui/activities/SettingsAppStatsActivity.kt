/*
 * Loads the app's daily statistics from the backend and shows one tab per returned day above a
 * pager that holds one DailyAppStatsFragment per day. Tab i and page i refer to the same list
 * entry, and two listeners keep them in step: swiping the pager selects the tab, and tapping a tab
 * moves the pager. Until the data arrives, the tabs and pager stay empty and the progress view
 * shows. When the data arrives, the tabs are built and then the adapter gets the same list.
 */
package im.grouvi.app.ui.activities

import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.backend.ApiClient
import im.grouvi.app.core.subscribeAsync
import im.grouvi.app.entity.AppDailyStat
import im.grouvi.app.ui.fragments.DailyAppStatsFragment
import java.text.DateFormatSymbols
import java.util.ArrayList
import java.util.Calendar

class SettingsAppStatsActivity : ToolbarActivity(), TabLayout.OnTabSelectedListener {

    private var daysTabLayout: TabLayout? = null
    private var statsPager: ViewPager? = null
    private var progress: View? = null
    private var daysAdapter: StatsPagesAdapter? = null

    private var stats: List<AppDailyStat> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_settings_app_stats)

        setFlatToolbar()
        setToolbarTitle(getString(R.string.settings_admin_stats_title))

        initUI()

        ApiClient.service.appStats()
            .subscribeAsync(subscriptions, this::onStatsReceived)
    }

    private fun initUI() {
        daysTabLayout = findViewById(R.id.activity_app_stats_days_tabs)
        statsPager = findViewById(R.id.activity_app_stats_pager)
        progress = findViewById(R.id.activity_app_stats_progress)

        // The tab count equals the number of days returned, so tabs scroll rather than squeeze
        // into the screen width.
        daysTabLayout?.tabMode = TabLayout.MODE_SCROLLABLE
        daysTabLayout?.tabGravity = TabLayout.GRAVITY_CENTER

        val fm = supportFragmentManager
        daysAdapter = StatsPagesAdapter(fm)
        statsPager?.adapter = daysAdapter
        // This is the pager-to-tab half of the two-way sync. onTabSelected handles the other
        // direction.
        statsPager?.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                daysTabLayout?.getTabAt(position)?.select()
            }
        })
        daysTabLayout?.addOnTabSelectedListener(this)
    }

    override fun onTabSelected(tab: TabLayout.Tab?) {
        tab?.let {
            statsPager?.currentItem = it.position
        }
    }

    override fun onTabUnselected(tab: TabLayout.Tab?) {
    }

    override fun onTabReselected(tab: TabLayout.Tab?) {
    }

    private fun onStatsReceived(monthStats: List<AppDailyStat>) {
        daysTabLayout?.visibility = View.VISIBLE
        statsPager?.visibility = View.VISIBLE
        progress?.visibility = View.GONE

        stats = monthStats
        // Tabs are added in list order, so each tab's position matches the adapter page for the
        // same day. The !! throws if the tab layout is absent.
        monthStats.forEach {
            daysTabLayout?.addTab(daysTabLayout?.newTab()?.also { tab -> tab.customView = makeTab(it) }!!)
        }
        // With an empty list there is no tab 0, so nothing is selected.
        daysTabLayout?.getTabAt(0)?.select()

        // The adapter's count goes from 0 to the list size only after this assignment and the
        // notify call.
        daysAdapter?.stats = monthStats
        daysAdapter?.notifyDataSetChanged()
    }

    private fun makeTab(dayStats: AppDailyStat): View {
        val v = LayoutInflater.from(this@SettingsAppStatsActivity).inflate(R.layout.app_stats_day_tab, null)
        val tvWeekday = v.findViewById<TextView>(R.id.tab_weekday)
        val tvDate = v.findViewById<TextView>(R.id.tab_date)
        // The shortWeekdays array is indexed by Calendar.DAY_OF_WEEK values 1 to 7, so weekday can
        // be used directly. For example, SUNDAY = 1 reads shortWeekdays[1].
        val shortWeekDays = DateFormatSymbols().shortWeekdays

        val c = Calendar.getInstance()
        // The date is read in the device's default time zone. A stat dated the 5th shows "5" under
        // its weekday name.
        c.time = dayStats.generatedDate
        val weekday = c.get(Calendar.DAY_OF_WEEK)

        tvWeekday.text = shortWeekDays[weekday]
        tvDate.text = c.get(Calendar.DAY_OF_MONTH).toString()

        // Sunday tabs get accent colours for both the weekday and the date.
        if (weekday == Calendar.SUNDAY) {
            tvWeekday.setTextColor(App.c(R.color.color_tab_subtitle_accent))
            tvDate.setTextColor(App.c(R.color.red))
        }

        return v
    }

    class StatsPagesAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        var stats: List<AppDailyStat> = ArrayList()

        /**
         * The FragmentManager calls this only for a position it has no fragment for. Such a page
         * gets its day here, before it is shown.
         */
        override fun getItem(position: Int): Fragment {
            return DailyAppStatsFragment().apply {
                dayStats = stats[position]
            }
        }

        // A page that the FragmentManager restored after the screen was rebuilt has no day yet.
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // super returns either a fragment restored by the FragmentManager or a new one from
            // getItem. Only a fragment without a day is filled in here, and its own list adapter
            // is refreshed with that day.
            return (super.instantiateItem(container, position) as DailyAppStatsFragment).apply {
                if (dayStats == null) {
                    dayStats = stats[position]
                    adapter.setStats(dayStats)
                    adapter.notifyDataSetChanged()
                }
            }
        }

        /**
         * This is 0 until the stats arrive, so no pages are created before then.
         */
        override fun getCount(): Int {
            return stats.size
        }
    }
}
