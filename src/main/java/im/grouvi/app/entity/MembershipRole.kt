/*
 * Lists the membership roles, each with the string Gson reads and writes for it; fromRawValue
 * looks a role up by that string.
 */
package im.grouvi.app.entity

import com.google.gson.annotations.SerializedName

enum class MembershipRole(val rawValue: String) {
    @SerializedName("owner")
    OWNER("owner"),
    @SerializedName("admin")
    ADMIN("admin"),
    @SerializedName("member")
    MEMBER("member"),

    @SerializedName("pending")
    PENDING("pending"),
    @SerializedName("no_role")
    NO_ROLE("no_role");

    val isOwner: Boolean get() = this === OWNER
    val isAdmin: Boolean get() = this === ADMIN
    val isMember: Boolean get() = this === MEMBER

    val isPending: Boolean get() = this === PENDING
    val isNoRole: Boolean get() = this === NO_ROLE

    /**
     * Only OWNER, ADMIN and MEMBER count as joined; PENDING and NO_ROLE do not.
     */
    val isJoined: Boolean get() = (this === OWNER || this === ADMIN || this === MEMBER)

    companion object {
        private val map = values().associateBy(MembershipRole::rawValue)
        // Returns null for any string that matches no role.
        fun fromRawValue(rawValue: String) = map[rawValue]
    }
}
