/*
 * Backs a user-explore screen that combines the user's existing direct chats with a paged global
 * user search and a short list of explore counters. init builds the joined direct-chat items once
 * from channel, membership and last-message data, then shows counters from a cached value and
 * keeps them updated from a subject. Setting query resets all search state, filters the joined
 * chats by title and requests the first global page; loadMore then fetches further pages, dropping
 * users who already have a joined direct chat. The view is notified through single-shot events and
 * then reads the public lists and footerText.
 */
package im.grouvi.app.viewmodels

import android.util.LongSparseArray

import im.grouvi.app.R
import im.grouvi.app.backend.ApiClient
import im.grouvi.app.backend.ApiSubscriberNewRx2
import im.grouvi.app.core.ChannelsManager
import im.grouvi.app.core.MembershipsManager
import im.grouvi.app.core.MessagesManager
import im.grouvi.app.core.RemoteDataManager
import im.grouvi.app.core.subscribeAsync
import im.grouvi.app.entity.Channel
import im.grouvi.app.entity.ChannelItem
import im.grouvi.app.entity.DirectChannel
import im.grouvi.app.entity.ExploreCounters
import im.grouvi.app.entity.ExploreItem
import im.grouvi.app.entity.Membership
import im.grouvi.app.entity.Message
import im.grouvi.app.entity.User
import im.grouvi.app.ui.SingleLiveEvent

import io.reactivex.disposables.Disposable

class UserExploreViewModel : BaseViewModel() {

    // Search utility - Query
    var query: String = ""
        set(value) {
            field = value
            // The request for the previous query is disposed before the state is cleared, so its
            // results are not appended to the fresh lists.
            disposable?.dispose()
            alreadyLoading = false
            footerText = null
            filteredJoinedDirectItems.clear()
            users.clear()
            // An empty query marks search as fully loaded, so loadMore does nothing. page returns
            // to 1 so that each new query starts from the first page.
            searchAllLoaded = query.isEmpty()
            page = 1
            if (query.isNotEmpty()) {
                loadMemberships()
                loadMore()
            } else {
                searchItemsLiveEvent.call()
            }
        }

    /**
     * A response shorter than this page size is treated as the last page.
     */
    private val limit: Int = 30
    private var page: Int = 1
    private var disposable: Disposable? = null
    var alreadyLoading: Boolean = false
    var footerText: Int? = null

    val searchItemsLiveEvent = SingleLiveEvent<Unit>()
    val openItemLiveEvent = SingleLiveEvent<ChannelItem>()
    val openUserLiveEvent = SingleLiveEvent<User>()
    val callPhoneNumberLiveEvent = SingleLiveEvent<String>()

    // Joined users
    private val joinedDirectChannelsItems = ArrayList<ChannelItem>()
    var filteredJoinedDirectItems = ArrayList<ChannelItem>()
    /**
     * Ids of users who already have a joined direct chat. They are filtered out of global results
     * so the same person is not listed twice.
     */
    private var joinedDirectUsersIds = listOf<Long>()


    // All users
    var users = ArrayList<User>()

    // Explore
    private var exploreCounts: ExploreCounters? = null
    val countersFetchedLiveEvent = SingleLiveEvent<Unit>()
    val counterItemClickLiveEvent = SingleLiveEvent<ExploreItem>()
    var exploreItems = ArrayList<ExploreItem>()
    var searchAllLoaded = true

    fun init() {
        if (!inited) {
            inited = true

            // All three arrays are keyed by channel id so each membership can be matched to its
            // channel and last message. The loop below reads them right after subscribing, so it
            // sees only what the callbacks have stored by that point.
            val rawChannels = LongSparseArray<Channel>()
            val rawMemberships = LongSparseArray<Membership>()
            val rawMessages = LongSparseArray<Message>()
            ChannelsManager.get().subscribe { channels ->
                for (channel in channels) {
                    rawChannels.put(channel.id, channel)
                }
            }
            MembershipsManager.get().subscribe { memberships ->
                for (membership in memberships) {
                    rawMemberships.put(membership.channelId, membership)
                }
            }
            MessagesManager.getAllLastByChannels().subscribe { messages ->
                for (message in messages) {
                    rawMessages.put(message.channelId, message)
                }
            }

            val membershipsCount = rawMemberships.size()
            for (i in 0 until membershipsCount) {
                val channelId = rawMemberships.keyAt(i)
                val membership = rawMemberships[channelId]
                val channel = rawChannels[channelId]
                // Only direct channels become items. A membership with no channel, or with a
                // non-direct channel, is skipped, and message is null when the channel has no last
                // message.
                if (channel != null && channel is DirectChannel) {
                    val message = rawMessages[channelId]
                    joinedDirectChannelsItems.add(ChannelItem(membership, channel, message))
                }
            }
            // Every item was added with a DirectChannel, so this cast holds.
            joinedDirectUsersIds = joinedDirectChannelsItems.map { (it.channel as DirectChannel).user.id }
            initialCountersLoad()
        }
    }

