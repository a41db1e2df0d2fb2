/*
 * Pulls reports from `dataManager`, maps each into a `ReportItem` carrying reporter details and
 * avatar info, and hands the list or the error to `delegate`. `delegate` and `dataManager` are
 * lateinit, so both must be assigned before `retrieveReports` is called. Subscriptions are
 * collected in `disposables` so that `clear` can cancel them.
 */
package im.grouvi.app.modules.settings.showReports

import im.grouvi.app.core.subscribeAsync
import im.grouvi.app.ui.extensions.AvatarInfo

import io.reactivex.disposables.CompositeDisposable

class ShowReportsInteractor: ShowReportsModule.InteractorInterface {
    override fun clear() {
        disposables.clear()
    }

    override lateinit var delegate: ShowReportsModule.InteractorDelegateInterface

    override lateinit var dataManager: ShowReportsModule.ShowReportsManagerInterface

    private val disposables = CompositeDisposable()

    override fun retrieveReports() {
        dataManager.reports.subscribeAsync(disposables, { reports ->
            delegate.didRetrieveReportItems(reports.map {
                // The avatar is built from the reporter's full name, thumbnail and id.
                val avatarInfo = AvatarInfo(it.reporter.fullName, it.reporter.avatarThumb, it.reporter.id)
                ShowReportsModule.ReportItem(
                    it.id,
                    it.reason,
                    it.updatedAt,
                    ShowReportsModule.ReporterUserItem(it.reporter.id, it.reporter.fullName, it.reporter.verified, avatarInfo)
                )
            })
        }, {
            // The error reaches the delegate unchanged.
            delegate.failureRetrieveReportItems(it)
        })
    }

}
