/*
 * Defines and wires the users list module. initModule creates the interactor and presenter, links
 * the view and presenter both ways, makes the presenter the interactor's delegate and gives it a
 * UsersManager as data source. destroyModule reaches the interactor through view.presenter, so it
 * only works on a view that initModule has already set up. Calls go from view to presenter, then
 * to interactor and data manager, and results come back through the delegate interface.
 */
package im.grouvi.app.modules.settings.manageUsers

import android.content.Context
import android.content.Intent

import im.grouvi.app.entity.User
import im.grouvi.app.ui.extensions.AvatarInfo

import io.reactivex.Completable
import io.reactivex.Flowable

/**
 * This object defines the MVP components to manage the application users
 *
 * It is also used for users search
 */
object ManageUsersModule {

    /** This method is in charge of building the ManageUsers MVP Module */
    fun initModule(view: ViewInterface, router: RouterInterface, searchModeEnabled: Boolean) {
        val interactor = ManageUsersInteractor()
        val presenter = ManageUsersPresenter(interactor, router)

        view.presenter = presenter
        presenter.view = view

        interactor.delegate = presenter
        interactor.dataManager = UsersManager()

        // The same interactor class serves both screens; only this flag makes it reject queries
        // under three characters.
        if(searchModeEnabled) {
            interactor.enableSearchMode()
        }
    }

    /** This method destroys the ManageUsers MVP Module */
    fun destroyModule(view: ViewInterface) {
        view.presenter.interactor.clear()
    }

    /**
     * Only chooses the activity: true opens SearchUsersActivity, false (the default) opens
     * ManageUsersActivity. No module is built here.
     */
    fun start(context: Context, searchModeEnabled: Boolean = false) {
        if (searchModeEnabled) {
            context.startActivity(Intent(context, SearchUsersActivity::class.java))
        } else {
            context.startActivity(Intent(context, ManageUsersActivity::class.java))
        }
    }

    interface ViewInterface {
        var presenter: PresenterInterface

        fun clearList()
        fun setItems(items: List<UserItem>)
        fun hideListLoadingSpinner()
        fun displayError(error: Int)
        fun hideError()
    }

    interface PresenterInterface {
        val interactor: ManageUsersModule.InteractorInterface
        val router: RouterInterface

        var view: ViewInterface

        fun start()
        fun loadMore()

        fun toggleVerify(userItem: UserItem)
        fun toggleBlock(userItem: UserItem)

        fun queryEntered(q: String)
        fun reloadItems()
    }

    interface RouterInterface {
        fun openProfile(userId: Long)
    }

    interface InteractorInterface {
        var delegate: InteractorDelegateInterface
        var dataManager: ManageUsersModule.UsersManagerInterface

        /** This method cancels the interactor's pending subscriptions */
        fun clear()

        /** This method enables the search mode where queries shorter than three characters are rejected */
        fun enableSearchMode()

        /**
         * The default is an empty query, which search mode rejects as too short.
         */
        fun retrieveItems(page: Int, limit: Int, query: String = "")
        fun toggleVerify(userItem: UserItem)
        fun toggleBlock(userItem: UserItem)
    }

    /**
     * Retrieve results come back through the first pair and toggle results through the second; the
     * presenter receives them, as wired in initModule.
     */
    interface InteractorDelegateInterface {
        fun didRetrieveItems(items: List<UserItem>, page: Int)
        fun failureRetrieveItems(throwable: Throwable)

        fun didItemUpdate(userItem: UserItem)
        fun failureItemUpdate(throwable: Throwable)
    }

    interface UsersManagerInterface {
        /**
         * Returns a Flowable, so the interactor passes each list it emits to the delegate with the
         * same page number.
         */
        fun getUsers(page: Int, limit: Int, query: String = ""): Flowable<List<User>>

        fun verifyUser(userId: Long): Completable
        fun unverifyUser(userId: Long): Completable
        fun blockUser(userId: Long): Completable
        fun unblockUser(userId: Long): Completable
    }

    /**
     * verified and blocked are vars because the interactor flips them in place after a successful
     * toggle. As a data class, its equals and hashCode include them, so after a toggle an item no
     * longer equals a copy taken before it.
     */
    data class UserItem(val id: Long, val fullName: String, var verified: Boolean = false,
                        var avatarInfo: AvatarInfo, var blocked: Boolean = false)
}
