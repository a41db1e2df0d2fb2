/*
 * Loads a paged list of group channels for one browse mode and exposes changes through live
 * events. init stores the BrowseData once and starts loadMore. loadMore picks a source by mode:
 * server modes append pages of up to limit items and advance page, while RECOMMENDED replaces the
 * list from a cache and its update subject. alreadyLoading and allLoaded stop overlapping or
 * further requests, and a restored connection clears the info text and retries.
 */
package im.grouvi.app.viewmodels

import com.google.gson.annotations.SerializedName

import im.grouvi.app.backend.ApiAppSubscriber
import im.grouvi.app.backend.ApiClient
import im.grouvi.app.core.RemoteDataManager
import im.grouvi.app.core.subscribeAsync
import im.grouvi.app.entity.ChannelKeyword
import im.grouvi.app.entity.GroupChannel
import im.grouvi.app.ui.SingleLiveEvent

import rx.Observable
import rx.schedulers.Schedulers

class BrowseViewModel : BaseViewModel() {

    enum class Mode {
        RECOMMENDED,
        APP,
        POPULAR,
        KEYWORD
    }

    data class BrowseData(val mode: Mode, val title: String?, val keyword: ChannelKeyword? = null,
                          @SerializedName("newGroupsCount")
                          val newGroupsCount: Int = 0)

    /**
     * Must be set by init before loadMore, onConnectionRestored or onCleared read it.
     */
    lateinit var browseData: BrowseData

    private val limit = 20
    /**
     * One-based, and advanced only after a page arrives.
     */
    private var page = 1
    private var alreadyLoading = false
    /**
     * Set when a page returns fewer than limit items, or at once in RECOMMENDED mode, and blocks
     * any later loadMore.
     */
    var allLoaded = false
    val channelsLiveEvent = SingleLiveEvent<Unit>()
    val infoTextLiveEvent = SingleLiveEvent<Int>()
    val openChannelLiveEvent = SingleLiveEvent<GroupChannel>()

    /**
     * Every assignment, including null, fires infoTextLiveEvent.
     */
    var infoText: Int? = null
        set(value) {
            field = value
            infoTextLiveEvent.call()
        }
    var channels: ArrayList<GroupChannel> = arrayListOf()

    fun init(browseData: BrowseData) {
        // Repeated calls are ignored, so the list is not reloaded or duplicated.
        if (inited) {
            return
        }
        inited = true
        this.browseData = browseData

        loadMore()
    }

    override fun onConnectionRestored() {
        infoText = null
        loadMore()
    }

    fun loadMore() {
        if (alreadyLoading || allLoaded) {
            return
        }

        alreadyLoading = true
        var observable: Observable<List<GroupChannel>>? = null
        // Recommended groups are not paged, so the guard is cleared and loading is marked complete
        // here. Later updates come only from the subject.
        if (browseData.mode == Mode.RECOMMENDED) {
            loadRecommendedGroupsFromCache()
            alreadyLoading = false
            allLoaded = true
        } else if (browseData.mode == Mode.APP) {
            observable = ApiClient.service.appGroups(page, limit)
        } else if (browseData.mode == Mode.POPULAR) {
            observable = ApiClient.service.popularGroups(page, limit)
        } else if (browseData.keyword != null) {
            val id = browseData.keyword!!.id
            observable = ApiClient.service.keywordGroups(id, page, limit)
        }

        if (observable != null) {
            subscribe(observable, object : ApiAppSubscriber<List<GroupChannel>>() {
                override fun onSuccess(newChannels: List<GroupChannel>) {
                    channels.addAll(newChannels)
                    // With limit 20, a third page of 7 items sets allLoaded; page becomes 4 but is
                    // not requested.
                    if (newChannels.size < limit) {
                        allLoaded = true
                    }
                    page++
                    channelsLiveEvent.call()
                }

                override fun onFinish() {
                    // Releases the guard set before the request so the next loadMore can run.
                    alreadyLoading = false
                }

                override fun onKnownError(error: Int) {
                    // Only a failed first page shows an info text; later failures leave the loaded
                    // list as it is.
                    if (page == 1) {
                        infoText = error
                    }
                }

            })
        }
    }

    fun openChannel(index: Int) {
        // The index must be within channels or the lookup throws.
        openChannelLiveEvent.value = channels[index]
    }

    override fun onCleared() {
        super.onCleared()
        if (browseData.newGroupsCount > 0) {
            // This call is kept out of subscriptions, which super.onCleared has just ended, so it
            // is not cancelled along with them.
            ApiClient.service.exploreResetNewGroups().subscribeOn(Schedulers.io()).subscribe()
        }
    }


    private fun loadRecommendedGroupsFromCache() {
        // The cached list is shown first, then a sync is requested and each subject emission
        // replaces the whole list.
        updateRecommendedGroups(RemoteDataManager.recommendedGroups)
        RemoteDataManager.syncRecommendedGroups()
        RemoteDataManager.recommendedGroupsSubject.subscribeAsync(subscriptions, {
            updateRecommendedGroups(it)
        })
    }

    private fun updateRecommendedGroups(recommendedGroups: List<GroupChannel>?) {
        // A null list leaves the current channels and fires no event.
        if (recommendedGroups != null) {
            channels.clear()
            channels.addAll(recommendedGroups)
            channelsLiveEvent.call()
        }
    }
}
