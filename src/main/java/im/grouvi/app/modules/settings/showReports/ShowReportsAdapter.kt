/*
 * Renders report items as user rows, with a `UserViewHolder` for every position. Taps are
 * forwarded through `Listener`.
 */
package im.grouvi.app.modules.settings.showReports

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

import im.grouvi.app.R
import im.grouvi.app.adapters.holders.UserViewHolder

class ShowReportsAdapter(private val listener: Listener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    interface Listener {
        fun onItemClick(position: Int)
    }

    /**
     * Replaced wholesale by the owner, who must then call `notifyDataSetChanged`. There is no
     * diffing.
     */
    var items: List<ShowReportsModule.ReportItem> = listOf()

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return UserViewHolder(inflater.inflate(R.layout.view_holder_user_item, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // `onCreateViewHolder` only creates `UserViewHolder`, so this check holds for every row it
        // binds.
        if (holder is UserViewHolder) {
            val report = items[position]
            // Whatever int the holder passes to the click callback is forwarded unchanged.
            holder.bindReporter(report.reporter.fullName, report.reporter.verified, report.reporter.avatarInfo, report.updatedAt, report.reason, { listener.onItemClick(it) })
        }
    }

}
