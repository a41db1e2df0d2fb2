/*
 * Feeds reported groups into a RecyclerView and adds a trailing progress row while more pages may
 * follow. Row and menu taps reach the Listener by position, and binding any of the last rows asks
 * the Listener for more data.
 */
package im.grouvi.app.modules.settings.reportedGroups

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

import im.grouvi.app.adapters.holders.LoadingProgressbarViewHolder

class ReportedGroupsAdapter(
        private val listener: Listener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface Listener {

        fun onItemClick(position: Int)

        fun onMenuClick(position: Int)

        fun onBottomReached()
    }

    companion object {

        private const val VIEW_TYPE_GROUP = 0
        private const val VIEW_TYPE_LOADING = 1
    }

    /**
     * Replacing the list does not notify the adapter; the caller must call a notify method
     * afterwards.
     */
    var items: List<ReportedGroupsModule.ReportedGroupItem> = arrayListOf()

    var showLoadingSpinner = true

    /**
     * For example, 20 items with the spinner on give 21 rows, and the spinner sits at index 20.
     */
    override fun getItemCount() = items.size + if (showLoadingSpinner) 1 else 0

    override fun getItemViewType(position: Int) =
            when(position) {
                items.size -> VIEW_TYPE_LOADING
                else -> VIEW_TYPE_GROUP
            }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        // Any type other than VIEW_TYPE_GROUP, which in practice is the spinner row, gets the
        // progress holder.
        if (viewType != VIEW_TYPE_GROUP) {
            return LoadingProgressbarViewHolder(inflater.inflate(
                    LoadingProgressbarViewHolder.layoutResourceId, parent, false))
        }

        return ReportedGroupViewHolder(inflater.inflate(
                ReportedGroupViewHolder.layoutResourceId, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is LoadingProgressbarViewHolder) {
            holder.bind(true)
            return
        }

        if (holder !is ReportedGroupViewHolder) {
            return
        }

        holder.bindForManagement(
                groupItem = items[position],
                onClick = { listener.onItemClick(it) },
                onMenuClick = { listener.onMenuClick(it) }
        )

        // Ask for the next page when close to the end of the list
        if (position >= itemCount - 5) {
            listener.onBottomReached()
        }
    }
}
