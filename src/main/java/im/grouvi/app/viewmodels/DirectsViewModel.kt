/*
 * Shows recommended users next to the direct channels, leaving out any recommended user who
 * already has a direct channel. In Regular mode, init applies the cached recommendations, asks for
 * a sync and listens on the recommendations subject. Each update replaces the whole list, marks
 * the defined items as loaded and re-runs syncItems, which rebuilds definedUsers and fires
 * itemsLiveEvent. Clicks are looked up by position in definedUsers.
 */
package im.grouvi.app.viewmodels

import im.grouvi.app.core.RemoteDataManager
import im.grouvi.app.core.subscribeAsync
import im.grouvi.app.entity.Channel
import im.grouvi.app.entity.ChannelItem
import im.grouvi.app.entity.DirectChannel
import im.grouvi.app.entity.User
import im.grouvi.app.ui.SingleLiveEvent

class DirectsViewModel: AbstractChannelItemsViewModel() {

    private val allDefinedUsers = arrayListOf<User>()

    var definedUsers = arrayListOf<User>()

    val openDefinedUserLiveEvent = SingleLiveEvent<User>()

    val callPhoneNumberLiveEvent = SingleLiveEvent<String>()

    override fun isValidChannel(channel: Channel): Boolean = channel is DirectChannel

    override fun getAllDefinedItemsCount(): Int = allDefinedUsers.size

    override fun getDefinedItemsCount(): Int = definedUsers.size

    override fun definedItemId(position: Int): Long = definedUsers[position].id

    /**
     * Guarded by inited, so a second call changes nothing whatever its mode. Recommended users are
     * loaded and watched only in Regular mode.
     */
    override fun init(mode: Mode?) {
        if (inited) {
            return
        }
        inited = true

        super.init(mode)

        if (mode == Mode.Regular) {
            loadRecommendedUsersFromCache()

            // Null emissions are ignored, so the last non-null list stays in place.
            RemoteDataManager.recommendedUsersSubject.subscribeAsync(subscriptions, {
                it?.let { updateRecommendedUsers(it) }
            })
        }
    }

    override fun onConnectionRestored() {
        super.onConnectionRestored()

        // Reloads from cache only when nothing has arrived yet; a list that is already loaded is
        // kept.
        if (allDefinedUsers.isEmpty() && mode == Mode.Regular) {
            loadRecommendedUsersFromCache()
        }
    }

    override fun syncItems() {
        super.syncItems()

        // The safe cast drops non-direct channels. Example: recommended ids 1, 2, 3 and a direct
        // chat with user 2 leave definedUsers with ids 1 and 3.
        val userIds = allItems.mapNotNull { (it.channel as? DirectChannel) }.map { it.user.id }

        definedUsers = ArrayList(allDefinedUsers.filter { !userIds.contains(it.id) })

        itemsLiveEvent.call()
    }

    fun onDefinedUserClick(position: Int) {
        // position must be a valid index into definedUsers; an out-of-range index throws.
        openDefinedUserLiveEvent.value = definedUsers[position]
    }

    fun onPhoneClick(position: Int) {
        // A user without a formatted phone number fires no event.
        definedUsers[position].formattedPhoneNumber?.let {
            callPhoneNumberLiveEvent.value = it
        }
    }

    private fun loadRecommendedUsersFromCache() {
        // A cached list, if one exists, is applied at once; the sync is requested either way.
        RemoteDataManager.recommendedUsers?.let {
            updateRecommendedUsers(it)
        }
        RemoteDataManager.syncRecommendedUsers()
    }

    private fun updateRecommendedUsers(recommendedUsers: List<User>) {
        allDefinedUsers.clear()
        allDefinedUsers.addAll(recommendedUsers)

        // This is set even when the received list is empty.
        definedItemsLoaded = true

        syncItems()
    }
}
