/*
 * Keeps the accumulated list of reported groups, pages through it with a LoaderHelper, and turns
 * interactor callbacks into view updates. User actions arrive as list positions, are mapped to
 * items in the local list and passed to the interactor or router. A successful deletion removes
 * the item locally and sends the list again. Errors become string resource ids, with a separate
 * message for a missing network.
 */
package im.grouvi.app.modules.settings.reportedGroups

import im.grouvi.app.R
import im.grouvi.app.entity.ReportedGroup
import im.grouvi.app.modules.settings.manageAppAdmins.LoaderHelper

import java.net.UnknownHostException

class ReportedGroupsPresenter(override val interactor: ReportedGroupsModule.InteractorInterface,
                              override val router: ReportedGroupsModule.RouterInterface)
    : ReportedGroupsModule.PresenterInterface, ReportedGroupsModule.InteractorDelegateInterface {

    override lateinit var view: ReportedGroupsModule.ViewInterface

    /**
     * Grows by one batch per page, and this same instance is handed to the view, so the view and
     * the presenter share it.
     */
    private val items = ArrayList<ReportedGroupsModule.ReportedGroupItem>()
    var loaderHelper = LoaderHelper()

    override fun start() {
        loadMore()
    }

    override fun loadMore() {
        // Skips the request when all pages are loaded or one is already running, so repeated
        // scroll triggers don't fetch the same page twice.
        if (!loaderHelper.allLoaded && !loaderHelper.alreadyLoading) {
            loaderHelper.alreadyLoading = true

            // Asks for the page after the last one stored: if page is 2 after two loads, this
            // requests page 3 with the helper's limit.
            interactor.retrieveReportedGroupItems(loaderHelper.page +
                    1, loaderHelper.limit)
        }
    }

    override fun didRetrieveItems(items: List<ReportedGroupsModule.ReportedGroupItem>, page: Int) {
        this.items.addAll(items)
        view.setReportedGroupItems(this.items)
        loaderHelper.page = page
        loaderHelper.alreadyLoading = false
        // Here items is the parameter, meaning only this batch, so its size is what the helper
        // sees rather than the accumulated total.
        loaderHelper.itemsLoaded(items.size)
        if (loaderHelper.allLoaded) {
            view.hideListLoadingSpinner()
        }
        // The empty-state message appears only when the first page is empty; an empty later page
        // shows nothing.
        if (page == 1 && items.isEmpty()) {
            view.displayError(R.string.settings_admin_groups_users_no_reports)
        }
    }

    override fun failureRetrieveItems(throwable: Throwable) {
        // The page number was not advanced, so clearing the flag lets a later loadMore retry the
        // same page.
        loaderHelper.alreadyLoading = false
        view.displayError(getErrorMessageId(throwable))
    }

    override fun didDeleteGroup(groupItem: ReportedGroupsModule.ReportedGroupItem) {
        // Removal uses data class equality, so it drops the first entry whose id, title and
        // thumbnail all match.
        items.remove(groupItem)
        view.showCheckMark()
        view.setReportedGroupItems(items)
    }

    override fun failureDeleteGroup(throwable: Throwable) {
        view.displayWarning(getErrorMessageId(throwable))
    }

    private fun getErrorMessageId(throwable: Throwable): Int {
        // An UnknownHostException maps to the connection message; any other Throwable maps to the
        // generic error.
        return if (throwable is UnknownHostException) R.string
                .no_connection_or_error_occurred else R.string.error
    }

    override fun onReportedGroupItemClick(position: Int) {
        // The position indexes the local list; an out-of-range value throws
        // IndexOutOfBoundsException.
        router.openGroup(items[position].id)
    }

    override fun onReportedGroupItemDeleteClick(position: Int, reason: String) {
        interactor.deleteReportedGroup(items[position], reason)
    }

    override fun onDeleteGroupReportsClick(position: Int) {
        interactor.deleteGroupReports(items[position])
    }

    override fun didDeleteGroupReports(groupItem: ReportedGroupsModule.ReportedGroupItem) {
        items.remove(groupItem)
        view.showCheckMark()
        view.setReportedGroupItems(items)
    }

    override fun failureDeleteGroupReports(throwable: Throwable) {
        view.displayWarning(getErrorMessageId(throwable))
    }

    override fun onShowReportsClicked(position: Int) {
        // The full entity comes from the interactor at the same position, because the local list
        // holds only ReportedGroupItem values.
        val group: ReportedGroup = interactor.reportedGroup(position)
        router.showReports(group)
    }
}
