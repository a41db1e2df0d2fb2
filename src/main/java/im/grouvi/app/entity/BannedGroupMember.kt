/*
 * Group member that also carries two nested memberships, which Gson maps from banner_membership
 * and unbanner_membership.
 */
package im.grouvi.app.entity

import com.google.gson.annotations.SerializedName

class BannedGroupMember : GroupMember() {
    /**
     * Null whenever bannerGroupMember is null.
     */
    val bannerName: String?
        get() = bannerGroupMember?.userFullName

    @SerializedName("banner_membership")
    var bannerGroupMember: GroupMember? = null

    @SerializedName("unbanner_membership")
    var unbannerGroupMember: GroupMember? = null
}
