/*
 * Serves as both view and router of the module. It turns presenter calls into LiveData values for
 * the UI to observe and forwards UI actions to the presenter by list position. init wires the
 * module once and starts the presenter, and onCleared tears the module down before the base
 * cleanup. One-shot signals use SingleLiveEvent. The item list, reports and spinner state use
 * MutableLiveData, which replays its last value to new observers.
 */
package im.grouvi.app.modules.settings.reportedUsers

import android.arch.lifecycle.MutableLiveData

import im.grouvi.app.entity.ReportedUser
import im.grouvi.app.ui.SingleLiveEvent
import im.grouvi.app.viewmodels.BaseViewModel

import kotlin.Unit

class ReportedUsersViewModel : BaseViewModel(), ReportedUsersModule.ViewInterface, ReportedUsersModule.RouterInterface {

    override lateinit var presenter: ReportedUsersModule.PresenterInterface

    var itemsLiveData: MutableLiveData<List<ReportedUsersModule.ReportedUserItem>> = MutableLiveData()
    var openProfileLiveEvent: SingleLiveEvent<Long> = SingleLiveEvent()
    var showCheckMarkLiveEvent: SingleLiveEvent<Unit> = SingleLiveEvent()
    var showErrorLiveEvent: SingleLiveEvent<Int> = SingleLiveEvent()
    var showWarningLiveEvent: SingleLiveEvent<Int> = SingleLiveEvent()
    var showReportsLiveData: MutableLiveData<ReportedUser> = MutableLiveData()
    var hideListLoadingSpinnerLiveEvent: MutableLiveData<Boolean> = MutableLiveData()

    fun init() {
        // The guard keeps repeated init calls, e.g. after a configuration change, from rebuilding
        // the module and reloading the first page.
        if (inited) return
        inited = true
        // presenter is lateinit and used on the next line, so this call has to assign it first.
        ReportedUsersModule.initModule(this, this)
        presenter.start()
    }

    fun loadMore() {
        presenter.loadMore()
    }

    fun onItemClick(position: Int) {
        presenter.onReportedUserItemClick(position)
    }

    fun onShowReportsClick(position: Int) {
        presenter.onShowReportsClick(position)
    }

    fun onBlockUserClick(position: Int) {
        presenter.onBlockUserClick(position)
    }

    fun onUnblockUserClick(position: Int) {
        presenter.onUnblockUserClick(position)
    }

    override fun onCleared() {
        ReportedUsersModule.destroyModule(this)
        super.onCleared()
    }

    override fun hideListLoadingSpinner() {
        // This MutableLiveData keeps holding true, so observers that subscribe later still receive
        // it.
        hideListLoadingSpinnerLiveEvent.value = true
    }

    override fun setReportedUserItems(items: List<ReportedUsersModule.ReportedUserItem>) {
        // LiveData.setValue must be called on the main thread.
        itemsLiveData.value = items
    }

    override fun displayError(error: Int) {
        showErrorLiveEvent.value = error
    }

    override fun displayWarning(warning: Int) {
        showWarningLiveEvent.value = warning
    }

    override fun showCheckMark() {
        showCheckMarkLiveEvent.call()
    }

    override fun showReports(reportedUser: ReportedUser) {
        showReportsLiveData.value = reportedUser
    }

    override fun openProfile(reportedUser: ReportedUser) {
        // Only the user's id is emitted, not the whole ReportedUser.
        openProfileLiveEvent.value = reportedUser.id
    }
}
