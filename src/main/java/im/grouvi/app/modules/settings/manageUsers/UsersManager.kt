/*
 * Gives the manage, reported and blocked users modules their data by sending each call straight to
 * ApiClient.service and returning its Flowable or Completable without change. Only getUsers adds
 * logic, picking between listing and searching by the query.
 */
package im.grouvi.app.modules.settings.manageUsers

import im.grouvi.app.backend.ApiClient
import im.grouvi.app.entity.ReportedUser
import im.grouvi.app.entity.User
import im.grouvi.app.modules.settings.blockedUsers.BlockedUsersModule
import im.grouvi.app.modules.settings.reportedUsers.ReportedUsersModule

import io.reactivex.Completable
import io.reactivex.Flowable

class UsersManager : ManageUsersModule.UsersManagerInterface, ReportedUsersModule.ReportedUsersManagerInterface,
    BlockedUsersModule.BlockedUsersManagerInterface
{
    override fun getUsers(page: Int, limit: Int, query: String): Flowable<List<User>>
    {
        // An empty or whitespace-only query, such as "" or "   ", lists all users for the page.
        // Any other text goes to the search endpoint with the same page and limit.
        return if (query.isBlank())
            ApiClient.service.getAppUsers(page, limit)
        else
            ApiClient.service.searchAppUsers(query, page, limit)
    }

    override fun blockUser(userId: Long): Completable = ApiClient.service.blockUser(userId)

    override fun unblockUser(userId: Long): Completable = ApiClient.service.unblockUser(userId)

    override fun verifyUser(userId: Long): Completable = ApiClient.service.verifyUser(userId)

    override fun unverifyUser(userId: Long): Completable = ApiClient.service.unverifyUser(userId)

    override fun getReportedUsers(page: Int, limit: Int): Flowable<List<ReportedUser>>
    {
        return ApiClient.service.reportedUsers(page, limit)
    }

    override fun getBlockedUsers(page: Int, limit: Int): Flowable<List<User>>
    {
        return ApiClient.service.blockedUsers(page, limit)
    }
}
