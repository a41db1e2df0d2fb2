/*
 * Supplies the group list: the base class's channel items plus recommended group channels the user
 * has not joined. In Regular mode, init shows cached recommended groups, asks RemoteDataManager to
 * sync them and listens for updates. Each update replaces allDefinedChannels and runs syncItems,
 * which rebuilds definedChannels without channels already in allItems. User changes fire
 * optionsMenuLiveEvent.
 */
package im.grouvi.app.viewmodels

import im.grouvi.app.AppSession
import im.grouvi.app.core.RemoteDataManager
import im.grouvi.app.core.subscribeAsync
import im.grouvi.app.entity.Channel
import im.grouvi.app.entity.GroupChannel
import im.grouvi.app.entity.User
import im.grouvi.app.helpers.AppHelper
import im.grouvi.app.ui.SingleLiveEvent

import rx.functions.Action1

open class GroupsViewModel : AbstractChannelItemsViewModel() {
    private var allDefinedChannels = ArrayList<GroupChannel>()
    var definedChannels = ArrayList<GroupChannel>()

    val openDefinedChannelLiveEvent = SingleLiveEvent<GroupChannel>()

    val optionsMenuLiveEvent = SingleLiveEvent<Void>()

    override fun isValidChannel(channel: Channel): Boolean {
        // Only group channels with at least one of these five flags pass.
        return channel is GroupChannel && (channel.isMandatory || channel.isPublic || channel.isPrivate || channel.isAnonymous || channel.isCommentsGroup)
    }

    /**
     * Counts every recommended group, including those hidden because they are already in allItems.
     */
    override fun getAllDefinedItemsCount(): Int {
        return allDefinedChannels.size
    }

    override fun getDefinedItemsCount(): Int {
        return definedChannels.size
    }

    val isGroupCreationAllowed: Boolean
        get() = (mode == Mode.Regular && AppSession.isLoggedIn()
                && (AppSession.isCurrentUserAppOwner() || AppHelper.isGroupCreationAllowed))

    override fun definedItemId(position: Int): Long {
        return definedChannels[position].id
    }

    override fun init(mode: AbstractChannelItemsViewModel.Mode?) {
        // Makes repeat calls no-ops, so the subscriptions are registered only once.
        if (inited) {
            return
        }

        inited = true

        super.init(mode)

        if (mode == Mode.Regular) {
            loadRecommendedGroupsFromCache()

            val recommendedGroupsSubject = RemoteDataManager.recommendedGroupsSubject
            recommendedGroupsSubject.subscribeAsync(subscriptions, { recommendedGroups ->
                recommendedGroups?.let { updateRecommendedGroups(it) }
            })

            val userPublishSubject = AppSession.userPublishSubject
            subscribe(userPublishSubject, Action1<User> {
                optionsMenuLiveEvent.call()
            })
        }
    }

    override fun onConnectionRestored() {
        super.onConnectionRestored()

        // Reloads only while no recommended groups have arrived yet.
        if (allDefinedChannels.isEmpty() && mode == Mode.Regular) {
            loadRecommendedGroupsFromCache()
        }
    }

    override fun syncItems() {
        super.syncItems()

        val allItemsIds = allItems.map { it.channel.id }
        // With allItems ids {1, 2} and recommended {2, 3}, definedChannels becomes {3}.
        definedChannels = ArrayList(allDefinedChannels.filter { !allItemsIds.contains(it.id) })

        itemsLiveEvent.call()
    }

    fun onDefinedChannelClick(position: Int) {
        openDefinedChannelLiveEvent.value = definedChannels[position]
    }

    private fun loadRecommendedGroupsFromCache() {
        // Cached groups are shown right away, before syncRecommendedGroups is called.
        RemoteDataManager.recommendedGroups?.let { groups ->
            updateRecommendedGroups(groups)
        }

        RemoteDataManager.syncRecommendedGroups()
    }

    private fun updateRecommendedGroups(groups: List<GroupChannel>) {
        allDefinedChannels.clear()
        allDefinedChannels.addAll(groups)
        // Marks recommended items as loaded before syncItems rebuilds the visible list.
        definedItemsLoaded = true

        syncItems()
    }
}
