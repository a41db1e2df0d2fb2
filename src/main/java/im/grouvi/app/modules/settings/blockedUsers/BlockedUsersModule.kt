/*
 * Defines the contracts of a blocked-users screen split into view, presenter, router, interactor
 * and data manager, and wires them together. initModule builds a presenter around a new
 * interactor, links view and presenter both ways, makes the presenter the interactor's delegate
 * and gives the interactor a UsersManager as its data source. Requests flow from view to presenter
 * to interactor to data manager, and results come back through the delegate callbacks to the
 * presenter, which pushes them to the view. destroyModule must run when the view goes away so the
 * interactor can clear its work; start only launches the activity.
 */
package im.grouvi.app.modules.settings.blockedUsers

import android.content.Context
import android.content.Intent

import im.grouvi.app.entity.User
import im.grouvi.app.modules.settings.manageUsers.UsersManager
import im.grouvi.app.ui.extensions.AvatarInfo

import io.reactivex.Completable
import io.reactivex.Flowable

object BlockedUsersModule {

    interface ViewInterface {
        var presenter: PresenterInterface

        fun hideListLoadingSpinner()

        fun setBlockedUserItems(items: List<BlockedUserItem>)

        fun displayError(error: Int)

        fun displayWarning(warning: Int)

        fun showCheckMark()
    }

    interface PresenterInterface {
        var view: ViewInterface
        val interactor: InteractorInterface
        val router: RouterInterface

        fun start()

        fun loadMore()

        fun onUnblockUserClick(position: Int)

        fun onBlockedUserItemClick(position: Int)
    }

    interface RouterInterface {
        fun openProfile(userId: Long)
    }

    interface InteractorInterface {
        var delegate: InteractorDelegateInterface
        var dataManager: BlockedUsersManagerInterface

        /**
         * Returns nothing; the presenter expects the outcome through didRetrieveItems, with the
         * requested page echoed back, or through failureRetrieveItems.
         */
        fun retrieveBlockedUserItems(page: Int, limit: Int)

        fun unblockUser(userItem: BlockedUserItem)

        fun clear()
    }

    interface InteractorDelegateInterface {
        fun didRetrieveItems(items: List<BlockedUserItem>, page: Int)
        fun failureRetrieveItems(throwable: Throwable)
        fun didUnblockUser(userItem: BlockedUserItem)
        fun failureUnblockUser(throwable: Throwable)
    }

    interface BlockedUsersManagerInterface {
        fun getBlockedUsers(page: Int, limit: Int): Flowable<List<User>>
        fun unblockUser(userId: Long): Completable
    }

    data class BlockedUserItem(
            val id: Long,
            val fullName: String,
            val verified: Boolean,
            val avatarInfo: AvatarInfo
    )

    /**
     * The interactor's delegate and dataManager are assigned only after construction, so nothing
     * may call the interactor before this returns.
     */
    fun initModule(view: ViewInterface, router: RouterInterface) {
        val presenter = BlockedUsersPresenter(BlockedUsersInteractor(), router)
        val interactor = presenter.interactor

        view.presenter = presenter
        presenter.view = view

        interactor.delegate = presenter
        interactor.dataManager = UsersManager()
    }

    /**
     * Reaches the interactor through view.presenter, so it only works after initModule has set
     * that property.
     */
    fun destroyModule(view: ViewInterface) {
        view.presenter.interactor.clear()
    }

    fun start(context: Context) {
        val intent = Intent(context, BlockedUsersActivity::class.java)
        context.startActivity(intent)
    }

}
