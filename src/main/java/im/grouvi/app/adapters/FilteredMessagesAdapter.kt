/*
 * Lists filtered chat messages. Every row is a FilteredMessageView in a ChatViewHolder, filled
 * from the view model's items list together with its userInfoHidden flag. Binding any row near the
 * start of the list also asks the view model to load more.
 */
package im.grouvi.app.adapters

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup

import im.grouvi.app.adapters.holders.ChatViewHolder
import im.grouvi.app.entity.ChatItem
import im.grouvi.app.ui.extensions.FilteredMessageView
import im.grouvi.app.viewmodels.FilteredMessagesViewModel

class FilteredMessagesAdapter(
        private val viewModel: FilteredMessagesViewModel,
        private val viewListener: ChatItem.ViewListener
) : MessagesAdapter(viewModel, viewListener) {
    companion object {
        private const val autoloadThreshold = 20
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val context = viewGroup.context
        val view = FilteredMessageView(context)
        return ChatViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val itemView = viewHolder.itemView

        if (itemView is FilteredMessageView) {
            itemView.bind(
                    viewModel.items[position],
                    viewModel,
                    viewListener,
                    viewModel.userInfoHidden
            )
        }

        // Each bind at positions 0 through 19 calls loadMore, so scrolling toward the top keeps
        // requesting data. For example, binding position 5 triggers it and position 20 does not.
        if (position < autoloadThreshold) {
            viewModel.loadMore()
        }
    }
}
