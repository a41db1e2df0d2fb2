/*
 * Backs a group search screen that lists the user's joined group channels matching the query,
 * followed by paged global search results from the API. The init block builds the joined list once
 * from memberships, channels and last messages. Setting query resets all paging state, filters the
 * joined list locally and requests the first page, and loadMore then fetches later pages. Views
 * learn of changes through itemsLiveEvent and open an entry through one of the two open events.
 */
package im.grouvi.app.viewmodels

import android.util.LongSparseArray

import im.grouvi.app.R
import im.grouvi.app.backend.ApiClient
import im.grouvi.app.backend.ViewModelApiSubscriber
import im.grouvi.app.core.ChannelsManager
import im.grouvi.app.core.MembershipsManager
import im.grouvi.app.core.MessagesManager
import im.grouvi.app.entity.Channel
import im.grouvi.app.entity.ChannelItem
import im.grouvi.app.entity.GroupChannel
import im.grouvi.app.entity.Membership
import im.grouvi.app.entity.Message
import im.grouvi.app.ui.SingleLiveEvent

import kotlin.Unit

import rx.Subscription

class GroupSearchViewModel() : BaseViewModel() {
    val itemsLiveEvent = SingleLiveEvent<Unit>()
    val openChannelItemLiveEvent = SingleLiveEvent<ChannelItem>()
    val openChannelLiveEvent = SingleLiveEvent<GroupChannel>()
    /**
     * Joined group channels built once in init; filterLocalGroups copies the matching ones into
     * filteredJoinedItems.
     */
    private var joinedItems = ArrayList<ChannelItem>()
    var filteredJoinedItems = ArrayList<ChannelItem>()
    /**
     * Ids of joined channels, used to drop groups the user already has from global results.
     */
    var joinedChannelIds: List<Long> = ArrayList()
    var channels = ArrayList<GroupChannel>()
    /**
     * When true, loadMore does nothing; it starts true, so nothing loads before a non-empty query
     * is set.
     */
    var allLoaded = true
    /**
     * String resource id shown below the list, or null for no footer.
     */
    var footerText: Int? = null
    private val limit = 20
    private var page = 1
    /**
     * Blocks overlapping requests; it is cleared in onFinish or when the query changes.
     */
    private var alreadyLoading = false
    private var subscription: Subscription? = null

    init {
        val memberShipsMap = LongSparseArray<Membership>()
        val channelsMap = LongSparseArray<Channel>()
        val messagesMap = LongSparseArray<Message>()

        MembershipsManager.get().subscribe { memberships ->
            memberships.forEach { memberShipsMap.put(it.channelId, it) }
        }

        ChannelsManager.get().subscribe { channels ->
            channels.forEach { channelsMap.put(it.id, it) }
        }

        MessagesManager.getAllLastByChannels().subscribe { messages ->
            messages.forEach { messagesMap.put(it.channelId, it) }
        }

        // The loop reads whatever the three subscribe callbacks have put into the maps by the time
        // they return. A membership whose channel is absent gets null from channelsMap, fails the
        // is check and is skipped.
        for (i in 0 until memberShipsMap.size()) {
            val channelId = memberShipsMap.keyAt(i)
            val membership = memberShipsMap.get(channelId)
            val channel = channelsMap.get(channelId)

            if (channel is GroupChannel && (channel.isPublic || channel.isAnonymous || channel.isMandatory || channel.isPrivate)) {
                joinedItems.add(ChannelItem(membership, channel, messagesMap.get(channelId)))
            }
        }

        joinedChannelIds = joinedItems.map { it.channel.id }
    }

    var query: String = ""
        set(value) {
            field = value

            // Drops the request for the old query so its page is not appended to the new results,
            // and clears alreadyLoading so loadMore is not blocked by it.
            subscription?.unsubscribe()
            alreadyLoading = false

            footerText = null
            filteredJoinedItems.clear()
            channels.clear()
            // An empty query marks everything as loaded, so loadMore stays idle and only the
            // cleared list is published.
            allLoaded = query.isEmpty()
            page = 1

            if (query.isNotEmpty()) {
                filterLocalGroups()
                loadMore()
            } else {
                itemsLiveEvent.call()
            }
        }

    private val validGlobalQuery: Boolean
        get() = query.trim().length >= 3

    private fun filterLocalGroups() {
        filteredJoinedItems = ArrayList(joinedItems.filter { it.channel.displayTitle.contains(query, true) })
        itemsLiveEvent.call()
    }

    fun loadMore() {
        if (alreadyLoading || allLoaded) {
            return
        }

        // For short queries only the local filter applies, and the footer shows the global search
        // hint instead.
        if (!validGlobalQuery) {
            footerText = R.string.main_groups_search_global_description
            return
        }

        footerText = null

        alreadyLoading = true

        subscription = subscribe(ApiClient.getService().searchAppGroups(query.trim(), page, limit), object : ViewModelApiSubscriber<List<GroupChannel>>() {
            override fun onSuccess(result: List<GroupChannel>) {
                // Joined channels are already listed locally, so they are dropped from each page;
                // a page of 20 holding 3 joined groups adds 17.
                channels.addAll(result.filter { !joinedChannelIds.contains(it.id) })

                // The end is judged on the raw page size, not the filtered count: 20 results keep
                // paging with page 2 next, while 7 results set allLoaded.
                if (result.size < limit) {
                    allLoaded = true
                    if (channels.isEmpty() && filteredJoinedItems.isEmpty()) {
                        footerText = R.string.main_groups_search_global_description
                    }
                }
                page += 1

                itemsLiveEvent.call()
            }

            override fun onFinish() {
                super.onFinish()

                // Cleared in onFinish rather than onSuccess, so it is not tied to a successful
                // result.
                alreadyLoading = false
            }
        })
    }

    /**
     * True when neither a joined group nor a global result is listed.
     */
    fun isEmpty() = filteredJoinedItems.isEmpty() && channels.isEmpty()

    fun openItem(position: Int) {
        openChannelItemLiveEvent.value = filteredJoinedItems[position]
    }

    // Global results are listed after the joined items
    fun openChannel(position: Int) {
        // With 3 joined items listed first, position 5 maps to channels[2].
        openChannelLiveEvent.value = channels[position - filteredJoinedItems.size]
    }
}
