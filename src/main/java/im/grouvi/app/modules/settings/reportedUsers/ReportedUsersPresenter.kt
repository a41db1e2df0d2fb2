/*
 * Drives a paged list of reported users. loadMore asks the interactor for the next page, and the
 * interactor answers through didRetrieveItems or failureRetrieveItems, which update the
 * accumulated list, the LoaderHelper paging state and the view. Block and unblock clicks pass the
 * item at a list position to the interactor. On success that item is dropped from the list and the
 * view is refreshed with a check mark; on failure a warning is shown. view is lateinit, so it must
 * be assigned before start or any callback runs.
 */
package im.grouvi.app.modules.settings.reportedUsers

import im.grouvi.app.R
import im.grouvi.app.entity.ReportedUser
import im.grouvi.app.modules.settings.manageAppAdmins.LoaderHelper

import java.net.UnknownHostException

class ReportedUsersPresenter(
    override val interactor: ReportedUsersModule.InteractorInterface,
    override val router: ReportedUsersModule.RouterInterface
) : ReportedUsersModule.PresenterInterface, ReportedUsersModule.InteractorDelegateInterface {

    override lateinit var view: ReportedUsersModule.ViewInterface

    private val items: MutableList<ReportedUsersModule.ReportedUserItem> = mutableListOf()
    var loaderHelper = LoaderHelper()

    override fun start() {
        loadMore()
    }

    override fun loadMore() {
        // Skips the request while one is already in flight or once everything is loaded, so
        // repeated scroll triggers send no duplicate requests.
        if (loaderHelper.allLoaded || loaderHelper.alreadyLoading) return
        loaderHelper.alreadyLoading = true
        // Asks for the page after the last recorded one, e.g. with page 2 stored it requests page
        // 3.
        interactor.retrieveReportedUserItems(loaderHelper.page + 1, loaderHelper.limit)
    }

    override fun didRetrieveItems(items: List<ReportedUsersModule.ReportedUserItem>, page: Int) {
        this.items.addAll(items)
        // The view gets the whole accumulated list, not just the new page.
        view.setReportedUserItems(this.items)
        loaderHelper.page = page
        loaderHelper.alreadyLoading = false
        // itemsLoaded receives the size of the new page only, and allLoaded is read right after
        // it.
        loaderHelper.itemsLoaded(items.size)
        if (loaderHelper.allLoaded) {
            view.hideListLoadingSpinner()
        }
        // The no-reports message appears only when the first page comes back empty.
        if (page == 1 && items.isEmpty()) view.displayError(R.string.settings_admin_groups_users_no_reports)
    }

    override fun failureRetrieveItems(throwable: Throwable) {
        // Clearing the flag lets a later loadMore retry the same page, since page was not
        // advanced.
        loaderHelper.alreadyLoading = false
        view.displayError(getErrorMessageId(throwable))
    }

    /**
     * UnknownHostException maps to the connection message, and every other throwable maps to the
     * generic error.
     */
    private fun getErrorMessageId(throwable: Throwable): Int {
        return if (throwable is UnknownHostException) R.string.no_connection_or_error_occurred
        else R.string.error
    }

    override fun onShowReportsClick(position: Int) {
        val user = interactor.reportedUser(position)
        router.showReports(user)
    }

    override fun onBlockUserClick(position: Int) {
        // position indexes this presenter's own accumulated list.
        interactor.blockUser(items[position])
    }

    override fun didBlockUser(userItem: ReportedUsersModule.ReportedUserItem) {
        // The item is removed by equality, so the callback must pass an item equal to the one in
        // the list.
        items.remove(userItem)
        view.showCheckMark()
        view.setReportedUserItems(items)
    }

    override fun failureBlockUser(throwable: Throwable) {
        view.displayWarning(getErrorMessageId(throwable))
    }

    override fun onUnblockUserClick(position: Int) {
        interactor.unblockUser(items[position])
    }

    override fun didUnblockUser(userItem: ReportedUsersModule.ReportedUserItem) {
        items.remove(userItem)
        view.showCheckMark()
        view.setReportedUserItems(items)
    }

    override fun failureUnblockUser(throwable: Throwable) {
        view.displayWarning(getErrorMessageId(throwable))
    }

    override fun onReportedUserItemClick(position: Int) {
        val user = interactor.reportedUser(position)
        router.openProfile(user)
    }
}
