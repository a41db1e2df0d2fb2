/*
 * Lists posts with an optional loading row at the end. The item count grows by one while
 * showLoadingSpinner is true. Binding a post row near the end calls onBottomReached so the
 * listener can fetch more.
 */
package im.grouvi.app.modules.settings.managePosts

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import im.grouvi.app.adapters.holders.LoadingProgressbarViewHolder

class ManagePostsAdapter(private val listener: Listener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    companion object {
        private const val VIEW_TYPE_POST = 0
        private const val VIEW_TYPE_LOADING = 1
    }

    /**
     * Assigning items or showLoadingSpinner does not notify the RecyclerView; the caller has to do
     * that.
     */
    var items: List<ManagePostsModule.PostItem> = ArrayList()
    var showLoadingSpinner: Boolean = true

    override fun getItemCount(): Int {
        return items.size + if (showLoadingSpinner) 1 else 0
    }

    override fun getItemViewType(position: Int): Int {
        // Index items.size is the spinner slot, which only exists while showLoadingSpinner is
        // true.
        return if (position == items.size) {
            VIEW_TYPE_LOADING
        } else {
            VIEW_TYPE_POST
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            VIEW_TYPE_POST -> ManagePostViewHolder(inflater.inflate(ManagePostViewHolder.layoutResourceId, parent, false))
            else -> LoadingProgressbarViewHolder(inflater.inflate(LoadingProgressbarViewHolder.layoutResourceId, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is ManagePostViewHolder -> {
                holder.bind(items[position], { listener.onItemClick(it) })
                // With 20 posts and the spinner showing, itemCount is 21, so binding positions 16
                // to 19 triggers it. This can fire several times per page, so the receiver must
                // ignore calls while a load is running.
                if (position >= itemCount - 5)
                    listener.onBottomReached()
            }
            is LoadingProgressbarViewHolder -> {
                holder.bind(true)
            }
        }
    }

    interface Listener {
        fun onItemClick(position: Int): Unit
        fun onBottomReached(): Unit
    }

}
