/*
 * Forwards app-admin management calls to the API service, returning its Rx streams unchanged so
 * callers choose threading and subscription.
 */
package im.grouvi.app.modules.settings.manageAppAdmins

import im.grouvi.app.backend.ApiClient
import im.grouvi.app.entity.User
import io.reactivex.Completable
import io.reactivex.Flowable

class UsersManager : ManageAppAdminsModule.UsersManagerInterface {
    /**
     * A blank or whitespace-only query lists current admins; any other text searches all users
     * with the same paging.
     */
    override fun getUsers(page: Int, limit: Int, query: String): Flowable<List<User>> =
            if (query.isBlank()) ApiClient.service.getAppAdmins(page, limit)
            else ApiClient.service.searchAppUsers(query, page, limit)

    override fun adminize(userId: Long): Completable = ApiClient.service.adminize(userId)

    override fun memberize(userId: Long): Completable = ApiClient.service.memberize(userId)

}
