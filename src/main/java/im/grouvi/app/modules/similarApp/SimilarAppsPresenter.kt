/*
 * Drives paged loading for the similar-apps list and keeps every loaded item. The first page shows
 * a full-screen spinner, and later pages are requested when the view reports that its bottom was
 * reached. The alreadyLoading and allLoaded flags gate each request so that only one load runs at
 * a time and loading stops after a short page.
 */
package im.grouvi.app.modules.similarApp

import im.grouvi.app.R
import im.grouvi.app.modules.list.ListItem
import im.grouvi.app.modules.similarApp.SimilarAppsModule.InteractorInterface
import im.grouvi.app.modules.similarApp.SimilarAppsModule.RouterInterface

class SimilarAppsPresenter(override val interactor: InteractorInterface,
                           override val router: RouterInterface)
    : SimilarAppsModule.InteractorDelegateInterface,
        SimilarAppsModule.PresenterInterface {
    /**
     * Does nothing while a load runs or after the last page. On page 1 it reruns the full initial
     * load; otherwise it asks the view to fire bottom-reached again.
     */
    override fun retryIfRequired() {
        if (!alreadyLoading && !allLoaded) {
            if (page == 1) {
                initialLoad()
            } else {
                view?.triggerBottomReachedIfRequired()
            }
        }
    }

    private var page          = 1
    private val limit         = 20
    private var allLoaded     = false
    /**
     * Starts true, so bottom-reached events are ignored until the first page arrives.
     */
    private var alreadyLoading = true

    private val items: MutableList<ListItem> = mutableListOf()
    var noItemsText = R.string.settings_similar_apps_empty

    override var view: SimilarAppsModule.ViewInterface? = null

    override fun start() {
        initialLoad()
        view?.setTitle(R.string.settings_similar_apps_title)
    }

    override fun onItemClick(position: Int) {
        val app = interactor.similarApp(position)
        if (app != null) router.open(app)
    }

    override fun onBottomReached() {
        if (alreadyLoading || allLoaded) return

        alreadyLoading = true
        interactor.retrieveItems(page, limit)
    }

    private fun initialLoad() {
        alreadyLoading = true
        view?.hideInfoText()
        view?.showInitialLoading()
        interactor.retrieveItems(page, limit)
    }

    override fun didRetrieve(items: List<ListItem>) {
        val initial = page == 1
        view?.hideInitialLoading()

        // With limit 20, a page of 13 items ends paging and hides the bottom spinner. A last page
        // of exactly 20 leads to one more request that returns 0 items.
        if (items.size < limit) allLoaded = true

        if (items.isEmpty() && initial) view?.showInfo(noItemsText)

        // Page advances only on success, so after onError the same page is requested again.
        page++
        alreadyLoading = false
        this.items.addAll(items)
        // Passes the whole accumulated list, not just the new page.
        view?.reload(this.items, initial, !allLoaded)
    }

    override fun onError() {
        view?.hideInitialLoading()

        alreadyLoading = false
        // Errors on later pages show no message; only the first page reports them.
        if (page == 1) view?.showInfo(R.string.no_internet_connection)
    }
}
