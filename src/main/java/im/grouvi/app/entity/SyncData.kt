/*
 * Bundles synced memberships, channels and messages, and brings read markers up to date before the
 * bundle is used. getWithItemsLocallySynced builds on getWithMembershipsLocallySynced. That step
 * first merges stored read serials into closed memberships. It then moves markers forward past the
 * user's own trailing messages in channels with no unread count, and sends the changes over the
 * socket when a pending message is involved. Finally, content messages flagged for merge are
 * patched from their stored copies. The companion subjects are shared static streams.
 */
package im.grouvi.app.entity

import im.grouvi.app.core.ChannelItemsManager
import im.grouvi.app.core.MembershipsManager
import im.grouvi.app.core.MessagesManager
import im.grouvi.app.core.mqtt.SocketManager
import rx.Observable
import rx.subjects.PublishSubject

class SyncData(
        memberships: List<Membership> = emptyList(),
        channels: List<Channel> = emptyList(),
        messages: List<Message> = emptyList(),
        var fullSync: Boolean = false
) {
    companion object {
        val subject = PublishSubject.create<SyncData>()!!
        val listSubject = PublishSubject.create<SyncData>()!!
        val pendingSubject = PublishSubject.create<SyncData>()!!
        val reloadSubject = PublishSubject.create<Long>()!!

        fun getWithItemsLocallySynced(membershipsParam: List<Membership>, channelsParam: List<Channel>, messagesParam: List<Message>): Observable<SyncData> {
            return getWithMembershipsLocallySynced(membershipsParam, channelsParam, messagesParam).map { data ->
                data.messages.filter { it is ContentMessage && it.isMergeRequired }.mapNotNull {
                    it.uuid
                }.takeIf { it.isNotEmpty() }?.also {
                    // The updates are applied inside this subscription, so whether they land
                    // before data is emitted depends on when getByUuids emits.
                    MessagesManager.getByUuids(it.toTypedArray()).subscribe {
                        it.forEach { message ->
                            (data.messages.firstOrNull { it == message } as? ContentMessage)?.applyUpdates(message as ContentMessage)
                        }
                    }
                }

                data
            }
        }

        private fun getWithMembershipsLocallySynced(membershipsParam: List<Membership>, channelsParam: List<Channel>, messagesParam: List<Message>): Observable<SyncData> {
            // The lists are copied so that remove and add below leave the caller's lists alone,
            // but the Membership objects are shared and get mutated in place.
            val memberships = membershipsParam.toMutableList()
            val channels = channelsParam.toMutableList()
            val messages = messagesParam.toMutableList()

            // Only memberships that are not open are reloaded. Each serial keeps the larger of the
            // stored and local values, with null counted as 0: local 5 and stored 8 gives 8.
            return MembershipsManager.getByIds(memberships.filter { !it.open }.map { it.id }).flatMap {
                it.forEach { membership ->
                    memberships.first { it.id == membership.id }.also {
                        it.lastReadCountedSerial = maxOf((membership.lastReadCountedSerial ?: 0), (it.lastReadCountedSerial ?: 0))
                        it.lastReadSerial = maxOf((membership.lastReadSerial ?: 0), (it.lastReadSerial ?: 0))
                    }
                }
                // Only channels holding the user's own messages are looked up, and the next step
                // keeps just those whose unreadCount is 0.
                getChannelItemsForMessages(messages.filter { it.isMine })
            }.map { it.filter { it.unreadCount == 0 } }.map {
                val pendingReadMemberships = mutableListOf<Membership>()

                it.forEach {
                    // Falls back to the item's own membership when none was passed in; remove is
                    // then a no-op and add appends it.
                    val membership = memberships.firstOrNull { membership ->
                        membership.channelId == it.membership.channelId
                    } ?: it.membership
                    val channelMessages = messages.filter { it.channelId == membership.channelId }.sorted()
                    getLastReadMessage(channelMessages)?.let {
                        // Markers only move forward: a stored 10 and a last-read 12 gives 12,
                        // while a last-read 9 changes nothing.
                        if (it.serial > (membership.lastReadSerial ?: 0)) {
                            membership.lastReadSerial = it.serial
                            membership.lastReadCountedSerial = it.countedSerial
                            // Removing and re-adding moves the membership to the end of the list.
                            memberships.remove(membership)
                            memberships.add(membership)

                            // Blocks for the current pending snapshot, and emits only for
                            // memberships that are not open.
                            if (MessagesManager.pending.toBlocking().first().contains(it) && !membership.open) {
                                pendingReadMemberships.add(membership)
                            }
                        }
                    }
                }
                if (pendingReadMemberships.isNotEmpty()) {
                    SocketManager.emitMembershipChanges(pendingReadMemberships.distinct())
                }
                SyncData(memberships, channels, messages)
            }
        }

        internal fun getChannelItemsForMessages(messages: List<Message>): Observable<List<ChannelItem>> {
            // An empty channel list short-circuits to an empty result without a query.
            return messages.map { it.channelId }.distinct().takeIf { it.isNotEmpty() }?.let {
                ChannelItemsManager.getByChannelIds(it)
            } ?: Observable.just(emptyList())
        }

        internal fun getLastReadMessage(channelMessages: List<Message>): Message? {
            // Index of the first message from someone else. For [mine, mine, other] the index is
            // 2, so element 1 is returned. If every message is mine the last one is returned, and
            // if the first message is not mine the result is null.
            val lastReadIndex = channelMessages.indexOfFirst { !it.isMine }
            return (if (lastReadIndex == -1) channelMessages.last() else if (lastReadIndex >= 1) channelMessages[lastReadIndex - 1] else null)
        }
    }


    val memberships = memberships.toList()
    val channels = channels.toList()
    val messages = messages.toList()

    var twoStepSync = false

}
