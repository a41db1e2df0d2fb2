/*
 * Acts as both the view and the router for the module. It turns presenter calls into LiveData and
 * SingleLiveEvent values that a screen observes, and forwards UI actions, given as list positions,
 * back to the presenter. init builds the module once and starts loading the first page; onCleared
 * clears the interactor when the ViewModel is discarded. The list contents, the reports target and
 * spinner hiding use MutableLiveData, so a new observer receives their latest value.
 */
package im.grouvi.app.modules.settings.reportedGroups

import android.arch.lifecycle.MutableLiveData

import im.grouvi.app.entity.ReportedGroup
import im.grouvi.app.ui.SingleLiveEvent
import im.grouvi.app.viewmodels.BaseViewModel

class ReportedGroupsViewModel : BaseViewModel(), ReportedGroupsModule.ViewInterface,
        ReportedGroupsModule.RouterInterface {

    /**
     * Set by initModule inside init; calling any forwarding method before init throws.
     */
    override lateinit var presenter: ReportedGroupsModule.PresenterInterface

    var itemsLiveData: MutableLiveData<MutableList<ReportedGroupsModule.ReportedGroupItem>> =
            MutableLiveData()

    var openGroupLiveEvent: SingleLiveEvent<Long> = SingleLiveEvent()

    var showCheckMarkLiveEvent = SingleLiveEvent<Unit>()

    var showErrorLiveEvent = SingleLiveEvent<Int>()

    var showWarningLiveEvent = SingleLiveEvent<Int>()

    var showReportsLiveData: MutableLiveData<ReportedGroup> = MutableLiveData()

    var hideListLoadingSpinnerLiveEvent: MutableLiveData<Boolean> = MutableLiveData()

    fun init() {
        // Guards against repeated init calls rebuilding the module or starting the load again.
        if (inited) return
        inited = true

        ReportedGroupsModule.initModule(this, this)
        presenter.start()
    }

    override fun onCleared() {
        // Clears the interactor through the presenter before the base class cleanup runs.
        ReportedGroupsModule.destroyModule(this)

        super.onCleared()
    }

    override fun openGroup(groupId: Long) {
        openGroupLiveEvent.value = groupId
    }

    override fun hideListLoadingSpinner() {
        hideListLoadingSpinnerLiveEvent.value = true
    }

    override fun setReportedGroupItems(items: MutableList<ReportedGroupsModule
    .ReportedGroupItem>) {
        // Gets the presenter's own list, often the same reference each time; setValue still
        // notifies observers even when the value is unchanged.
        itemsLiveData.value = items
    }

    override fun displayError(error: Int) {
        showErrorLiveEvent.value = error
    }

    fun loadMore() {
        presenter.loadMore()
    }

    fun onItemClick(position: Int) {
        presenter.onReportedGroupItemClick(position)
    }

    fun deleteGroup(position: Int, reason: String) {
        presenter.onReportedGroupItemDeleteClick(position, reason)
    }

    override fun showCheckMark() {
        showCheckMarkLiveEvent.call()
    }

    fun deleteGroupReports(position: Int) {
        presenter.onDeleteGroupReportsClick(position)
    }

    override fun showReports(reportedGroup: ReportedGroup) {
        // Held as MutableLiveData, so the last chosen group stays stored and is delivered again to
        // any new observer.
        showReportsLiveData.value = reportedGroup
    }

    fun onShowReportsClicked(position: Int) {
        presenter.onShowReportsClicked(position)
    }

    override fun displayWarning(warning: Int) {
        showWarningLiveEvent.value = warning
    }
}
