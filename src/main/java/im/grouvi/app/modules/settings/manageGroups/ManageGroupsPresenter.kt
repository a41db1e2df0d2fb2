/*
 * Drives a paged, searchable list of groups. loadMore asks the interactor for the next page with
 * the current query, and the interactor answers through didRetrieveItems or failureRetrieveItems,
 * which update the shared items list and push it to the view. loaderHelper holds the page number
 * and loading flags, so only one page request runs at a time. queryEntered and reloadItems clear
 * the items and the loader state before loading again. Deletes go out through the interactor and
 * come back through didItemDelete. view is lateinit, so it must be assigned before start or any
 * callback.
 */
package im.grouvi.app.modules.settings.manageGroups

import im.grouvi.app.R
import im.grouvi.app.modules.settings.manageAppAdmins.LoaderHelper
import im.grouvi.app.modules.settings.manageAppAdmins.ManageAppAdminsModule
import java.net.UnknownHostException

class ManageGroupsPresenter(override val interactor: ManageGroupsModule.InteractorInterface, override val router: ManageGroupsModule.RouterInterface)
    : ManageGroupsModule.PresenterInterface, ManageGroupsModule.InteractorDelegateInterface {
    override lateinit var view: ManageGroupsModule.ViewInterface

    var loaderHelper = LoaderHelper()
    private val items = mutableListOf<ManageGroupsModule.GroupItem>()
    private var query = ""

    override fun start() {
        loadMore()
    }

    override fun didRetrieveItems(items: List<ManageGroupsModule.GroupItem>, page: Int) {
        // New results are appended, and the view always receives the same mutable list instance.
        this.items.addAll(items)
        view.setGroupItems(this.items)
        loaderHelper.page = page
        loaderHelper.alreadyLoading = false
        // This is the size of the batch just received, not of the whole list.
        loaderHelper.itemsLoaded(items.size)

        if (loaderHelper.allLoaded) {
            view.hideListLoadingSpinner()
        }

        // Only an empty first page counts as "no results"; an empty later page just hides the
        // error.
        if (page == 1 && items.isEmpty()) {
            view.displayError(R.string.no_search_results)
        } else {
            view.hideError()
        }
    }

    override fun failureRetrieveItems(throwable: Throwable) {
        // Clearing the flag lets loadMore retry, and since page was not advanced the retry asks
        // for the same page.
        loaderHelper.alreadyLoading = false
        val i = when (throwable) {
            is UnknownHostException -> R.string.no_internet_connection
            is ManageAppAdminsModule.QueryTermTooShort -> R.string.enter_more_symbols
            else -> R.string.general_error
        }
        view.displayError(i)
    }

    override fun didItemDelete(groupItem: ManageGroupsModule.GroupItem) {
        val index = items.indexOfFirst { it.id == groupItem.id }
        // The list may have been reloaded since the delete was requested
        if (index != -1) {
            items.removeAt(index)
        }
        view.setGroupItems(items)
    }

    override fun failureItemDelete(throwable: Throwable) {
        val i = when (throwable) {
            is UnknownHostException -> R.string.no_internet_connection
            else -> R.string.general_error
        }
        view.displayError(i)
    }

    override fun loadMore() {
        // Stops duplicate requests from repeated scroll callbacks and stops paging past the last
        // page.
        if (loaderHelper.allLoaded || loaderHelper.alreadyLoading)
            return
        loaderHelper.alreadyLoading = true
        // For example, after page 2 has arrived this requests page 3.
        interactor.retrieveGroupItems(loaderHelper.page + 1, loaderHelper.limit, query)
    }

    override fun clickItem(position: Int) {
        // position indexes items directly, so a position outside the list throws.
        val groupItem = items[position]
        router.openGroup(groupItem.id)
    }

    override fun deleteItem(position: Int) {
        interactor.deleteGroup(items[position])
    }

    override fun reloadItems() {
        loaderHelper.reset()
        view.hideError()
        items.clear()
        start()
    }

    override fun queryEntered(q: String) {
        loaderHelper.reset()
        items.clear()
        view.clearList()
        view.hideError()
        // The query is stored before loadMore so the new request uses it.
        query = q
        loadMore()
    }

}
