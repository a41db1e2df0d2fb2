package im.grouvi.app.viewmodels

import android.arch.lifecycle.MutableLiveData
import android.util.LongSparseArray

import im.grouvi.app.AppSession
import im.grouvi.app.R
import im.grouvi.app.backend.ApiClient
import im.grouvi.app.backend.ViewModelApiSubscriber
import im.grouvi.app.core.ChannelItemsManager
import im.grouvi.app.core.ChannelsManager
import im.grouvi.app.core.MembershipsManager
import im.grouvi.app.core.MessagesManager
import im.grouvi.app.core.subscribeAsync
import im.grouvi.app.entity.Channel
import im.grouvi.app.entity.ChannelItem
import im.grouvi.app.entity.Membership
import im.grouvi.app.entity.Message
import im.grouvi.app.entity.SyncData
import im.grouvi.app.helpers.AppHelper
import im.grouvi.app.jobs.Syncer
import im.grouvi.app.managers.NetworkManager
import im.grouvi.app.ui.SingleLiveEvent

import java.util.ArrayList
import java.util.Collections

import rx.functions.Action1

abstract class AbstractChannelItemsViewModel : BaseViewModel() {
    enum class Mode {
        Regular, Hidden
    }

    lateinit var mode: Mode
    var query: String? = null

    val syncingLiveData = MutableLiveData<Boolean>()

    private var memberships = LongSparseArray<Membership>()
    private var channels = LongSparseArray<Channel>()
    private var lastMessages = LongSparseArray<Message>()

    // all joined channels
    var allItems = arrayListOf<ChannelItem>()
    // channels of the current mode (applied filter)
    var items = arrayListOf<ChannelItem>()
    // hidden channels (applied filter), regular mode only
    var hiddenItems = listOf<ChannelItem>()

    val hasHiddenItems get() = hiddenItems.isNotEmpty()

    val hiddenItemsUnreadCount get() = getUnreadCount(hiddenItems)

    val isSearchAvailable get() = mode == Mode.Regular

    val itemsLiveEvent = SingleLiveEvent<Unit>()
    val definedItemsLiveEvent = SingleLiveEvent<Unit>()
    val badgeLiveEvent = SingleLiveEvent<Int>()
    var errorLiveEvent = SingleLiveEvent<Int>()

    val openItemLiveEvent = SingleLiveEvent<ChannelItem>()
    val showItemMenuLiveEvent = SingleLiveEvent<ChannelItem>()
    val openHiddenItemsLiveEvent = SingleLiveEvent<Unit>()

    var definedItemsLoaded = false

    private val pinnedItemsCount get() = items.count { it.membership.pinned }

    open fun init(mode: Mode?) {
        // A null mode falls back to Regular.
        this.mode = mode ?: Mode.Regular

        // When logged out, the caches stay empty until sync data arrives.
        if (AppSession.isLoggedIn()) {
            loadItems()
        }

        //
        // Subscriptions
        //

        SyncData.subject
                .map { filterSyncData(it) }
                .subscribeAsync(subscriptions, { if (it != null) onSyncDataUpdated(it) })

        SyncData.listSubject
                .map { filterSyncData(it) }
                .subscribeAsync(subscriptions, { if (it != null) onSyncDataUpdated(it) })

        SyncData.pendingSubject
                .subscribeAsync(subscriptions, { onSyncDataUpdated(it) })

        SyncData.reloadSubject
                .subscribeAsync(subscriptions, { channelId -> reloadItem(channelId) })

        subscribe(Syncer.syncerSubject, Action1<Boolean> {
            syncingLiveData.value = it
        })
    }

    private fun filterSyncData(syncData: SyncData): SyncData? {
        // Memberships of the posts group are never shown in this list.
        val memberships = syncData.memberships.filter { it.channelId != AppHelper.postsGroupId }
        val channels = syncData.channels.filter { isValidChannel(it) }
        val messages = syncData.messages
        val fullSync = syncData.fullSync

        val data = SyncData(memberships, channels, messages, fullSync)

        // Returns null when filtering leaves nothing, so subscribers skip the update. A full sync
        // is kept even when empty, because its clear step must still run.
        return if (data.memberships.isNotEmpty() || data.channels.isNotEmpty() || data.messages.isNotEmpty() || data.fullSync)
            data
        else
            null
    }

    private fun onSyncDataUpdated(syncData: SyncData) {
        // Two-step sync data is ignored entirely, so no caches, items or badge change for it.
        if (syncData.twoStepSync) {
            return
        }

        // A full sync replaces everything, so entries missing from the payload must be dropped
        // before it is applied.
        if (syncData.fullSync) {
            memberships.clear()
            channels.clear()
            lastMessages.clear()
        }

        for (membership in syncData.memberships) {
            if (membership.role.isJoined) {
                memberships.put(membership.channelId, membership)
            } else {
                // A membership that is no longer joined also drops its channel and last message,
                // so syncItems cannot rebuild an item for it.
                memberships.remove(membership.channelId)
                channels.remove(membership.channelId)
                lastMessages.remove(membership.channelId)
            }
        }

        for (channel in syncData.channels) {
            channels.put(channel.id, channel)
        }

        for (message in syncData.messages) {
            // Messages not allowed as a last message never replace the stored one, even when they
            // are newer.
            if (!message.allowedForLastMessage) {
                continue
            }
            val lastMessage = lastMessages.get(message.channelId)
            // Uses >= so a message that compares equal to the stored one still replaces it.
            if (lastMessage == null || message >= lastMessage) {
                lastMessages.put(message.channelId, message)
            }
        }

        syncItems()
        updateBadge()
    }

