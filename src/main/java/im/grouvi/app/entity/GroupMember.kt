/*
 * Holds one member of a group channel, with their role, ban state and an optional User, and turns
 * these into display text, colors and avatar data. Names, verification and avatar fall back to
 * username when user is null. Equality and hashing go by id alone, so two instances with the same
 * id match in sets and maps whatever their other fields.
 */
package im.grouvi.app.entity

import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.helpers.ColorHelper
import im.grouvi.app.ui.extensions.AvatarInfo
import java.util.Date

open class GroupMember {

    var id: Long = 0
    var user: User? = null
    var username: String? = null
    var role = MembershipRole.NO_ROLE
    var banType: MembershipBanType = MembershipBanType.NO_BAN
    var bannedAt: Date? = null
    var unbanAt: Date? = null
    /**
     * Computed from id on first read and kept; changing id later leaves it unchanged. The
     * transient delegate keeps it out of serializers that skip transient fields.
     */
    @delegate:Transient
    val color: Int by lazy { ColorHelper.colorForId(id) }

    val verified: Boolean get() = this.user?.verified ?: false
    /**
     * Falls back to username, then to an empty string, so it is never null; userShortName can
     * still be null.
     */
    val userFullName: String get() = this.user?.fullName ?: this.username ?: ""
    val userShortName: String? get() = this.user?.firstName ?: this.username

    override fun equals(other: Any?): Boolean {
        // Only id is compared; any non-member falls through to identity comparison.
        if (other is GroupMember) return this.id == other.id

        return super.equals(other)
    }

    override fun hashCode(): Int = id.hashCode()

    val lastSeenSpannable: Spannable?
        get() {
            // Null when there is no user or no last-seen text; otherwise the whole text is green
            // when online and the secondary color when not.
            val u = user ?: return null
            val span = SpannableString(u.lastSeenString ?: return null)

            val color = App.c(if (u.isOnline) R.color.dark_green else R.color.group_member_secondary_text)
            span.setSpan(ForegroundColorSpan(color), 0, span.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)

            return span
        }

    val significantTextForManagement: Spannable?
        get() = getSignificantText(false)



    fun getSignificantText(includeAdminRole: Boolean = true): Spannable? {
        // Picks one label by priority: banned beats owner, and owner beats admin. Admins get a
        // label only when includeAdminRole is true, so the management variant (false) labels
        // owners but not plain admins. Owners and admins share one string; banned text is red and
        // the rest blue, and null means no label.
        val significantString = when {
            banType.isBanned -> App.s(R.string.group_group_info_user_blocked)
            role.isOwner -> App.s(R.string.group_group_info_user_admin)
            includeAdminRole && role.isAdmin -> App.s(R.string.group_group_info_user_admin)
            else -> null
        }

        return significantString?.let { content ->
            val span = SpannableString(content)

            val color = App.c(if (banType.isBanned) R.color.red else R.color.blue)
            span.setSpan(ForegroundColorSpan(color), 0, span.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
            span
        }
    }

    val avatarInfo: AvatarInfo
        get() {
            // Without a user it uses the username (or an empty string), no thumbnail, and the
            // member id in place of a user id.
            return user?.let {
                AvatarInfo(it.fullName, it.avatarThumb, it.id)
            } ?: AvatarInfo(username ?: "", null, id)
        }

}
