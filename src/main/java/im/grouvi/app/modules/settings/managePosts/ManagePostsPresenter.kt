/*
 * Pages through posts matching a search query and deletes selected ones, pushing the results to a
 * view. loadMore asks the interactor for the next page, and the interactor answers through
 * didRetrieveItems or failureRetrieveItems, both of which clear the in-flight flag. Paging state
 * lives in a PostLoaderHelper, and loaded rows build up in items. reloadItems and queryEntered
 * reset both of these and the interactor's list before loading again.
 */
package im.grouvi.app.modules.settings.managePosts

import im.grouvi.app.R
import im.grouvi.app.entity.Post
import im.grouvi.app.modules.settings.managePosts.ManagePostsModule.PostItem
import im.grouvi.app.modules.settings.manageAppAdmins.ManageAppAdminsModule
import java.net.UnknownHostException

class ManagePostsPresenter(
    override val interactor: ManagePostsModule.InteractorInterface,
    override val router: ManagePostsModule.RouterInterface
) : ManagePostsModule.PresenterInterface,
        ManagePostsModule.InteractorDelegateInterface {

    override lateinit var view: ManagePostsModule.ViewInterface

    private val items = mutableListOf<PostItem>()
    private var query = ""
    var postLoaderHelper = PostLoaderHelper()

    override fun start() {
        loadMore()
    }

    override fun didRetrieveItems(items: List<PostItem>, page: Int) {
        // Clearing the flag before anything else lets the next loadMore send a request, unless
        // this page turned out to be the last.
        postLoaderHelper.alreadyLoading = false
        postLoaderHelper.page = page
        // A short page, such as 7 items against the limit of 20, marks the list as fully loaded,
        // so loadMore stops sending requests.
        postLoaderHelper.itemsLoaded(items.count())

        if (postLoaderHelper.allLoaded) {
            view.hideListLoadingSpinner()
        }

        // The empty-results message appears only when nothing was loaded before and this page is
        // also empty.
        if (this.items.isNullOrEmpty() && items.isNullOrEmpty()) {
            view.displayError(R.string.no_search_results)
        } else {
            view.hideError()
            this.items.addAll(items)
            // An empty page after earlier pages keeps the previous serial
            items.lastOrNull()?.let {
                postLoaderHelper.lastCountedSerial = it.countedSerial
            }
            view.setItems(this.items)
        }
    }

    override fun failureRetrieveItems(throwable: Throwable) {
        postLoaderHelper.alreadyLoading = false

        val i = when (throwable) {
            is UnknownHostException -> R.string.no_internet_connection
            is ManageAppAdminsModule.QueryTermTooShort -> R.string.enter_more_symbols
            else -> R.string.general_error
        }

        view.displayError(i)
    }

    override fun didItemDelete(item: PostItem) {
        // The item is found by id; an id that is no longer in the list is ignored.
        val pos = this.items.indexOfFirst { it.id == item.id }
        if (pos == -1) return
        this.items.removeAt(pos)
        view.setItems(this.items)
    }

    override fun failureItemDelete(throwable: Throwable) {
        view.displayError(if (throwable is UnknownHostException) R.string.no_internet_connection else R.string.general_error)
    }

    override fun loadMore() {
        if (!postLoaderHelper.allLoaded && !postLoaderHelper.alreadyLoading) {
            postLoaderHelper.alreadyLoading = true
            // The cursor is one below the last serial seen, or null on the first request, and the
            // page number counts up from 1.
            interactor.retrieveItems(
                postLoaderHelper.lastCountedSerial?.minus(1),
                postLoaderHelper.page + 1,
                postLoaderHelper.limit,
                query
            )
        }
    }

    override fun viewPost(position: Int) {
        interactor.getPost(position)?.let {
            router.openPost(it)
        }
    }

    override fun deleteItem(position: Int) {
        // The position indexes the presenter's own accumulated list, while viewPost hands its
        // position to the interactor.
        interactor.deleteItem(items[position])
    }

    override fun reloadItems() {
        postLoaderHelper.reset()
        view.hideError()
        items.clear()
        interactor.resetList()
        start()
    }

    override fun queryEntered(q: String) {
        postLoaderHelper.reset()
        items.clear()
        interactor.resetList()
        view.clearList()
        view.hideError()
        // The query is stored after the reset, so this loadMore sends the new term from page 1.
        query = q
        loadMore()
    }
}
