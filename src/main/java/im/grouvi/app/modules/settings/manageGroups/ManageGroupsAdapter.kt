/*
 * Feeds a RecyclerView with group rows plus an optional trailing loading row. It binds each group
 * row to the listener and asks the listener for more data as the user nears the end of the list.
 */
package im.grouvi.app.modules.settings.manageGroups

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

import im.grouvi.app.adapters.holders.LoadingProgressbarViewHolder
import im.grouvi.app.modules.settings.manageGroups.ManageGroupsModule.GroupItem

import java.util.ArrayList

class ManageGroupsAdapter(private val listener: Listener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val VIEW_TYPE_USER = 0
        private const val VIEW_TYPE_LOADING = 1
    }


    var items: List<GroupItem> = ArrayList()
    var showLoadingSpinner: Boolean = true

    override fun getItemCount(): Int {
        // The spinner adds one row after the last item. For example, 20 items with the spinner
        // give 21 rows.
        return items.size + if(showLoadingSpinner) 1 else 0
    }

    override fun getItemViewType(position: Int): Int {
        // Position items.size exists only while the spinner is shown, so that position is always
        // the loading row.
        return if (position == items.size) VIEW_TYPE_LOADING else VIEW_TYPE_USER
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val holder = if (viewType == VIEW_TYPE_USER) {
            val view = inflater.inflate(GroupViewHolder.layoutResourceId, parent, false)
            GroupViewHolder(view)
        } else {
            val view = inflater.inflate(LoadingProgressbarViewHolder.layoutResourceId, parent, false)
            LoadingProgressbarViewHolder(view)
        }
        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is LoadingProgressbarViewHolder) {
            holder.bind(true)
        } else if (holder is GroupViewHolder) {

            holder.bindForManagement(items[position],
                    { listener.onItemClick(it) },
                    { listener.onButtonClick(it) })

            // Ask for the next page when binding one of the last few rows
            if (position >= itemCount - 5) {
                listener.onBottomReached()
            }
        }
    }

    interface Listener {
        fun onBottomReached()
        fun onItemClick(position: Int)
        fun onButtonClick(position: Int)
    }
}
