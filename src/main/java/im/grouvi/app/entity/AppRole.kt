/*
 * Lists the three roles a user can hold, each tied to the lowercase string Gson reads and writes.
 */
package im.grouvi.app.entity

import com.google.gson.annotations.SerializedName

enum class AppRole(
    val rawValue: String
) {
    @SerializedName("owner")
    OWNER("owner"),

    @SerializedName("admin")
    ADMIN("admin"),

    @SerializedName("member")
    MEMBER("member");

    val isOwner get() = this == OWNER
    val isAdmin get() = this == ADMIN
    val isMember get() = this == MEMBER

    companion object {
        private val map = values().associateBy(AppRole::rawValue)
        /**
         * Returns null for any string that matches no role.
         */
        fun fromRawValue(rawValue: String) = map[rawValue]
    }
}
