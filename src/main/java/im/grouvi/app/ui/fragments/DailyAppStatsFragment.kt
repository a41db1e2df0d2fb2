/*
 * Shows one day's app statistics as a vertical list of four sections (launches, new users, group
 * actions, 10-day active), each a header row followed by four count rows. The fragment inflates
 * its layout, attaches a linear RecyclerView to the nested adapter, and hands the adapter whatever
 * dayStats holds at that moment. setStats flattens the entity into Stat rows whose viewType picks
 * either the header layout, bound by HeaderViewHolder, or the count layout, bound by
 * StatsViewHolder. The list is built only in initUI, so assigning dayStats afterwards does not
 * change what is shown.
 */
package im.grouvi.app.ui.fragments

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import im.grouvi.app.R
import im.grouvi.app.entity.AppDailyStat

class DailyAppStatsFragment : AppFragment() {
    /**
     * Read only once, in initUI; if it is null, every count shows 0 and the date is empty.
     */
    var dayStats: AppDailyStat? = null

    private var recyclerView: RecyclerView? = null
    /**
     * Created once per fragment instance, so the same adapter is reattached each time the view is
     * created.
     */
    val adapter = DailyStatsAdapter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.daily_app_stats_fragment, container, false)!!

        initUI(view)

        return view
    }

    private fun initUI(view: View) {
        recyclerView = view.findViewById(R.id.app_daily_stats_recycler) as RecyclerView?
        recyclerView?.layoutManager = (LinearLayoutManager(activity))
        recyclerView?.adapter = adapter

        // setStats clears the list first, so calling it again when the view is recreated still
        // yields 20 rows (4 headers plus 16 counts), not a duplicated list.
        adapter.setStats(dayStats)
    }

    class DailyStatsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * View type ids stored in each Stat; onCreateViewHolder checks only for HEADER, so any
         * other value gets the count layout.
         */
        private val HEADER = 1
        private val STAT = 2
        private val stats = mutableListOf<Stat>()
        private var dateStr = ""

        /**
         * The order of the add calls is the display order, and position 0 must stay a header
         * because onBindViewHolder shows the date only there.
         */
        fun setStats(dayStats: AppDailyStat?) {
            stats.clear()
            // If dayStats or its dateStr is null, the date is left empty; dayStats should be
            // assigned with a date before the view is created.
            dateStr = dayStats?.dateStr ?: ""
            // Header rows carry a count of 0 that is never displayed.
            stats.add(Stat(R.string.settings_admin_stats_launches, 0, HEADER))
            stats.add(Stat(R.string.settings_admin_stats_launches_total, safeInt(dayStats?.onlineUsersCount), STAT))
            stats.add(Stat(R.string.settings_admin_stats_launches_ios, safeInt(dayStats?.onlineIosDevicesCount), STAT))
            stats.add(Stat(R.string.settings_admin_stats_launches_android, safeInt(dayStats?.onlineAndroidDevicesCount), STAT))
            stats.add(Stat(R.string.settings_admin_stats_launches_web, safeInt(dayStats?.onlineWebDevicesCount), STAT))

            stats.add(Stat(R.string.settings_admin_stats_new_users, 0, HEADER))
            stats.add(Stat(R.string.settings_admin_stats_new_users_total, safeInt(dayStats?.usersCount), STAT))
            stats.add(Stat(R.string.settings_admin_stats_new_users_ios, safeInt(dayStats?.iosDevicesCount), STAT))
            stats.add(Stat(R.string.settings_admin_stats_new_users_android, safeInt(dayStats?.androidDevicesCount), STAT))
            stats.add(Stat(R.string.settings_admin_stats_new_users_web, safeInt(dayStats?.webDevicesCount), STAT))

            stats.add(Stat(R.string.settings_admin_stats_group_actions, 0, HEADER))
            stats.add(Stat(R.string.settings_admin_stats_group_actions_messages, safeInt(dayStats?.messagesCount), STAT))
            stats.add(Stat(R.string.settings_admin_stats_group_actions_likes, safeInt(dayStats?.likesCount), STAT))
            stats.add(Stat(R.string.settings_admin_stats_group_actions_saves, safeInt(dayStats?.bookmarksCount), STAT))
            stats.add(Stat(R.string.settings_admin_stats_group_actions_spams, safeInt(dayStats?.spamsCount), STAT))

            stats.add(Stat(R.string.settings_admin_stats_10_day_active, 0, HEADER))
            stats.add(Stat(R.string.settings_admin_stats_10_day_active_total, safeInt(dayStats?.activeUsersCount), STAT))
            stats.add(Stat(R.string.settings_admin_stats_10_day_active_ios, safeInt(dayStats?.activeIosDevicesCount), STAT))
            stats.add(Stat(R.string.settings_admin_stats_10_day_active_android, safeInt(dayStats?.activeAndroidDevicesCount), STAT))
            stats.add(Stat(R.string.settings_admin_stats_10_day_active_web, safeInt(dayStats?.activeWebDevicesCount), STAT))
        }

        /**
         * Maps a missing count to 0; for example, a null usersCount is shown as "0".
         */
        private fun safeInt(number: Int?): Int {
            return number ?: 0
        }

        /**
         * Returning the stored type makes RecyclerView ask onCreateViewHolder for the matching
         * holder, so a header row always arrives at onBindViewHolder as a HeaderViewHolder.
         */
        override fun getItemViewType(position: Int): Int {
            return stats[position].viewType
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType == HEADER) {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.app_daily_stats_header, parent, false)
                HeaderViewHolder(view)
            } else {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.app_daily_stats_item, parent, false)
                StatsViewHolder(view)
            }
        }

        override fun getItemCount(): Int {
            return stats.size
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is HeaderViewHolder) {
                // Only the first header shows the date
                if (position == 0) {
                    holder.bind(stats[position].titleRes, dateStr)
                } else {
                    holder.bind(stats[position].titleRes, null)
                }
            } else if (holder is StatsViewHolder) {
                holder.bind(stats[position].titleRes, stats[position].count)
            }
        }
    }

    /**
     * One list row: titleRes is a string resource id, count is the value shown, and viewType is
     * HEADER or STAT.
     */
    data class Stat(val titleRes: Int, val count: Int, val viewType: Int)

    class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val title: TextView = view.findViewById(R.id.app_daily_stats_header_title) as TextView
        private val subtitle: TextView = view.findViewById(R.id.app_daily_stats_header_subtitle) as TextView

        fun bind(titleRes: Int, subtitle: String?) {
            title.setText(titleRes)
            // Both branches set visibility because holders are recycled; a holder that showed the
            // date at position 0 must hide its subtitle when it is reused for a later header.
            if (subtitle != null) {
                this.subtitle.setText(subtitle)
                this.subtitle.visibility = View.VISIBLE
            } else {
                this.subtitle.visibility = View.GONE
            }
        }
    }

    class StatsViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val counter = view.findViewById(R.id.app_daily_stats_item_count) as TextView
        private val title = view.findViewById(R.id.app_daily_stats_item_title) as TextView

        fun bind(titleRes: Int, count: Int) {
            title.setText(titleRes)
            // Converting to a String is needed because setText with an Int would treat the number
            // as a string resource id.
            counter.setText(count.toString())
        }
    }
}
