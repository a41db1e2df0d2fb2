/*
 * Extends MessagesAdapter for a chat list, adding date headers and loading in both directions.
 * Binding a row, or a scroll check through triggerAutoloadIfRequired, within 50 positions of
 * either end asks the view model to load at that end. Header ids are each message's date stamp, so
 * neighbouring messages with the same stamp share one header.
 */
package im.grouvi.app.adapters

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter
import im.grouvi.app.R
import im.grouvi.app.adapters.holders.DateHeaderViewHolder
import im.grouvi.app.entity.ChatItem
import im.grouvi.app.entity.EventMessage
import im.grouvi.app.viewmodels.AbstractChatViewModel

class ChatAdapter(

        private val viewModel: AbstractChatViewModel,
        viewListener: ChatItem.ViewListener

) : MessagesAdapter(viewModel, viewListener), StickyRecyclerHeadersAdapter<DateHeaderViewHolder> {
    companion object {
        private const val autoloadThreshold = 50
    }

    fun getItemSerial(position: Int): Long {
        return viewModel.items[position].message.serial
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        super.onBindViewHolder(viewHolder, position)
        // With 120 items, binding position 30 calls onTopReached and binding 71 or above calls
        // onBottomReached; with only 40 items, every bind calls both.
        if (position < autoloadThreshold) viewModel.onTopReached()
        if (position > itemCount - autoloadThreshold) viewModel.onBottomReached()
    }

    fun triggerAutoloadIfRequired( topPosition: Int, bottomPosition: Int ) {
        // NO_POSITION is -1 and would otherwise pass the "< 50" test.
        if (topPosition != RecyclerView.NO_POSITION && topPosition < autoloadThreshold) {
            viewModel.onTopReached()
        }
        if (bottomPosition != RecyclerView.NO_POSITION && bottomPosition > itemCount - autoloadThreshold) {
            viewModel.onBottomReached()
        }
    }

    override fun getHeaderId(position: Int): Long =
            if (viewModel.items[position].message is EventMessage) -1
            else viewModel.items[position].cache.getDateStamp().toLong()

    override fun onCreateHeaderViewHolder(viewGroup: ViewGroup): DateHeaderViewHolder {
        val viewHolder = DateHeaderViewHolder(
                LayoutInflater.from(viewGroup.context)
                        .inflate(R.layout.view_holder_date_header, viewGroup, false))

        return viewHolder
    }

    override fun onBindHeaderViewHolder(viewHolder: DateHeaderViewHolder, position: Int) {
        viewHolder.bindView(viewModel.items[position].message.createdAt)
    }
}
