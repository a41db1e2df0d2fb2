/*
 * Shows a view model's chat items in a RecyclerView, asking each item for its view type and id and
 * letting it bind itself into a ChatMessageView or EventMessageView. Binding also passes two
 * layout flags worked out here. One is a one-shot highlight, set by highlightPosition and used up
 * on the next bind of that message. The other is a small-margin flag that groups a message with
 * the one before it. The items list is read on every call, so it must match what the adapter was
 * last notified about.
 */
package im.grouvi.app.adapters

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup

import im.grouvi.app.adapters.holders.ChatViewHolder
import im.grouvi.app.entity.ChatItem
import im.grouvi.app.entity.ContentMessage
import im.grouvi.app.entity.EventMessage
import im.grouvi.app.helpers.DateHelper
import im.grouvi.app.ui.extensions.ChatMessageView
import im.grouvi.app.ui.extensions.EventMessageView
import im.grouvi.app.viewmodels.AbstractMessagesViewModel

open class MessagesAdapter(private val viewModel: AbstractMessagesViewModel, private val viewListener: ChatItem.ViewListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var highlightSerial: Long? = null

    override fun getItemViewType(position: Int): Int {
        return viewModel.items[position].cache.getViewType()
    }

    override fun getItemCount(): Int {
        return viewModel.items.size
    }

    override fun getItemId(position: Int): Long {
        return viewModel.items[position].cache.getItemId()
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            // Any view type other than viewTypeMessage, including viewTypeEvent, gets an
            // EventMessageView.
            viewTypeMessage -> ChatViewHolder(ChatMessageView(viewGroup.context))
            else -> ChatViewHolder(EventMessageView(viewGroup.context))
        }
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        viewHolder.itemView.let {
            if (it is ChatMessageView || it is EventMessageView) {
                viewModel.items[position].bindView(it, isHighlight(viewModel.items[position].message.serial), isSmallMargin(position), viewModel.userInfoHidden, viewModel, viewListener)
            }
        }
    }

    /**
     * Only a ChatMessageView is unbound here; event views are recycled as they are.
     */
    override fun onViewRecycled(viewHolder: RecyclerView.ViewHolder) {
        super.onViewRecycled(viewHolder)
        val view = viewHolder.itemView
        (view as? ChatMessageView)?.unbind()
    }

    /**
     * @return `true` one time for specified message serial
     */
    private fun isHighlight(messageSerial: Long): Boolean {
        // The field is copied to a local so the null check and the comparison use one value;
        // clearing it makes any later bind of the same serial get false.
        val h = this.highlightSerial
        if (h != null && h == messageSerial) {
            highlightSerial = null
            return true
        }
        return false
    }

    /**
     * Stores the serial to highlight, then asks for a rebind of that position so onBindViewHolder
     * uses it up.
     */
    fun highlightPosition(position: Int) {
        highlightSerial = viewModel.items[position].message.serial
        notifyItemChanged(position)
    }

    /**
     * Example: two content messages by the same user created within five minutes of each other
     * give true for the later one, and two adjacent event messages also give true; position 0
     * never does.
     */
    private fun isSmallMargin(position: Int): Boolean {
        if (position > 0) {
            val message = this.viewModel.items[position].message
            val previousMessage = this.viewModel.items[position - 1].message
            (message as? ContentMessage)?.let { contentMessage ->
                val previousAuthor = (previousMessage as? ContentMessage)?.getUserUniqueId()
                if (contentMessage.getUserUniqueId() == previousAuthor && DateHelper.withinFiveMinutes(contentMessage.createdAt, previousMessage.createdAt)) {
                    return true
                }
            }
            if (message is EventMessage && previousMessage is EventMessage) {
                return true
            }
        }
        return false
    }

    companion object {
        const val viewTypeMessage = 1
        const val viewTypeEvent = 2
    }
}
