/*
 * Shows reported users as rows in a RecyclerView and adds one loading spinner row while
 * showLoadingSpinner is true. User rows read directly from items by position. Click, menu and
 * near-end events go back to the Listener, which the owner uses to page in more items.
 */
package im.grouvi.app.modules.settings.reportedUsers

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import im.grouvi.app.adapters.holders.LoadingProgressbarViewHolder
import im.grouvi.app.adapters.holders.UserViewHolder

class ReportedUsersAdapter(private val listener: Listener): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var items = mutableListOf<ReportedUsersModule.ReportedUserItem>()
    var showLoadingSpinner = true

    override fun getItemCount(): Int {
        // With 20 items and the spinner on, this gives 21 rows. With the spinner off, position
        // items.size never exists.
        return items.size + (if (showLoadingSpinner) 1 else 0)
    }

    // The row right after the last item is the loading spinner
    override fun getItemViewType(position: Int): Int {
        return if (position == items.size) VIEW_TYPE_LOADING else VIEW_TYPE_USER
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        val layoutInflater = LayoutInflater.from(parent.context)

        return when (viewType) {
            VIEW_TYPE_LOADING -> LoadingProgressbarViewHolder(layoutInflater.inflate(LoadingProgressbarViewHolder.getLayoutResourceId(),parent,false))
            else -> UserViewHolder(layoutInflater.inflate(UserViewHolder.layoutResourceId,parent,false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is LoadingProgressbarViewHolder -> {
                holder.bind(true)
            }
            is UserViewHolder -> {
                holder.bindForEditManagement(items[position].fullName,items[position].verified, avatarInfo = items[position].avatarInfo, onClick = { listener.onItemClick(it) }) { listener.onMenuClick(it) }
                // With 20 items plus the spinner, itemCount is 21, so binding user rows 16 to 19
                // calls onBottomReached. It fires on every such bind, so the listener can get
                // repeated calls.
                if (position >= (itemCount - 5)) {
                    listener.onBottomReached()
                }
            }
        }
    }

    interface Listener {
        fun onItemClick(position: Int)
        fun onMenuClick(position: Int)
        fun onBottomReached()
    }

    companion object {
        private const val VIEW_TYPE_USER = 0
        private const val VIEW_TYPE_LOADING = 1
    }
}
