/*
 * Defines the contracts and row types of a screen that lists reports, and wires one instance of
 * that screen together. The caller supplies one object that plays the view and a router, plus the
 * Report entities to show. initModule links a new presenter to that view and makes it the delegate
 * of a new interactor, whose data manager is built from the reports. destroyModule later reaches
 * the same interactor through the view's presenter to clear it.
 */
package im.grouvi.app.modules.settings.showReports

import android.content.Context

import im.grouvi.app.entity.Report
import im.grouvi.app.ui.extensions.AvatarInfo

import io.reactivex.Flowable

import java.util.Date

object ShowReportsModule {

    data class ReportedGroupItem(
        val id: Long,
        val title: String,
        val pictureThumb: String?,
        val reports: List<ReportItem>
    )

    /**
     * One row of the list; the presenter reads reporter.id from it when a row is tapped.
     */
    data class ReportItem(
        val id: Long,
        val reason: String,
        val updatedAt: Date,
        val reporter: ReporterUserItem
    )

    data class ReporterUserItem(
        val id: Long,
        val fullName: String,
        val verified: Boolean,
        val avatarInfo: AvatarInfo
    )

    interface ViewInterface {
        fun setPresenter(presenter: PresenterInterface)
        fun getPresenter(): PresenterInterface
        fun setReportItems(reportItems: List<ReportItem>)
        fun displayError(error: Int)
    }

    interface PresenterInterface {
        fun getView(): ViewInterface
        fun setView(view: ViewInterface)
        fun getRouter(): RouterInterface
        fun getInteractor(): InteractorInterface
        fun start()
        fun onReportItemClick(position: Int)
    }

    interface RouterInterface {
        fun openProfile(userId: Long)
    }

    interface InteractorInterface {
        /**
         * Both are assigned by initModule right after the interactor is constructed, before
         * anything calls retrieveReports.
         */
        var delegate: InteractorDelegateInterface
        var dataManager: ShowReportsManagerInterface
        fun retrieveReports()
        fun clear()
    }

    interface InteractorDelegateInterface {
        fun didRetrieveReportItems(reportItems: List<ReportItem>)
        fun failureRetrieveReportItems(throwable: Throwable)
    }

    interface ShowReportsManagerInterface {
        val reports: Flowable<List<Report>>
    }

    /**
     * The presenter's view field is lateinit, so setView has to run here before any delegate
     * callback can reach it. Callers start the presenter only after this returns.
     */
    fun initModule(view: ViewInterface, router: RouterInterface, reports: List<Report>) {
        val interactor = ShowReportsInteractor()
        val presenter = ShowReportsPresenter(interactor = interactor, router = router)

        view.setPresenter(presenter = presenter)
        presenter.setView(view = view)

        interactor.delegate = presenter
        interactor.dataManager = ShowReportsManager(reports)
    }

    /**
     * Depends on initModule having run for this view, since the interactor is found only through
     * the presenter stored in it.
     */
    fun destroyModule(view: ViewInterface) {
        view.getPresenter().getInteractor().clear()
    }

    fun start(context: Context, reports: List<Report>) {
        ShowReportsActivity.start(context, reports)
    }
}
