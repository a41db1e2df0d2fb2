/*
 * Holds one membership's per-channel state and moves it between database rows and objects.
 * bindUpdate writes every field into ContentValues, and the Cursor constructor reads the same
 * column names back. Lists are flattened to delimited strings for storage and split again on read.
 * syncWithChannelAndLastMessage copies the read position and display snapshot from a channel and
 * message. differs compares exactly the fields that method writes.
 */
package im.grouvi.app.entity

import android.content.ContentValues
import android.database.Cursor
import com.google.gson.annotations.SerializedName
import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.core.getBoolean
import im.grouvi.app.core.getDate
import im.grouvi.app.core.getInt
import im.grouvi.app.core.getLong
import im.grouvi.app.core.getString
import im.grouvi.app.helpers.DateHelper
import java.util.ArrayList
import java.util.Date

class Membership() : Model() {
    var id: Long = 0
    var role: MembershipRole = MembershipRole.NO_ROLE
    var channelId: Long = 0
    var joinedAt: Date? = null
    var muted: Boolean = false
    var pinned: Boolean = false
    var hidden: Boolean = false
    var ignored: Boolean = false
    var banType: MembershipBanType = MembershipBanType.NO_BAN
    var bannedAt: Date? = null
    var unbanAt: Date? = null
    var username: String? = null
    var firstSerial: Long? = null
    var lastSerial: Long? = null
    var open: Boolean = false
    var lastReadSerial: Long? = null
    var lastReadCountedSerial: Long? = null
    /**
     * The JSON key is "reply_serials", while bindUpdate and the Cursor constructor use the column
     * name "unread_reply_serials".
     */
    @SerializedName("reply_serials")
    var unreadReplySerials: ArrayList<Long> = ArrayList()
    var hashtags: List<String> = emptyList()
    var requestsCount: Int = 0
    var spammersCount: Int = 0
    var bansCount: Int = 0
    var adminsCount: Int = 0
    var managementUpdatedAt: Date? = null
    var lastSeenTitle: String? = null
    var lastSeenPrivacy: String? = null
    var lastSeenRole: String? = null
    var lastSeenFirstName: String? = null
    var lastSeenLastName: String? = null

