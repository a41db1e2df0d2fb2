/*
 * Lets the user choose which group channels are marked as app groups, showing either a regular
 * list or a global search list depending on whether query is null. init runs once, guarded by
 * inited, and merges server-recommended groups with locally joined groups. Setting query cancels
 * any running search and starts loadMoreSearch on searchChannels. toggleChannel sends a define or
 * undefine request and keeps the channel id in processingChannelIds until the request finishes.
 * List changes are signalled through channelsLiveEvent, and a successful toggle makes onCleared
 * sync recommended groups.
 */
package im.grouvi.app.viewmodels

import im.grouvi.app.R
import im.grouvi.app.backend.ApiClient
import im.grouvi.app.backend.ViewModelApiSubscriber
import im.grouvi.app.core.ChannelItemsManager
import im.grouvi.app.core.RemoteDataManager
import im.grouvi.app.entity.GroupChannel
import im.grouvi.app.ui.SingleLiveEvent
import rx.Observable
import rx.Subscription

class ManageAppGroupsViewModel : BaseViewModel() {

    private var alreadyLoading = false
    private var changed = false

    var infoText: Int? = null
        set(value) {
            field = value
            // The event fires on every assignment, even when the value is unchanged.
            infoTextLiveEvent.call()
        }

    var query: String? = null
        set(value) {
            field = value
            // Cancelling the old search and resetting alreadyLoading lets the new query load at
            // once; otherwise the guard in loadMoreSearch would block it.
            searchSubscription?.unsubscribe()
            alreadyLoading = false

            // Old search results stay in searchChannels, but they are not shown while query is
            // null.
            if (value == null) {
                infoText = null
                channelsLiveEvent.call()
            } else {
                searchChannels.clear()
                searchAllLoaded = false
                channelsLiveEvent.call()

                loadMoreSearch()
            }
        }

    var regularAllLoaded = false
    private var searchAllLoaded = false
    private var searchSubscription: Subscription? = null
    private val limit = 50

    var selectedChannelIds = HashSet<Long>()
    var processingChannelIds = HashSet<Long>()

    var regularChannels = ArrayList<GroupChannel>()
    var searchChannels = ArrayList<GroupChannel>()

    val channelsLiveEvent = SingleLiveEvent<Unit>()
    val infoTextLiveEvent = SingleLiveEvent<Unit>()
    val openChannelLiveEvent = SingleLiveEvent<GroupChannel>()

    /**
     * Positions passed to openChannel and toggleChannel index whichever of these lists is
     * currently selected by query.
     */
    fun getChannels() = if (query == null) regularChannels else searchChannels
    fun getAllLoaded() = if (query == null) regularAllLoaded else searchAllLoaded

    fun init() {
        if (inited) return
        inited = true

        // The single page of 1000 is why regularAllLoaded is set after just one response.
        val recommendedChannels = ApiClient.service.appRecommendedGroups(1, 1000, true)
        val localChannels = ChannelItemsManager.getByChannelType("Group")
                .map { it.filter { it.membership.role.isJoined && !it.channel.deleted } }
                .map {
                    it.mapNotNull { it.channel as? GroupChannel }
                            .filter { it.isPublic || it.isAnonymous || it.isPrivate }
                }

        val zip: Observable<List<GroupChannel>> = Observable.zip(localChannels, recommendedChannels,
                { localChannelsList, recommendedChannelsList ->

                    val selectedChannelIds = this.selectedChannelIds
                    // Recommended groups start out selected, and they are written straight into
                    // the shared selectedChannelIds set.
                    selectedChannelIds.addAll(recommendedChannelsList.map { it.id })
                    val channelsToShow = ArrayList(recommendedChannelsList)

                    for (localChannel in localChannelsList) {

                        // This depends on GroupChannel equality: recommended [A, B] with local [B,
                        // C] gives [A, B, C], with A and B selected.
                        if (!channelsToShow.contains(localChannel)) {
                            channelsToShow.add(localChannel)
                        }
                    }

                    channelsToShow
                })

        subscribe(zip, object : ViewModelApiSubscriber<List<GroupChannel>>() {
            override fun onSuccess(result: List<GroupChannel>) {
                regularChannels.addAll(result)
                regularAllLoaded = true

                channelsLiveEvent.call()
            }
        })
    }

    fun loadMoreSearch() {
        if (alreadyLoading || searchAllLoaded) return

        val query = this.query?.trim()

        // A query of "  ab" trims to two characters, so it shows the search hint and sends no
        // request.
        if ((query?.length ?: 0) < 3) {
            infoText = R.string.main_groups_search_global_description
            return
        }

        infoText = null
        alreadyLoading = true

        // Only the first page is fetched, and searchAllLoaded is set true after it, so later calls
        // return early.
        val observable = ApiClient.service.searchGroupsGlobal(query!!, 1, limit)
        searchSubscription = subscribe(observable, object : ViewModelApiSubscriber<List<GroupChannel>>() {
            override fun onSuccess(result: List<GroupChannel>) {
                searchChannels.addAll(result)
                searchAllLoaded = true

                if (searchChannels.isEmpty()) {
                    infoText = R.string.main_groups_search_no_groups_found
                }

                channelsLiveEvent.call()
            }

            override fun onFinish() {
                super.onFinish()
                // The query setter also clears this flag when it cancels the subscription.
                alreadyLoading = false
            }
        })
    }

    fun openChannel(position: Int) {
        openChannelLiveEvent.value = getChannels()[position]
    }

    fun toggleChannel(position: Int) {
        val channel = getChannels()[position]

        // Repeat taps are ignored while this channel's request is in flight; the event lets the UI
        // show its processing state.
        if (processingChannelIds.contains(channel.id)) return
        processingChannelIds.add(channel.id)
        channelsLiveEvent.call()

        if (selectedChannelIds.contains(channel.id)) { // selected: undefine
            toggleRequest(ApiClient.service.undefineAppGroup(channel.id), channel.id, {
                selectedChannelIds.remove(channel.id)
            })
        } else { // not selected: define
            toggleRequest(ApiClient.service.defineAppGroup(channel.id), channel.id, {
                selectedChannelIds.add(channel.id)
                // A group defined from search results is added to the regular list, so it stays
                // visible after the query is cleared.
                if (!regularChannels.contains(channel)) regularChannels.add(channel)
            })
        }
    }

    private fun toggleRequest(observable: Observable<Unit>, channelId: Long, onSuccessAction: () -> Unit) {
        subscribe(observable, object : ViewModelApiSubscriber<Unit>() {
            override fun onSuccess(result: Unit) {
                onSuccessAction()

                // Only a successful request marks the groups as changed.
                changed = true
            }

            override fun onFinish() {
                super.onFinish()
                // This happens in onFinish, not onSuccess, and it re-enables the channel.
                processingChannelIds.remove(channelId)
                channelsLiveEvent.call()
            }
        })
    }

    override fun onCleared() {
        super.onCleared()

        // A sync happens only if at least one toggle succeeded during this view model's life.
        if (changed) {
            RemoteDataManager.syncRecommendedGroups()
        }
    }
}
