/*
 * Shows the messages of a saved-messages channel with sender info hidden. It removes a message
 * from the list when a sync reports that message deleted in this channel. It also fixes the set of
 * filters and adds a Delete action to each message's menu.
 */
package im.grouvi.app.viewmodels

import im.grouvi.app.core.MembershipsManager
import im.grouvi.app.core.subscribeAsync
import im.grouvi.app.entity.Action
import im.grouvi.app.entity.ActionMenuItem
import im.grouvi.app.entity.Channel
import im.grouvi.app.entity.ChatItem
import im.grouvi.app.entity.ContentMessage
import im.grouvi.app.entity.ExploreItem
import im.grouvi.app.entity.Message
import im.grouvi.app.entity.SyncData

class SavedMessagesViewModel : BaseSearchMessagesViewModel() {

    override val userInfoHidden = true

    fun init(channel: Channel) {
        // Waits on the calling thread for the channel's membership before the base init runs.
        val membership = MembershipsManager.getByChannelId(channel.id).toBlocking().single()

        super.init(channel, membership)

        SyncData.subject.subscribeAsync(subscriptions, onNext = { data ->
            deleteMessages(data.messages.filter { it.channelId == abstractChannel.id })
        })
    }

    private fun deleteMessages(updatedMessages: List<Message>) {

        updatedMessages.forEach {

            // The match relies on ChatItem equality: a new wrapper around the synced message is
            // looked up in items.
            val chatItem = ChatItem(it)
            val itemPosition = items.indexOf(chatItem)

            if (it.isDeleted && itemPosition != -1) {
                items.remove(chatItem)

                // The index is read before removal, so the event reports where the item was.
                deleteMessageLiveEvent.value = itemPosition
            }
        }
    }

    override fun populateFilterItems() {
        filterItems.add(ExploreItem.AllFilter(0))
        filterItems.add(ExploreItem.PostsFilter(0))
        filterItems.add(ExploreItem.ContactFilter(0))
        filterItems.add(ExploreItem.GroupFilter(0))
        filterItems.add(ExploreItem.LinkFilter(0))
        filterItems.add(ExploreItem.ImageFilter(0))
        filterItems.add(ExploreItem.VideoFilter(0))
    }

    override fun getMenuItems(message: ContentMessage): List<ActionMenuItem> {
        val items = super.getMenuItems(message).toMutableList()

        // Delete is appended after the base menu items.
        items.add(ActionMenuItem(Action.Delete, { this.deleteMessage(message) }))

        return items
    }
}
