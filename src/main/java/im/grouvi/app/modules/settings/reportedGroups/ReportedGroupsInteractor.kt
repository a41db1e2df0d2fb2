/*
 * Sends the reported-groups requests through the data manager and reports each success or failure
 * to the delegate, keeping a local list of every ReportedGroup received. Each loaded page is
 * appended to that list, and a successful delete drops the matching id from it;
 * reportedGroup(position) indexes that list directly. All subscriptions are added to one
 * CompositeDisposable, and clear() cancels them.
 */
package im.grouvi.app.modules.settings.reportedGroups

import im.grouvi.app.core.subscribeAsync
import im.grouvi.app.entity.ReportedGroup

import io.reactivex.disposables.CompositeDisposable

class ReportedGroupsInteractor : ReportedGroupsModule.InteractorInterface {

    /**
     * Both must be set before any request method is called, or the lateinit access throws.
     */
    override lateinit var dataManager: ReportedGroupsModule.ReportedGroupsManagerInterface
    override lateinit var delegate: ReportedGroupsModule.InteractorDelegateInterface

    private val disposables = CompositeDisposable()

    private var reportedGroups = arrayListOf<ReportedGroup>()

    override fun clear() {
        disposables.clear()
    }

    override fun retrieveReportedGroupItems(page: Int, limit: Int) {
        dataManager
                .getReportedGroups(page, limit)
                .subscribeAsync(disposables, { reportedGroups ->
                    this.reportedGroups.addAll(reportedGroups)

                    delegate.didRetrieveItems(
                            items = reportedGroups.map {
                                ReportedGroupsModule.ReportedGroupItem(
                                        id = it.id,
                                        title = it.displayTitle,
                                        pictureThumb = it.avatarThumb
                                )
                            },
                            page = page
                    )
                }, {
                    delegate.failureRetrieveItems(it)
                })
    }

    override fun deleteReportedGroup(
            reportedGroupItem: ReportedGroupsModule.ReportedGroupItem,
            reason: String
    ) {
        dataManager
                .deleteReportedGroup(reportedGroupItem.id, reason)
                .subscribeAsync(disposables, {
                    // Matching by id removes every copy, so a group that was loaded twice leaves
                    // no stale entry.
                    reportedGroups.removeAll { it.id == reportedGroupItem.id }
                    delegate.didDeleteGroup(reportedGroupItem)
                }, {
                    delegate.failureDeleteGroup(it)
                })
    }

    override fun deleteGroupReports(reportedGroupItem: ReportedGroupsModule.ReportedGroupItem) {
        dataManager
                .deleteGroupReports(reportedGroupItem.id)
                .subscribeAsync(disposables, {
                    reportedGroups.removeAll { it.id == reportedGroupItem.id }
                    delegate.didDeleteGroupReports(reportedGroupItem)
                }, {
                    delegate.failureDeleteGroupReports(it)
                })
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside the accumulated list.
     */
    override fun reportedGroup(position: Int) = reportedGroups[position]
}
