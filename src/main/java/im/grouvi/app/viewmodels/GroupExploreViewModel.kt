/*
 * Feeds an explore screen with up to three group-count entries and a paged list of keywords. init
 * subscribes once to the counts and keywords subjects, then calls initialLoad. initialLoad applies
 * the cached values, requests syncs and marks the initial load finished. Later pages come from
 * loadMoreKeywords, which appends through processKeywords and advances page. A reconnect clears
 * the keywords, resets paging and repeats initialLoad. Taps turn an entry or a keyword into
 * BrowseData on openBrowseLiveEvent.
 */
package im.grouvi.app.viewmodels

import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.backend.ApiClient
import im.grouvi.app.backend.ApiSubscriberNew
import im.grouvi.app.core.RemoteDataManager
import im.grouvi.app.core.subscribeAsync
import im.grouvi.app.entity.ChannelKeyword
import im.grouvi.app.entity.ExploreCounters
import im.grouvi.app.entity.ExploreItem
import im.grouvi.app.entity.ExploreItem.NewGroups
import im.grouvi.app.entity.ExploreItem.PopularGroups
import im.grouvi.app.entity.ExploreItem.RecommendedGroups
import im.grouvi.app.ui.SingleLiveEvent

class GroupExploreViewModel: BaseViewModel() {

    /**
     * While this is false, loadMoreKeywords returns at once.
     */
    var initialLoadFinished = false

    val exploreItems = arrayListOf<ExploreItem>()

    var exploreKeywords = arrayListOf<ChannelKeyword>()

    val itemsLiveEvent = SingleLiveEvent<Unit>()

    val openBrowseLiveEvent = SingleLiveEvent<BrowseViewModel.BrowseData>()

    /**
     * Next keyword page for loadMoreKeywords. It is reset to 2 on reconnect and advanced in
     * onSuccess.
     */
    private var page = 2
    private val limit = 20
    /**
     * Set while a page request is running, so repeated calls don't stack requests.
     */
    private var alreadyLoadingKeywords = false
    /**
     * Becomes true once a batch is shorter than limit. For example, a batch of 12 with limit 20
     * ends paging. Only onConnectionRestored clears it.
     */
    var allLoaded = false

    var footerText: String? = null

    var exploreCounts: ExploreCounters? = null

    fun init() {
        if (inited) {
            return
        }
        inited = true

        // Subscribed once here; initialLoad runs again on each reconnect.
        RemoteDataManager.exploreGroupCountsSubject.subscribeAsync(subscriptions, {
            processCounts(it)
        })
        RemoteDataManager.exploreKeywordsSubject.subscribeAsync(subscriptions, {
            // Subject emissions replace the whole list and leave page unchanged.
            processKeywords(it, false)
            itemsLiveEvent.call()
        })

        initialLoad()
    }

    private fun initialLoad() {
        // Cached values may be null. Null counts drop every explore entry, and null keywords leave
        // the list as it is.
        processCounts(RemoteDataManager.exploreCounts)
        RemoteDataManager.syncExploreCounts()

        processKeywords(RemoteDataManager.exploreKeywords, false)
        RemoteDataManager.syncExploreKeywords()

        initialLoadFinished = true
        itemsLiveEvent.call()
    }

    override fun onConnectionRestored() {
        // Cleared here so that, if no keywords are cached, no stale pages stay on screen.
        exploreKeywords.clear()

        page = 2
        allLoaded = false

        initialLoad()
    }

    private fun processCounts(counts: ExploreCounters?) {
        exploreCounts = counts
        populateExploreItems()
        itemsLiveEvent.call()
    }

    /**
     * Null input changes nothing, not even allLoaded. The batch size alone decides allLoaded, so a
     * full first page of 20 keeps paging open.
     */
    private fun processKeywords(keywords: List<ChannelKeyword>?, append: Boolean = true) {
        keywords?.let {
            if (!append) {
                exploreKeywords.clear()
            }

            exploreKeywords.addAll(keywords)

            if (keywords.size < limit) {
                allLoaded = true
            }
        }
    }

    fun loadMoreKeywords() {
        if (!initialLoadFinished || alreadyLoadingKeywords || allLoaded) {
            return
        }

        alreadyLoadingKeywords = true

        // page advances only in onSuccess, so a failed page is asked for again on the next call.
        ApiClient.service.keywords(page, limit)
                .subscribeAsync(subscriptions, object : ApiSubscriberNew<List<ChannelKeyword>>() {

                    override fun onSuccess(data: List<ChannelKeyword>) {
                        processKeywords(data)
                        page += 1
                        itemsLiveEvent.call()
                    }

                    override fun onFinish() {
                        super.onFinish()

                        // Only this callback releases the lock; onSuccess and onKnownError leave
                        // it set.
                        alreadyLoadingKeywords = false
                    }

                    override fun onKnownError(error: String) {
                        // The error is stored for the footer, but no itemsLiveEvent is fired.
                        footerText = error
                    }
                })
    }

    /**
     * Entries keep a fixed order: recommended, popular, new. A null count skips its entry and
     * shifts later positions; with defined null, PopularGroups sits at position 0.
     */
    private fun populateExploreItems() {
        exploreItems.clear()

        exploreCounts?.defined?.let {
            exploreItems.add(RecommendedGroups(it))
        }
        exploreCounts?.popular?.let {
            exploreItems.add(PopularGroups(it))
        }
        exploreCounts?.new?.let {
            exploreItems.add(NewGroups(it))
        }
    }

    fun openExploreItem(position: Int) {
        // Out-of-range positions are ignored.
        exploreItems.getOrNull(position)?.let {
            when (it) {
                is RecommendedGroups -> {
                    openBrowseLiveEvent.value = BrowseViewModel.BrowseData(
                            BrowseViewModel.Mode.RECOMMENDED,
                            App.s(R.string.main_groups_search_filter_recommended_title)
                    )
                }

                is PopularGroups -> {
                    openBrowseLiveEvent.value = BrowseViewModel.BrowseData(
                            BrowseViewModel.Mode.POPULAR,
                            App.s(R.string.main_groups_search_filter_popular_title)
                    )
                }

                is NewGroups -> {
                    openBrowseLiveEvent.value = BrowseViewModel.BrowseData(
                            BrowseViewModel.Mode.APP,
                            App.s(R.string.main_groups_search_filter_new_title),
                            newGroupsCount = exploreCounts?.new ?: 0
                    )

                    // BrowseData receives the count first; zeroing and rebuilding afterwards still
                    // keeps a NewGroups entry with count 0.
                    if ((exploreCounts?.new ?: 0) > 0) {
                        exploreCounts?.new = 0

                        populateExploreItems()

                        itemsLiveEvent.call()
                    }
                }

                else -> {}
            }
        }
    }

    fun openChannelKeyword(position: Int) {
        exploreKeywords.getOrNull(position)?.let {
            // The keyword's displayedKey becomes the title, and the keyword itself is passed
            // along.
            openBrowseLiveEvent.value = BrowseViewModel.BrowseData(
                    BrowseViewModel.Mode.KEYWORD,
                    it.displayedKey,
                    it
            )
        }
    }
}
