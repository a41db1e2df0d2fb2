/*
 * Supplies the list given at construction through a `Flowable` that emits it once and then
 * completes.
 */
package im.grouvi.app.modules.settings.showReports

import im.grouvi.app.entity.Report

import io.reactivex.Flowable

class ShowReportsManager(val reportList: List<Report>): ShowReportsModule.ShowReportsManagerInterface {
    override val reports: Flowable<List<Report>>
        get() {
            return Flowable.just(reportList)
        }
}
