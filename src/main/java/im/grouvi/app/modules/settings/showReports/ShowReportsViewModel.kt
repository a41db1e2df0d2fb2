/*
 * Android ViewModel that acts as both view and router for the reports module, turning presenter
 * calls into LiveData the screen observes. Items go out through itemsLiveData, while errors and
 * profile navigation go out as one-shot SingleLiveEvents. init builds the module once and starts
 * it, and onCleared tears it down.
 */
package im.grouvi.app.modules.settings.showReports

import android.arch.lifecycle.MutableLiveData

import im.grouvi.app.entity.Report
import im.grouvi.app.ui.SingleLiveEvent
import im.grouvi.app.viewmodels.BaseViewModel

class ShowReportsViewModel : BaseViewModel(),
        ShowReportsModule.ViewInterface,
        ShowReportsModule.RouterInterface {

    override fun getPresenter(): ShowReportsModule.PresenterInterface = presenter

    override fun setPresenter(presenter: ShowReportsModule.PresenterInterface) {
        this.presenter = presenter
    }

    private lateinit var presenter: ShowReportsModule.PresenterInterface

    var itemsLiveData: MutableLiveData<List<ShowReportsModule.ReportItem>> = MutableLiveData()

    var showErrorLiveEvent: SingleLiveEvent<Int> = SingleLiveEvent()

    var openProfileLiveEvent: SingleLiveEvent<Long> = SingleLiveEvent()


    /**
     * inited comes from BaseViewModel; the guard keeps repeat calls from wiring a second presenter
     * and fetching again.
     */
    fun init(reports: List<Report>) {
        if (inited) return
        inited = true

        // The view model is passed twice, as view and as router. presenter is only assigned inside
        // this call, so start must follow it.
        ShowReportsModule.initModule(this, this, reports)
        presenter.start()
    }

    fun onReportItemClicked(position: Int) {
        presenter.onReportItemClick(position)
    }

    override fun onCleared() {
        // Clears the interactor before the base class does its own cleanup.
        ShowReportsModule.destroyModule(this)
        super.onCleared()
    }

    override fun setReportItems(reportItems: List<ShowReportsModule.ReportItem>) {
        // Assigning value directly requires the main thread.
        itemsLiveData.value = reportItems
    }

    override fun displayError(error: Int) {
        showErrorLiveEvent.value = error
    }

    override fun openProfile(userId: Long) {
        openProfileLiveEvent.value = userId
    }

}
