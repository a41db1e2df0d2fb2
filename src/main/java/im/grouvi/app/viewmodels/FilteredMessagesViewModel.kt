/*
 * Turns content messages into chat items flagged with an arrow; loadMore does nothing unless a
 * subclass overrides it.
 */
package im.grouvi.app.viewmodels

import im.grouvi.app.entity.ChatItem
import im.grouvi.app.entity.ContentMessage
import im.grouvi.app.entity.Message

abstract class FilteredMessagesViewModel: AbstractMessagesViewModel() {

    override fun chatItemForMessage(message: Message): ChatItem {
        (message as ContentMessage).messageWithArrow = true

        return ChatItem(message)
    }

    open fun loadMore() {

    }
}
