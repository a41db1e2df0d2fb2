/*
 * Builds an article-authors list screen from view, presenter, interactor and data manager pieces,
 * and declares the contracts between them. initModule creates the interactor and presenter, links
 * each to its neighbours in both directions, and then starts the interactor's author-update
 * subscription. Data flows from the manager's Flowable through the interactor to the presenter
 * through the delegate callbacks, and the presenter pushes AuthorItem lists back to the view.
 * destroyModule reaches the interactor through the view's presenter, so it needs initModule to
 * have run for that view first.
 */
package im.grouvi.app.modules.settings.manageArticleAuthors

import android.content.Context
import android.content.Intent

import im.grouvi.app.entity.User
import im.grouvi.app.ui.extensions.AvatarInfo

import io.reactivex.Flowable

import rx.Subscription

object ArticleAuthorsModule {
    fun initModule(view: ViewInterface, router: RouterInterface) {
        val interactor = ArticleAuthorsInteractor()
        val presenter = ArticleAuthorsPresenter(interactor, router)
        view.presenter = presenter
        presenter.view = view
        interactor.delegate = presenter
        interactor.dataManager = ArticleAuthorsManager()
        // The subscription is started only after the delegate and the data manager have been
        // assigned.
        interactor.subscribeToAuthorUpdates()
    }

    fun destroyModule(view: ViewInterface) {
        // Reads view.presenter, which the view model declares lateinit, so calling this for a view
        // that never went through initModule throws.
        view.presenter.interactor.clear()
    }

    fun start(context: Context) {
        context.startActivity(Intent(context, ArticleAuthorsActivity::class.java))
    }

    interface ViewInterface {
        var presenter: PresenterInterface

        fun setAuthorItems(items: List<AuthorItem>)
        fun hideListLoadingSpinner()
        fun displayError(error: Int)
        fun showCheckMark()
    }

    interface PresenterInterface {
        var view: ViewInterface
        val router: RouterInterface
        val interactor: InteractorInterface

        fun start()
        fun onAuthorItemClick(position: Int)
        fun onEditAuthorClick(position: Int)
        fun loadMore()
    }

    interface InteractorInterface {
        var delegate: InteractorDelegateInterface
        var dataManager: PostAuthorsManagerInterface

        fun retrieveAuthorItems(page: Int, limit: Int)
        fun articleAuthor(position: Int): User
        fun subscribeToAuthorUpdates()
        fun clear()
    }

    interface RouterInterface {
        fun openProfile(articleAuthor: User)
        fun editAuthor(articleAuthor: User)
    }

    interface InteractorDelegateInterface {
        /**
         * The page value comes back from the request, and the presenter stores it as the last page
         * loaded.
         */
        fun didRetrieveItems(items: List<AuthorItem>, page: Int)
        fun failureRetrieveItems(throwable: Throwable)
        fun updatedAuthorItem(authorItem: AuthorItem)
    }

    interface PostAuthorsManagerInterface {
        fun getArticleAuthors(page: Int, limit: Int): Flowable<List<User>>
        fun subscribeToAuthorUpdates(listener: AuthorUpdatesListener): Subscription
    }

    interface AuthorUpdatesListener {
        fun onAuthorUpdated(author: User)
    }

    data class AuthorItem(val id: Long, val fullName: String, val verified: Boolean, val avatarInfo: AvatarInfo,
                          val editable: Boolean)
}