    private fun loadItems() {
        memberships.clear()
        channels.clear()
        lastMessages.clear()

        // syncItems runs right after these subscribe calls, so it only sees what they have
        // delivered by then.
        MembershipsManager.get().subscribe { memberships -> for (membership in memberships) this.memberships.put(membership.channelId, membership) }

        ChannelsManager.get().subscribe { channels -> for (channel in channels) this.channels.put(channel.id, channel) }

        MessagesManager.getAllLastByChannels().subscribe { lastMessages -> for (message in lastMessages) this.lastMessages.put(message.channelId, message) }

        syncItems()
        updateBadge()
    }

    private fun reloadItem(channelId: Long) {
        ChannelItemsManager.getByChannelId(channelId)
                .subscribeAsync(subscriptions, {
                    if (it != null) {
                        lastMessages.put(it.channel.id, it.lastMessage)

                        syncItems()
                        updateBadge()
                    }
                })
    }

    /**
     * The position indexes the filtered and sorted items list, not allItems.
     */
    fun onItemClick(position: Int) {
        openItemLiveEvent.value = items[position]
    }

    fun onItemLongClick(position: Int) {
        showItemMenuLiveEvent.value = items[position]
    }

    fun onHiddenMembershipsClick() {
        openHiddenItemsLiveEvent.call()
    }

    fun onToggleMute(membership: Membership) {
        subscribe(ApiClient.service.updateMembership(membership.id, !membership.muted),
                object : ViewModelApiSubscriber<Void>() {
                    override fun onFailure() {
                        // Reads the state from before the toggle, so muted == true means the
                        // request was an unmute.
                        errorLiveEvent.value = if (membership.muted) R.string.failed_to_unmute else R.string.failed_to_mute
                    }
                })
    }

    fun onTogglePin(membership: Membership) {
        // Pinning is refused once five items of the current mode are pinned. Unpinning is always
        // allowed.
        if (!membership.pinned && pinnedItemsCount >= 5) {
            errorLiveEvent.value = R.string.main_groups_menu_pin_alert_message
            return
        }

        subscribe(ApiClient.service.updateMembership(membership.id, pinned = !membership.pinned),
                object : ViewModelApiSubscriber<Void>() {
                    override fun onFailure() {
                        errorLiveEvent.value = if (membership.pinned) R.string.failed_to_unpin else R.string.failed_to_pin
                    }
                })
    }

    fun onToggleHide(membership: Membership) {
        subscribe(ApiClient.service.updateMembership(membership.id, hidden = !membership.hidden),
                object : ViewModelApiSubscriber<Void>() {
                    override fun onFailure() {
                        errorLiveEvent.value = if (membership.hidden) R.string.failed_to_unhide else R.string.failed_to_hide
                    }
                })
    }

    fun onLeave(membership: Membership) {
        if (!NetworkManager.isNetworkAvailable()) {
            errorLiveEvent.value = R.string.no_internet_connection
            return
        }

        // The item is removed locally before the server answers. On failure only an error event is
        // raised.
        instantRemove(membership.channelId)

        ApiClient.service.leaveGroup(membership.id)
                .subscribeAsync(subscriptions, onError = {
                    errorLiveEvent.value = R.string.failed_to_delete_conversation
                })
    }

    fun onDelete(membership: Membership) {
        if (!NetworkManager.isNetworkAvailable()) {
            errorLiveEvent.value = R.string.no_internet_connection
            return
        }

        instantRemove(membership.channelId)

        // Leaving runs only after the delete succeeds. A failure in either step raises the same
        // error.
        ApiClient.service
                .deleteGroup(membership.channelId)
                .flatMap { ApiClient.service.leaveGroup(membership.id) }
                .subscribeAsync(subscriptions, onError = {
                    errorLiveEvent.value = R.string.failed_to_delete_conversation
                })
    }

    private fun instantRemove(channelId: Long) {
        memberships.remove(channelId)
        channels.remove(channelId)
        lastMessages.remove(channelId)

        syncItems()
    }

    protected open fun syncItems() {
        allItems = arrayListOf()

        // Keys are channel ids, because every put uses the channel id as the key.
        for (i in 0 until memberships.size()) {
            val membershipId = memberships.keyAt(i)
            val membership = memberships.get(membershipId)

            if (!membership.role.isJoined) {
                continue
            }

            // A membership whose channel is not cached yet produces no item.
            val channel = channels.get(membershipId) ?: continue

            val lastMessage = lastMessages.get(membershipId)

            allItems.add(ChannelItem(
                    membership = membership,
                    channel = channel,
                    lastMessage = lastMessage
            ))
        }

        // Items are copied into a new list, so sorting them leaves allItems in its original order.
        items = ArrayList(allItems.filter {
            isValidChannel(it.channel) && when (mode) {
                Mode.Regular -> !it.membership.hidden
                Mode.Hidden -> it.membership.hidden
            }
        })
        // Hidden items are only collected in Regular mode. In Hidden mode they already make up
        // items.
        hiddenItems = if (mode == Mode.Regular)
            allItems.filter { isValidChannel(it.channel) && it.membership.hidden }
        else
            emptyList()

        Collections.sort(items)
    }

    /**
     * Every unread hidden item together adds only one to the badge. For example, 3 unread visible
     * items and 2 unread hidden ones give 4.
     */
    private fun updateBadge() {
        var c = getUnreadCount(items)

        if (hiddenItemsUnreadCount > 0) {
            c++
        }

        badgeLiveEvent.value = c
    }

    /**
     * Muted items never count as unread.
     */
    private fun getUnreadCount(items: List<ChannelItem>) = items.count { it.unreadCount > 0 && !it.membership.muted }

    abstract fun isValidChannel(channel: Channel): Boolean
    abstract fun definedItemId(position: Int): Long
    abstract fun getDefinedItemsCount(): Int
    abstract fun getAllDefinedItemsCount(): Int
}
