/*
 * Holds the list of authors built up so far and the paging state, asks the interactor for the next
 * page, and renders the results through the view. LoaderHelper gates paging: a request goes out
 * only when more pages remain and none is pending, and both delegate callbacks clear the pending
 * flag. Clicks map a list position to a User through the interactor and pass it to the router. The
 * view must be assigned before any delegate callback arrives, because it is lateinit.
 */
package im.grouvi.app.modules.settings.manageArticleAuthors

import im.grouvi.app.R
import im.grouvi.app.modules.settings.manageAppAdmins.LoaderHelper

import java.net.UnknownHostException

class ArticleAuthorsPresenter(override val interactor: ArticleAuthorsModule.InteractorInterface,
                              override val router: ArticleAuthorsModule.RouterInterface)
    : ArticleAuthorsModule.PresenterInterface, ArticleAuthorsModule.InteractorDelegateInterface {
    override lateinit var view: ArticleAuthorsModule.ViewInterface

    var loaderHelper = LoaderHelper()
    private val items = mutableListOf<ArticleAuthorsModule.AuthorItem>()

    override fun start() {
        loadMore()
    }

    override fun loadMore() {
        // For example, after page 2 has loaded, this asks for page 3. A second call made while
        // that request is still pending does nothing.
        if (!loaderHelper.allLoaded && !loaderHelper.alreadyLoading) {
            loaderHelper.alreadyLoading = true
            interactor.retrieveAuthorItems(loaderHelper.page + 1, loaderHelper.limit)
        }
    }

    override fun onAuthorItemClick(position: Int) {
        val articleAuthor = interactor.articleAuthor(position)
        router.openProfile(articleAuthor)
    }

    override fun onEditAuthorClick(position: Int) {
        val articleAuthor = interactor.articleAuthor(position)
        router.editAuthor(articleAuthor)
    }

    override fun didRetrieveItems(items: List<ArticleAuthorsModule.AuthorItem>, page: Int) {
        this.items.addAll(items)
        // Sends the whole accumulated list, not just the new page, and it is the same mutable
        // instance each time.
        view.setAuthorItems(this.items)
        loaderHelper.page = page
        loaderHelper.alreadyLoading = false
        // Passes only this page's count, because the parameter shadows the field.
        loaderHelper.itemsLoaded(items.size)
        if (loaderHelper.allLoaded) {
            view.hideListLoadingSpinner()
        }
    }

    override fun failureRetrieveItems(throwable: Throwable) {
        // The page number is not advanced, so the next loadMore retries the same page.
        loaderHelper.alreadyLoading = false
        view.displayError(getErrorMessageId(throwable))
    }

    /**
     * A failed host lookup maps to the no-connection message, and every other error maps to the
     * generic one.
     */
    private fun getErrorMessageId(throwable: Throwable): Int = when (throwable) {
        is UnknownHostException -> R.string.no_connection_or_error_occurred
        else -> R.string.error
    }

    override fun updatedAuthorItem(authorItem: ArticleAuthorsModule.AuthorItem) {
        // Items are matched by id. An author who is not in the pages loaded so far is ignored, and
        // no check mark is shown.
        val index = items.indexOfFirst { it.id == authorItem.id }
        if (index >= 0 && items.size >= index) {
            // Removing and then inserting at the same index keeps the updated author in its place
            // in the list.
            items.removeAt(index)
            items.add(index, authorItem)
            view.setAuthorItems(items)
            view.showCheckMark()
        }
    }
}
