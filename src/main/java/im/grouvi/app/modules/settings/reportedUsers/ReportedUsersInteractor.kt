/*
 * Loads reported users page by page through the data manager and keeps the raw ReportedUser list
 * beside the display items it hands to the delegate. Block and unblock drop the user from that
 * list before notifying the delegate, so reportedUser(position) stays aligned with the rows. All
 * requests share one CompositeDisposable, which clear() empties.
 */
package im.grouvi.app.modules.settings.reportedUsers

import im.grouvi.app.core.subscribeAsync
import im.grouvi.app.entity.ReportedUser
import im.grouvi.app.ui.extensions.AvatarInfo
import io.reactivex.disposables.CompositeDisposable

class ReportedUsersInteractor : ReportedUsersModule.InteractorInterface {

    override lateinit var dataManager: ReportedUsersModule.ReportedUsersManagerInterface
    override lateinit var delegate: ReportedUsersModule.InteractorDelegateInterface

    private val disposables = CompositeDisposable()
    /**
     * Every page is appended in arrival order and a blocked or unblocked user leaves it, so a row
     * position maps to the same entry as the adapter row.
     */
    private val reportedUsers = mutableListOf<ReportedUser>()

    override fun clear() {
        // Disposes pending requests, so their success or failure callbacks no longer reach the
        // delegate. The container stays usable for later calls.
        disposables.clear()
    }

    override fun retrieveReportedUserItems(page: Int, limit: Int) {
        // Each list the Flowable emits is appended and reported with the same page number.
        dataManager.getReportedUsers(page, limit)
                .subscribeAsync(disposables, { users ->
                    reportedUsers.addAll(users)
                    delegate.didRetrieveItems(users.map { user -> ReportedUsersModule.ReportedUserItem(user.id,user.fullName,user.verified, AvatarInfo(user.fullName,user.avatarThumb,user.id)) },page)
                }, {
                    delegate.failureRetrieveItems(it)
                })
    }

    override fun reportedUser(position: Int): ReportedUser {
        // Throws for a position outside the loaded users.
        return reportedUsers[position]
    }

    override fun blockUser(reportedUserItem: ReportedUsersModule.ReportedUserItem) {
        dataManager.blockUser(reportedUserItem.id).subscribeAsync(disposables, {
            reportedUsers.removeAll { it.id == reportedUserItem.id }
            delegate.didBlockUser(reportedUserItem)
        }, {
            delegate.failureBlockUser(it)
        } )
    }

    override fun unblockUser(reportedUserItem: ReportedUsersModule.ReportedUserItem) {
        dataManager.unblockUser(reportedUserItem.id).subscribeAsync(disposables, {
            reportedUsers.removeAll { it.id == reportedUserItem.id }
            delegate.didUnblockUser(reportedUserItem)
        }, {
            delegate.failureUnblockUser(it)
        })
    }
}
