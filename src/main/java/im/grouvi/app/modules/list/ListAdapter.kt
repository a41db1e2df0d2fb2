/*
 * RecyclerView adapter that shows ListItem rows and an optional loading spinner after the last
 * row. When a bind reaches the final position, it asks its listener for more data. The caller
 * replaces items, toggles progressSpinner and then notifies the adapter itself. Row taps reach the
 * same listener through ListItemViewHolder.
 */
package im.grouvi.app.modules.list

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import im.grouvi.app.R
import im.grouvi.app.adapters.holders.LoadingProgressbarViewHolder

class ListAdapter(
        private val listAdapterListener: ListAdapterListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val viewTypeItem = 1
    private val viewTypeProgress = 2

    var items: List<ListItem> = listOf()
    var progressSpinner = false

    /**
     * Any position past the end of items is the spinner slot. For example, with 3 items and the
     * spinner on, position 3 gets viewTypeProgress.
     */
    override fun getItemViewType(position: Int): Int {
        return if (items.size > position) viewTypeItem else viewTypeProgress
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        return if (viewType == viewTypeProgress) {
            val view = inflater.inflate(LoadingProgressbarViewHolder.getLayoutResourceId(), parent, false)
            LoadingProgressbarViewHolder(view)
        } else {
            val view = inflater.inflate(R.layout.view_holder_list_item, parent, false)
            ListItemViewHolder(view, listAdapterListener)
        }
    }

    override fun getItemCount(): Int {
        return items.size + if (progressSpinner) 1 else 0
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ListItemViewHolder) {
            holder.bind(items[position])
        }

        // Fires for the last position, whether it is a row or the spinner, and fires again each
        // time that position is rebound. For example, with 3 items and the spinner on, position 3
        // triggers it.
        if (position >= itemCount - 1) {
            listAdapterListener.onBottomReached()
        }
    }

    interface ListAdapterListener {
        fun onBottomReached()

        fun onItemClick(position: Int)
    }
}
