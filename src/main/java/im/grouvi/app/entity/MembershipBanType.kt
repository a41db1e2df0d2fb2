/*
 * Lists a member's ban states; each raw string serves both as the Gson name and as the stored
 * column value that is parsed back.
 */
package im.grouvi.app.entity

import com.google.gson.annotations.SerializedName

enum class MembershipBanType(val rawValue: String) {
    @SerializedName("spam_banned")
    SPAM_BANNED("spam_banned"),

    @SerializedName("admin_banned")
    ADMIN_BANNED("admin_banned"),

    @SerializedName("no_ban")
    NO_BAN("no_ban");

    val isBanned: Boolean get() = this != NO_BAN

    val isSpamBanned: Boolean get() = this == SPAM_BANNED

    fun isAdminBanned(): Boolean = this == ADMIN_BANNED

    companion object {
        /**
         * Built once from the raw strings; an unknown string returns null.
         */
        private val map = MembershipBanType.values().associate { it.rawValue to it }

        fun fromRawValue(rawValue: String): MembershipBanType? = map[rawValue]
    }
}
