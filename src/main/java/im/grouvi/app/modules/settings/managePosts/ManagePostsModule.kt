/*
 * Defines the contracts between the view, presenter, interactor, data manager and router of the
 * manage-posts screen, plus the PostItem display model. initModule builds the interactor and
 * presenter, links the view and presenter both ways, and makes the presenter the interactor's
 * delegate, with ManagePostsManager as both data source and deletion listener. destroyModule
 * reaches the interactor through the view's presenter to release its subscriptions. start opens
 * either the search activity or the plain list activity.
 */
package im.grouvi.app.modules.settings.managePosts

import android.content.Context
import android.content.Intent

import im.grouvi.app.entity.Post

import io.reactivex.Completable
import io.reactivex.Flowable

import java.util.Date

object ManagePostsModule {

    interface ViewInterface {
        var presenter: PresenterInterface

        fun setItems(items: List<PostItem>)

        fun displayError(error: Int)
        fun hideError()

        fun hideListLoadingSpinner()

        fun clearList()
    }

    interface PresenterInterface {
        var view: ViewInterface

        val interactor: InteractorInterface

        val router: RouterInterface

        fun queryEntered(q: String)
        fun viewPost(position: Int)
        fun deleteItem(position: Int)

        fun loadMore()
        fun reloadItems()

        fun start()
    }

    interface InteractorInterface {
        var delegate: InteractorDelegateInterface
        var dataManager: PostManagerInterface
        var postDeletedListener: PostDeletedListener

        fun enableSearchMode()
        fun deleteItem(postItem: PostItem)

        /**
         * With these defaults, a caller that omits the query gets an empty string, which the
         * manager routes to the listing endpoint.
         */
        fun retrieveItems(toCountedSerial: Long? = null, page: Int, limit: Int, query: String = "")
        fun getPost(position: Int): Post?

        fun resetList()

        fun clear()
    }

    interface PostManagerInterface {
        fun getPosts(toCountedSerial: Long? = null, page: Int = 0, limit: Int, query: String = ""): Flowable<List<Post>>
        fun deletePost(postId: Long): Completable
    }

    interface PostDeletedListener {
        fun onPostDeleted()
    }

    interface RouterInterface {
        fun openPost(post: Post)
    }

    interface InteractorDelegateInterface {
        fun didRetrieveItems(items: List<PostItem>, page: Int)
        fun failureRetrieveItems(throwable: Throwable)

        fun didItemDelete(item: PostItem)
        fun failureItemDelete(throwable: Throwable)
    }

    /**
     * Built by the interactor from a Post's serverId, countedSerial, title, imageUrl and
     * createdAt; only avatarThumb can be changed later.
     */
    data class PostItem (
            val id: Long,
            val countedSerial: Long,
            val title: String,
            var avatarThumb: String? = null,
            val date: Date
    )

    fun initModule(view: ViewInterface, router: RouterInterface, searchModeEnabled: Boolean) {
        val interactor = ManagePostsInteractor()
        val presenter = ManagePostsPresenter(interactor, router)

        view.presenter = presenter
        presenter.view = view

        /**
         * These assignments must finish before any interactor call, because reading an unset
         * lateinit property throws UninitializedPropertyAccessException.
         */
        interactor.delegate = presenter
        interactor.dataManager = ManagePostsManager
        interactor.postDeletedListener = ManagePostsManager

        // In search mode the interactor rejects queries shorter than three characters.
        if (searchModeEnabled) {
            interactor.enableSearchMode()
        }
    }

    fun destroyModule(view: ViewInterface) {
        // Relies on view.presenter having been set by initModule; after clear, the interactor's
        // CompositeSubscription accepts no new subscriptions.
        view.presenter.interactor.clear()
    }

    /**
     * With the default false, this opens the plain list activity.
     */
    fun start(context: Context, searchModeEnabled: Boolean = false) {
        if (searchModeEnabled) {
            context.startActivity(Intent(context, ManagePostsSearchActivity::class.java))
        } else {
            context.startActivity(Intent(context, ManagePostsActivity::class.java))
        }
    }
}
