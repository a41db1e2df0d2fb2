/*
 * Pages a user list through the interactor and pushes the growing list to the view; a new search
 * query or a reload resets paging and starts again. loaderHelper holds the paging state that
 * loadMore and the two retrieval callbacks share. Its alreadyLoading flag stays true from a
 * request until that request's success or failure callback, which blocks overlapping requests.
 * Role toggles go to the interactor, and a successful update replaces the matching entry by id.
 */
package im.grouvi.app.modules.settings.manageAppAdmins

import im.grouvi.app.R

import java.net.UnknownHostException

class ManageAppAdminsPresenter(
        override val interactor: ManageAppAdminsModule.InteractorInterface,
        override val router: ManageAppAdminsModule.RouterInterface)
    : ManageAppAdminsModule.PresenterInterface, ManageAppAdminsModule.InteractorDelegateInterface {

    override lateinit var view: ManageAppAdminsModule.ViewInterface

    var loaderHelper = LoaderHelper()
    private val items = mutableListOf<ManageAppAdminsModule.AppUserItem>()
    private var query: String = ""

    override fun start() {
        loadMore()
    }

    /**
     * Here items is the page just received and shadows the field, so itemsLoaded and the empty
     * check count only this page. An empty first page shows the no-results message, while an empty
     * later page does not.
     */
    override fun didRetrieveItems(items: List<ManageAppAdminsModule.AppUserItem>, page: Int) {
        this.items.addAll(items)

        view.setUserItems(this.items)

        loaderHelper.page = page
        loaderHelper.alreadyLoading = false
        loaderHelper.itemsLoaded(items.size)

        if (loaderHelper.allLoaded) {
            view.hideListLoadingSpinner()
        }

        if (page == 1 && items.isEmpty()) {
            view.displayError(R.string.no_search_results)
        } else {
            view.hideError()
        }
    }

    /**
     * Clearing alreadyLoading without advancing the page lets the next loadMore retry the same
     * page.
     */
    override fun failureRetrieveItems(throwable: Throwable) {
        loaderHelper.alreadyLoading = false

        val errorRes = when(throwable) {
            is UnknownHostException -> R.string.no_internet_connection
            is ManageAppAdminsModule.QueryTermTooShort -> R.string.enter_more_symbols
            else -> R.string.general_error
        }

        view.displayError(errorRes)
    }

    override fun didItemUpdate(appUserItem: ManageAppAdminsModule.AppUserItem) {
        // An id that is not in the list is dropped, for example when a new query has already
        // cleared it.
        val index = items.indexOfFirst { it.id == appUserItem.id }
        if (index == -1) return

        items[index] = appUserItem

        view.setUserItems(items)
    }

    override fun failureItemUpdate(throwable: Throwable) {
        // Failed role updates are ignored
    }

    override fun loadMore() {
        if (!loaderHelper.allLoaded && !loaderHelper.alreadyLoading) {
            loaderHelper.alreadyLoading = true

            // For example, after page 2 has arrived, the next request asks for page 3.
            val nextPage = loaderHelper.page + 1
            val limit = loaderHelper.limit

            interactor.retrieveUserItems(nextPage, limit, query)
        }
    }

    override fun clickItem(position: Int) {
        val item = this.items[position]

        router.openProfile(item.id)
    }

    override fun toggleItem(position: Int) {
        val item = this.items[position]

        interactor.switchUserAppRole(item)
    }

    override fun reloadItems() {
        loaderHelper.reset()

        view.hideError()

        items.clear()

        start()
    }

    /**
     * Unlike reloadItems, this asks the view to empty its list, and it stores q before loadMore so
     * the first request already uses it.
     */
    override fun queryEntered(q: String) {
        loaderHelper.reset()

        this.items.clear()

        view.clearList()
        view.hideError()

        query = q

        loadMore()
    }
}
