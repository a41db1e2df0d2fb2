/*
 * Fetches pages of groups from the API client, switching to the search endpoint when a non-blank
 * query is given, and deletes a group by id.
 */
package im.grouvi.app.modules.settings.manageGroups

import im.grouvi.app.backend.ApiClient
import im.grouvi.app.entity.GroupChannel

import io.reactivex.Completable
import io.reactivex.Flowable

class GroupsManager : ManageGroupsModule.GroupManagerInterface {

    override fun getGroups(page: Int, limit: Int, query: String): Flowable<List<GroupChannel>> {
        // A query made only of whitespace counts as no query.
        return if (query.isBlank()) {
            ApiClient.service.appGroupsRx2(page, limit)
        } else {
            ApiClient.service.searchAppGroupsRx2(query, page, limit)
        }
    }

    override fun deleteGroup(groupId: Long): Completable {
        return ApiClient.service.deleteGroupRx2(groupId)
    }
}
