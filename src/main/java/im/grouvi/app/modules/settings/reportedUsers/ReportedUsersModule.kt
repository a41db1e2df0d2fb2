/*
 * Defines the contracts between the view, presenter, interactor, router and data manager of the
 * reported users screen, plus the item type shown in the list. initModule wires one set of these
 * together, start opens the screen's activity, and destroyModule stops the interactor's pending
 * requests. The view calls the presenter, the presenter drives the interactor, and the interactor
 * answers through its delegate.
 */
package im.grouvi.app.modules.settings.reportedUsers

import android.content.Context
import android.content.Intent
import im.grouvi.app.entity.ReportedUser
import im.grouvi.app.modules.settings.manageUsers.UsersManager
import im.grouvi.app.ui.extensions.AvatarInfo
import io.reactivex.Completable
import io.reactivex.Flowable

object ReportedUsersModule {

    interface ViewInterface {
        var presenter: PresenterInterface

        fun displayError(error: Int)
        fun hideListLoadingSpinner()
        fun setReportedUserItems(items: List<ReportedUserItem>)
        fun showCheckMark()
        fun displayWarning(warning: Int)
    }

    interface PresenterInterface {
        var view: ViewInterface

        val router: RouterInterface
        val interactor: InteractorInterface

        fun start()
        fun onReportedUserItemClick(position: Int)
        fun onShowReportsClick(position: Int)
        fun onBlockUserClick(position: Int)
        fun onUnblockUserClick(position: Int)
        fun loadMore()
    }

    interface InteractorInterface {
        var delegate: InteractorDelegateInterface
        var dataManager: ReportedUsersManagerInterface

        fun clear()
        fun reportedUser(position: Int): ReportedUser

        fun retrieveReportedUserItems(page: Int, limit: Int)

        fun blockUser(reportedUserItem: ReportedUserItem)
        fun unblockUser(reportedUserItem: ReportedUserItem)
    }

    interface InteractorDelegateInterface {
        /**
         * The page is the same number that was passed to retrieveReportedUserItems.
         */
        fun didRetrieveItems(items: List<ReportedUserItem>, page: Int)
        fun failureRetrieveItems(throwable: Throwable)

        fun didBlockUser(userItem: ReportedUserItem)
        fun failureBlockUser(throwable: Throwable)
        fun didUnblockUser(userItem: ReportedUserItem)
        fun failureUnblockUser(throwable: Throwable)

    }

    interface RouterInterface {
        fun openProfile(reportedUser: ReportedUser)
        fun showReports(reportedUser: ReportedUser)
    }

    interface ReportedUsersManagerInterface {
        fun getReportedUsers(page: Int, limit: Int): Flowable<List<ReportedUser>>
        fun blockUser(userId: Long): Completable
        fun unblockUser(userId: Long): Completable
    }

    /**
     * Must run before the presenter is used, because the interactor's delegate and dataManager are
     * lateinit and throw if read before these assignments. The presenter itself becomes the
     * delegate, so interactor results flow back to it.
     */
    fun initModule(view: ViewInterface, router: RouterInterface) {
        val interactor = ReportedUsersInteractor()
        val presenter = ReportedUsersPresenter(interactor,router)
        view.presenter = presenter
        presenter.view = view
        interactor.delegate = presenter
        interactor.dataManager = UsersManager()
    }

    fun start(context: Context) {
        context.startActivity(Intent(context,ReportedUsersActivity::class.java))
    }

    fun destroyModule(view: ViewInterface) {
        // Reaches the interactor through view.presenter, so it needs initModule to have run for
        // this view.
        view.presenter.interactor.clear()
    }

    /**
     * Equality and hashing cover all four fields, including avatarInfo.
     */
    data class ReportedUserItem(val id: Long, val fullName: String, val verified: Boolean, val avatarInfo: AvatarInfo)
}