    /**
     * Equality rests on id alone, so two memberships with the same id but different read state are
     * equal; differs is the check that looks at field values.
     */
    override fun equals(other: Any?): Boolean {
        return if (other is Membership) {
            id == other.id
        } else {
            super.equals(other)
        }
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    /**
     * Joins only the non-null, non-empty name parts with one space: first "A" with last null gives
     * "A", and both empty gives "".
     */
    val lastSeenFullName: String
        get() = listOf(lastSeenFirstName, lastSeenLastName)
            .filter { !it.isNullOrEmpty() }
            .joinToString(" ")

    /**
     * A spam ban takes priority over any unban date. Otherwise a null unbanAt selects the
     * permanent text, which is why the !! in the last branch cannot see null from the preceding
     * check.
     */
    val banReason: String
        get() = when {
            banType.isSpamBanned -> App.s(R.string.group_chat_ban_reason)
            unbanAt == null -> App.s(R.string.group_chat_you_are_blocked_permanently)
            else -> App.s(R.string.group_chat_you_are_blocked_until,
                DateHelper.getFormattedDateWithYear(unbanAt!!))
        }

    /**
     * Each count adds its plural phrase only when positive. With requestsCount 3 and spammersCount
     * 0, only the requests phrase appears. When neither count is positive the result is null, not
     * an empty string.
     */
    val managementText: String? get() {
        val items = mutableListOf<String>()
        if (requestsCount > 0) {
            items.add(App.sp(R.plurals.group_n_requests, requestsCount))
        }
        if (spammersCount > 0) {
            items.add(App.sp(R.plurals.group_n_reports, spammersCount))
        }
        return if (items.isNotEmpty()) items.joinToString(", ") else null
    }

    /**
     * Counts the stored serials, so a duplicate serial in the list is counted twice.
     */
    val repliesCount: Int
        get() = unreadReplySerials.size

    /**
     * Column names here must match the ones the Cursor constructor reads. Dates are stored as
     * epoch milliseconds through Date.time, or null when unset.
     */
    override fun bindUpdate(values: ContentValues) {
        super.bindUpdate(values)
        values.put("membership_id", id)
        values.put("membership_channel_id", channelId)
        values.put("joined_at", joinedAt?.time)
        values.put("role", role.rawValue)
        values.put("muted", muted)
        values.put("pinned", pinned)
        values.put("hidden", hidden)
        values.put("ignored", ignored)
        values.put("ban_type", banType.rawValue)
        values.put("banned_at", bannedAt?.time)
        values.put("unban_at", unbanAt?.time)
        values.put("username", username)
        values.put("first_serial", firstSerial)
        values.put("last_serial", lastSerial)
        values.put("open", open)
        values.put("last_read_serial", lastReadSerial)
        values.put("last_read_counted_serial", lastReadCountedSerial)
        // Joined with "," and no space, so [5, 9] is stored as "5,9" and an empty list as "".
        values.put("unread_reply_serials", unreadReplySerials.joinToString(","))
        // Stored with the default ", " separator, split back the same way when read
        values.put("hashtags", hashtags.joinToString())
        values.put("requests_count", requestsCount)
        values.put("spammers_count", spammersCount)
        values.put("bans_count", bansCount)
        values.put("admins_count", adminsCount)
        values.put("management_updated_at", managementUpdatedAt?.time)
        values.put("last_seen_title", lastSeenTitle)
        values.put("last_seen_privacy", lastSeenPrivacy)
        values.put("last_seen_role", lastSeenRole)
        values.put("last_seen_first_name", lastSeenFirstName)
        values.put("last_seen_last_name", lastSeenLastName)
    }

    /**
     * Each field is assigned only when its getter returns non-null, so absent or null columns keep
     * the primary constructor's defaults. A role or ban_type string that fromRawValue does not
     * recognise also leaves NO_ROLE or NO_BAN in place.
     */
    constructor(cursor: Cursor) : this() {
        cursor.getLong("membership_id")?.let { id = it }
        cursor.getLong("membership_channel_id")?.let { channelId = it }
        cursor.getDate("joined_at")?.let { joinedAt = it }
        cursor.getString("role")?.let {
            MembershipRole.fromRawValue(it)?.let {
                role = it
            }
        }
        cursor.getBoolean("muted")?.let { muted = it }
        cursor.getBoolean("pinned")?.let { pinned = it }
        cursor.getBoolean("hidden")?.let { hidden = it }
        cursor.getBoolean("ignored")?.let { ignored = it }
        cursor.getString("ban_type")?.let {
            MembershipBanType.fromRawValue(it)?.let {
                banType = it
            }
        }
        cursor.getDate("banned_at")?.let { bannedAt = it }
        cursor.getDate("unban_at")?.let { unbanAt = it }
        cursor.getString("username")?.let { username = it }
        cursor.getLong("first_serial")?.let { firstSerial = it }
        cursor.getLong("last_serial")?.let { lastSerial = it }
        cursor.getBoolean("open")?.let { open = it }
        cursor.getLong("last_read_serial")?.let { lastReadSerial = it }
        cursor.getLong("last_read_counted_serial")?.let { lastReadCountedSerial = it }
        // Blank pieces are dropped, so "" gives an empty list and "5,9" gives [5, 9]. A
        // non-numeric piece makes toLong throw NumberFormatException.
        cursor.getString("unread_reply_serials")?.let {
            unreadReplySerials = ArrayList(it.split(",")
                .filter { it.trim().isNotEmpty() }
                .map { it.toLong() })
        }
        cursor.getString("hashtags")?.let {
            // Blank entries are filtered out so that an empty stored string yields an empty list
            // rather than a list holding one empty string.
            hashtags = it.split(", ")
                .filter { it.isNotBlank() }
        }
        cursor.getInt("requests_count")?.let { requestsCount = it }
        cursor.getInt("spammers_count")?.let { spammersCount = it }
        cursor.getInt("bans_count")?.let { bansCount = it }
        cursor.getInt("admins_count")?.let { adminsCount = it }
        cursor.getDate("management_updated_at")?.let { managementUpdatedAt = it }
        cursor.getString("last_seen_title")?.let { lastSeenTitle = it }
        cursor.getString("last_seen_privacy")?.let { lastSeenPrivacy = it }
        cursor.getString("last_seen_role")?.let { lastSeenRole = it }
        cursor.getString("last_seen_first_name")?.let { lastSeenFirstName = it }
        cursor.getString("last_seen_last_name")?.let { lastSeenLastName = it }
    }

    /**
     * A non-null lastMessage marks everything up to it as read and clears the pending reply
     * serials; a null one leaves read state untouched. The channel's type decides which snapshot
     * is refreshed. A group channel refreshes title, privacy and this membership's current role. A
     * direct channel refreshes its user's names. A null or other channel type changes none of
     * these.
     */
    fun syncWithChannelAndLastMessage(channel: Channel? = null, lastMessage: Message?) {
        if (lastMessage != null) {
            lastReadSerial = lastMessage.serial
            lastReadCountedSerial = lastMessage.countedSerial
            unreadReplySerials.clear()
        }
        if (channel is GroupChannel) {
            lastSeenTitle = channel.name
            lastSeenPrivacy = channel.privacy.rawValue
            lastSeenRole = role.rawValue
        } else if (channel is DirectChannel) {
            lastSeenFirstName = channel.user.firstName
            lastSeenLastName = channel.user.lastName
        }
    }

    /**
     * A null other counts as different. id, role, ban and count fields are ignored.
     * unreadReplySerials uses list equality, so the same serials in a different order count as a
     * change.
     */
    fun differs(other: Membership?): Boolean {
        return other == null ||
                lastReadSerial != other.lastReadSerial ||
                lastReadCountedSerial != other.lastReadCountedSerial ||
                unreadReplySerials != other.unreadReplySerials ||
                lastSeenTitle != other.lastSeenTitle ||
                lastSeenPrivacy != other.lastSeenPrivacy ||
                lastSeenRole != other.lastSeenRole ||
                lastSeenFirstName != other.lastSeenFirstName ||
                lastSeenLastName != other.lastSeenLastName
    }
}
