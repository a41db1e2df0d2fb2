/*
 * A thin data source for reported groups that turns each request into an ApiClient service call
 * returning RxJava types.
 */
package im.grouvi.app.modules.settings.reportedGroups

import android.text.TextUtils

import im.grouvi.app.backend.ApiClient
import im.grouvi.app.entity.ReportedGroup

import io.reactivex.Completable
import io.reactivex.Flowable

class ReportedGroupsManager : ReportedGroupsModule.ReportedGroupsManagerInterface {

    override fun getReportedGroups(page: Int, limit: Int): Flowable<List<ReportedGroup>> =
            ApiClient.getService().reportedGroups(page, limit)

    // Without a reason the group is deleted through the plain delete call
    override fun deleteReportedGroup(groupId: Long, reason: String): Completable =
            if (TextUtils.isEmpty(reason))
                /**
                 * reason is non-null, so TextUtils.isEmpty is true here only for an empty string.
                 */
                ApiClient.getService().deleteGroupRx2(groupId)
            else
                ApiClient.getService().deleteGroupWithReason(groupId, reason)

    /**
     * Takes only the group id; no reason is sent with this call.
     */
    override fun deleteGroupReports(groupId: Long): Completable =
            ApiClient.getService().deleteGroupReports(groupId)
}