    private fun initialCountersLoad() {
        // The cached counts are shown first; a null value yields no explore items. A sync is then
        // requested, and later values arrive through the subject.
        processCounts(RemoteDataManager.exploreUserCounts)
        RemoteDataManager.syncExploreUserCounts()
        RemoteDataManager.exploreUserCountsSubject.subscribeAsync(
                subscriptions,
                { processCounts(it) }
        )
    }

    override fun onConnectionRestored() {
        initialCountersLoad()
    }

    private fun processCounts(exploreUserCounts: ExploreCounters?) {
        exploreCounts = exploreUserCounts
        populateExploreItems()
        countersFetchedLiveEvent.call()
    }

    /**
     * Rebuilds in a fixed order, recommended first and then new, adding only the counters that are
     * non-null. For example, defined=5 and new=null give a single RecommendedUsers item.
     */
    private fun populateExploreItems() {
        exploreItems.clear()
        exploreCounts?.defined?.let {
            exploreItems.add(ExploreItem.RecommendedUsers(it))
        }
        exploreCounts?.new?.let {
            exploreItems.add(ExploreItem.NewUsers(it))
        }
    }


    fun isEmpty() = filteredJoinedDirectItems.isEmpty() && users.isEmpty()

    override fun onCleared() {
        super.onCleared()
        disposable?.dispose()
    }

    fun onExploreItemClick(position: Int) {
        // Opening the new-users item clears its badge locally. A count of 4 becomes 0 and the list
        // is republished. The click event itself is sent for any item.
        if (exploreItems[position] is ExploreItem.NewUsers) {
            // Clean counters for new items
            val count = exploreCounts?.new ?: 0
            if (count > 0) {
                exploreCounts?.new = 0
                populateExploreItems()
                countersFetchedLiveEvent.call()
            }
        }
        counterItemClickLiveEvent.value = exploreItems[position]
    }

    // Search

    private fun getValidGlobalQuery() = query.trim().length >= 3


    private fun loadMemberships() {
        // Matching is a case-insensitive substring test on the title. The cast works because
        // Kotlin's filter builds an ArrayList.
        filteredJoinedDirectItems = joinedDirectChannelsItems.filter {
            it.channel.displayTitle.contains(query, true)
        } as ArrayList<ChannelItem>
        searchItemsLiveEvent.call()
    }

    fun loadMore() {
        // Prevents overlapping requests and stops after the last page. A query shorter than three
        // characters after trimming never reaches the server; for example "ab " trims to "ab", so
        // only the hint footer is set.
        if (!alreadyLoading && !searchAllLoaded) {
            if (getValidGlobalQuery()) {
                footerText = null
                alreadyLoading = true

                val call = ApiClient.getService().searchUsersGlobal(query.trim(), page, limit)
                disposable = call.subscribeAsync(object : ApiSubscriberNewRx2<List<User>>() {
                    override fun onSuccess(result: List<User>) {
                        // The page-end check below uses the unfiltered size. So a full page of 30
                        // still counts as full even if joined users were removed from it.
                        users.addAll(result.filter { !joinedDirectUsersIds.contains(it.id) })
                        if (result.size < limit) {
                            searchAllLoaded = true
                            // The not-found footer appears only once the last page is reached and
                            // both the joined and the global lists are empty.
                            if (users.isEmpty() && filteredJoinedDirectItems.isEmpty()) {
                                footerText = R.string.main_contacts_search_not_found
                            }
                        }
                        page++
                        searchItemsLiveEvent.call()
                    }

                    override fun onKnownError(message: Int) {
                        super.onKnownError(message)
                        footerText = message
                        searchItemsLiveEvent.call()
                    }

                    override fun onFinish() {
                        super.onFinish()
                        // Clearing the flag here lets the next loadMore call start a request.
                        alreadyLoading = false
                    }
                })
            } else {
                footerText = R.string.main_contacts_search_not_enough
            }
        }
    }


    fun openItem(position: Int) {
        openItemLiveEvent.value = filteredJoinedDirectItems[position]
    }

    fun openUser(position: Int) {
        openUserLiveEvent.value = users[position]
    }

    fun onPhoneClick(position: Int) {
        val phone = users[position].formattedPhoneNumber
        // Users without a formatted phone number produce no call event.
        if (phone != null) {
            callPhoneNumberLiveEvent.value = phone
        }
    }
}
