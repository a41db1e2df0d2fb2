/*
 * Presenter for the reports screen. start asks the interactor for reports. A successful result is
 * cached and pushed to the view, and a failure shows one generic error string. A tap is turned
 * from a list position into the reporter's id for the router.
 */
package im.grouvi.app.modules.settings.showReports

import im.grouvi.app.R

class ShowReportsPresenter(
        private val interactor: ShowReportsModule.InteractorInterface,
        private val router: ShowReportsModule.RouterInterface
) : ShowReportsModule.PresenterInterface, ShowReportsModule.InteractorDelegateInterface {

    private lateinit var view: ShowReportsModule.ViewInterface
    /**
     * Positions given to onReportItemClick index into this list, which grows with each delivered
     * batch.
     */
    val reportItems: MutableList<ShowReportsModule.ReportItem> = mutableListOf()


    override fun getInteractor(): ShowReportsModule.InteractorInterface = interactor

    override fun getRouter(): ShowReportsModule.RouterInterface = router

    override fun getView(): ShowReportsModule.ViewInterface = view

    override fun setView(view: ShowReportsModule.ViewInterface) {
        this.view = view
    }

    override fun start() {
        interactor.retrieveReports()
    }

    override fun didRetrieveReportItems(reportItems: List<ShowReportsModule.ReportItem>) {
        this.reportItems.addAll(reportItems)
        view.setReportItems(reportItems)
    }

    override fun failureRetrieveReportItems(throwable: Throwable) {
        // The throwable is not inspected; every failure maps to the same string resource.
        view.displayError(R.string.error)
    }

    override fun onReportItemClick(position: Int) {
        // A position outside the cached list throws IndexOutOfBoundsException.
        router.openProfile(userId = reportItems[position].reporter.id)
    }

}
