package im.grouvi.app.modules.settings.manageAppAdmins

import android.content.Context
import android.content.Intent
import android.support.annotation.StringRes
import im.grouvi.app.entity.User
import im.grouvi.app.ui.extensions.AvatarInfo
import io.reactivex.Completable
import io.reactivex.Flowable

/**
 * Builds and connects the view, presenter, interactor and router of the app admin management
 * screen.
 */
object ManageAppAdminsModule {



    interface ViewInterface {



        fun setUserItems(items: List<AppUserItem>)

        fun clearList()

        fun displayError(@StringRes error: Int)

        fun hideError()

        fun hideListLoadingSpinner()



        var presenter: PresenterInterface

    }



    interface PresenterInterface {



        var view: ViewInterface

        val interactor: InteractorInterface

        val router: RouterInterface

        fun start()

        fun reloadItems()

        fun loadMore()

        fun clickItem(position: Int)

        fun toggleItem(position: Int)

        fun queryEntered(q: String)

    }



    interface InteractorInterface {



        var delegate: InteractorDelegateInterface

        var dataManager: UsersManagerInterface



        /**
         * The query defaults to empty. In search mode an empty query is rejected as too short.
         */
        fun retrieveUserItems(page: Int, limit: Int, query: String = "")

        fun switchUserAppRole(appUserItem: AppUserItem)

        fun clear()

        fun enableSearchMode()

    }



    interface InteractorDelegateInterface {

        fun didRetrieveItems(items: List<AppUserItem>, page: Int)

        fun failureRetrieveItems(throwable: Throwable)

        fun didItemUpdate(appUserItem: AppUserItem)

        fun failureItemUpdate(throwable: Throwable)

    }



    interface RouterInterface {



        fun openProfile(userId: Long)

    }



    interface UsersManagerInterface {

        fun getUsers(page: Int, limit: Int, query: String = ""): Flowable<List<User>>

        /**
         * adminize grants the admin role to a user, and memberize takes it away again.
         */
        fun adminize(userId: Long): Completable

        fun memberize(userId: Long): Completable

    }



    /**
     * Raised when a search query is shorter than three characters.
     */
    class QueryTermTooShort(): Throwable()



    /**
     * An item that describes a user of the app, to be used
     * in the `RecyclerView`.
     *
     * @param id The user ID.
     * @param fullName The full name of the user, to be used for the view and avatar.
     * @param verified Whether the user is verified or not.
     * @param avatarInfo The avatar info of the user.
     * @param isAdmin Whether or not the user is an admin.
     */
    data class AppUserItem(
        val id: Long,
        val fullName: String,
        val verified: Boolean,
        val avatarInfo: AvatarInfo,
        var isAdmin: Boolean
    )



    /**
     * Every link between view, presenter and interactor is set before anything can run. Search
     * mode is switched on last, after the interactor is fully wired.
     */
    fun initModule(view: ViewInterface, router: RouterInterface, searchModeEnabled: Boolean) {

        val interactor: InteractorInterface = ManageAppAdminsInteractor()
        val presenter = ManageAppAdminsPresenter(interactor, router)

        view.presenter = presenter
        presenter.view = view
        interactor.delegate = presenter
        /**
         * The interactor always talks to UsersManager when the module is built here.
         */
        interactor.dataManager = UsersManager()

        if (searchModeEnabled) {
            interactor.enableSearchMode()
        }

    }

    /**
     * Only cancels the interactor's pending requests. The view must have passed through initModule
     * so its presenter is set.
     */
    fun destroyModule(view: ViewInterface) {
        view.presenter.interactor.clear()
    }

    /**
     * Picks the activity to open. Without the flag, the plain management screen opens instead of
     * the search one.
     */
    fun start(context: Context, searchModeEnabled: Boolean = false) {

        if (searchModeEnabled) {
            context.startActivity(Intent(context, SearchAppAdminsActivity::class.java))
        } else {
            context.startActivity(Intent(context, ManageAppAdminsActivity::class.java))
        }

    }

}
