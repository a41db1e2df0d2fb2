/*
 * RecyclerView adapter that lists blocked users, with an optional loading row after the last user.
 * User rows bind through UserViewHolder and pass row and menu clicks to the listener. Binding any
 * user row near the end asks the listener for more data, which drives paging. The caller owns
 * items and showLoadingSpinner, and neither setter notifies the RecyclerView of a change.
 */
package im.grouvi.app.modules.settings.blockedUsers

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import im.grouvi.app.adapters.holders.LoadingProgressbarViewHolder
import im.grouvi.app.adapters.holders.UserViewHolder

class BlockedUsersAdapter(private val listener: Listener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val VIEW_TYPE_USER = 0
        private const val VIEW_TYPE_LOADING = 1
    }

    interface Listener {
        fun onItemClick(position: Int)
        fun onMenuClick(position: Int)
        fun onBottomReached()
    }

    var items: MutableList<BlockedUsersModule.BlockedUserItem> = mutableListOf()
    var showLoadingSpinner = true

    /**
     * With 10 items and the spinner on, the count is 11, and index 10 is the loading row.
     */
    override fun getItemCount(): Int = items.size + if (showLoadingSpinner) 1 else 0

    /**
     * Only position items.size maps to the loading row, and that position exists only while
     * showLoadingSpinner is true.
     */
    override fun getItemViewType(position: Int): Int {
        return when (position) {
            items.size -> VIEW_TYPE_LOADING
            else -> VIEW_TYPE_USER
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            VIEW_TYPE_USER -> {
                val view = inflater.inflate(UserViewHolder.layoutResourceId, parent, false)
                UserViewHolder(view)
            }
            else -> {
                val view = inflater.inflate(LoadingProgressbarViewHolder.getLayoutResourceId(), parent, false)
                LoadingProgressbarViewHolder(view)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is LoadingProgressbarViewHolder -> {
                holder.bind(true)
            }
            is UserViewHolder -> {
                holder.bindForEditManagement(items[position].fullName, items[position].verified, avatarInfo = items[position].avatarInfo, onClick = {
                    listener.onItemClick(it)
                }, onActionClick = {
                    listener.onMenuClick(it)
                })
                // itemCount includes the spinner row. With 20 items and the spinner on, itemCount
                // is 21, so binding positions 16 to 19 triggers the callback, and it fires again
                // each time one of those rows is rebound.
                if (position >= itemCount - 5) {
                    listener.onBottomReached()
                }
            }
        }
    }
}
