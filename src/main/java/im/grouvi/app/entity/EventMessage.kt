/*
 * Models a group event message whose details live in a Data payload, stored as JSON in a "data"
 * column. The payload is read back from a Cursor, and bindUpdate writes it out again. The event
 * name decides the EventType, and the type plus the changed attribute choose a localized sentence
 * for text. previewText, visibleOnlyForAdmins and allowedForLastMessage also branch on that type,
 * and previewText reuses text in most cases.
 */
package im.grouvi.app.entity

import android.content.ContentValues
import android.database.Cursor
import android.text.TextUtils
import com.google.gson.JsonParseException
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import im.grouvi.app.App
import im.grouvi.app.App.Companion.s
import im.grouvi.app.App.Companion.sp
import im.grouvi.app.GsonFactory
import im.grouvi.app.R
import im.grouvi.app.core.LogHelper
import im.grouvi.app.core.getString
import im.grouvi.app.core.toJsonString
import im.grouvi.app.helpers.DateHelper
import im.grouvi.app.helpers.TextHelper
import java.io.IOException

class EventMessage : Message {

    /**
     * Never null: it starts as an empty Data and is replaced only by a parsed payload.
     */
    @SerializedName("data")
    var data: Data = Data()

    override var type: String? = TYPE

    /**
     * oldValue and newValue are untyped because their shape depends on attribute. They are a
     * String for privacy and title, a Boolean for local and age_restricted, a Map with a "name"
     * key for location, and a List of String for a user's name.
     */
    class Data {
        var name: String? = null
        var count: Int? = null
        var attribute: String? = null
        var deletedBy: String? = null
        var reason: String? = null

        var oldValue: Any? = null
        var newValue: Any? = null
        var user: User? = null
        var location: LocationDetails? = null
        var membership: BannedGroupMember? = null
        var pinnerMembership: GroupMember? = null
    }

    constructor() : super()

    /**
     * A null column or malformed JSON leaves data as an empty Data. An IOException is logged, and
     * data keeps its default.
     */
    constructor(cursor: Cursor) : super(cursor) {
        try {
            val json = cursor.getString("data")
            var parsed: Data? = null
            if (json != null) {
                try {
                    parsed = GsonFactory.gson.fromJson<Data>(json, object : TypeToken<Data>() {}.type)
                } catch (e: JsonParseException) {
                    e.printStackTrace()
                }
            }
            data = parsed ?: Data()
        } catch (e: IOException) {
            LogHelper.e(e)
        }
    }

    /**
     * A null name is passed as an empty string, so the lookup always receives a String.
     */
    val eventType : EventType? get() = EventType.fromRawValue(data.name ?: "")

    /**
     * Each branch may leave result null: an unlisted attribute, an empty pinner name, a failed
     * name cast or an unhandled ban type. The final return then supplies a fallback.
     */
    val text: String get() {
        // null means no specific text; falls back to the raw event name
        var result: String? = null

        when (eventType) {
            EventType.CHANNEL_CREATED          -> result = s(R.string.event_message_created_this_group, username)
            EventType.USER_JOINED              -> result = s(R.string.event_message_joined, username)
            EventType.USER_LEFT                -> result = s(R.string.event_message_left, username)
            EventType.USER_DELETED             -> result = s(R.string.event_message_deleted_account, username)
            EventType.MEMBERS_REMOVED          -> result = sp(R.plurals.event_mesage_n_inactive_members_removed, data.count ?: 0)
            // The reason suffix is appended only for system and admin deletions.
            EventType.CHANNEL_DELETED -> result = when (data.deletedBy) {
                "system"        -> s(R.string.event_message_group_was_deleted_by_system, s(R.string.app_name)) + reasonText
                "admin"         -> s(R.string.event_message_owner_deleted_group) + reasonText
                else            -> s(R.string.event_message_group_was_deleted)
            }
            EventType.CHANNEL_CHANGED -> when (data.attribute) {
                "privacy"       -> result = when (Privacy.fromRawValue(data.newValue as String)) {
                    Privacy.PRIVATE -> s(R.string.event_message_group_became_private)
                    Privacy.PUBLIC -> s(R.string.event_message_group_became_public)
                    else -> ""
                }
                "title"         -> result = s(R.string.event_message_changed_group_name, data.oldValue as String, data.newValue as String)
                "picture"       -> result = s(R.string.event_message_change_icon)
                "description"   -> result = s(R.string.event_message_group_description_change)
                "local"         -> result = if (data.newValue as Boolean) data.location?.name?.let { s(R.string.event_message_group_location_on, it) } ?: "" else s(R.string.event_message_group_location_off)
                "location"      -> result = App.instance.getString(R.string.event_message_change_group_locality, (data.oldValue as? Map<String, String>)?.get("name"), (data.newValue as? Map<String, String>)?.get("name"))
                "age_restricted"-> result = if (data.newValue as Boolean) s(R.string.event_message_add_age_restriction) else s(R.string.event_message_remove_age_restriction)
                "pinned_message_id" -> result = data.pinnerMembership?.userShortName?.let { s(R.string.event_message_pinned_message, it) }
            }
            // A user name arrives as a list of parts. The parts are joined with spaces, so ["Ann",
            // "Lee"] becomes "Ann Lee". Any cast failure is logged and leaves result null.
            EventType.USER_CHANGED             -> {
                if (data.attribute == "name") {
                    try {
                        val oldName = TextUtils.join(" ", TextHelper.removeNulls(data.oldValue as List<String>))
                        val newName = TextUtils.join(" ", TextHelper.removeNulls(data.newValue as List<String>))
                        result = s(R.string.event_message_changed_name, oldName, newName)
                    } catch (ex: Exception) {
                        LogHelper.e(ex)
                    }
                }
            }
            EventType.USER_BANNED              -> {
                data.membership?.let {
                    result =  when (it.banType) {
                        // An admin ban names the banner, or uses an empty string if unknown, then
                        // the banned user, then the ban period from unbanAt.
                        MembershipBanType.ADMIN_BANNED -> s(R.string.event_message_blocked, s(R.string.admin), it.bannerGroupMember?.userFullName ?: "", it.userFullName, DateHelper.getPeriod(it.unbanAt))
                        MembershipBanType.SPAM_BANNED -> s(R.string.event_message_temporarily_blocked_for_spamming, it.userFullName)
                        else -> null
                    }
                }
            }
            // A known unbanner gives the admin wording. Otherwise the system wording is used, even
            // when membership itself is null.
            EventType.USER_UNBANNED            -> result = data.membership?.unbannerGroupMember?.let { s(R.string.event_message_unblocked, s(R.string.admin), it.userFullName, data.membership?.userFullName ?: "") } ?: s(R.string.event_message_unblocked_by_system,  data.membership?.userFullName ?: "")
            EventType.ADMIN_ADDED ->            result = s(R.string.event_message_became_an_admin, username)
            EventType.ADMIN_REMOVED ->          result = s(R.string.event_message_became_a_member, username)
            else -> {}
        }

        // If no branch set a result, the matched type's raw value is used, then data.name, then an
        // empty string.
        return result ?: eventType?.rawValue ?: data.name ?: ""
    }

    override val previewUserName: String? get() = ""
    /**
     * Only title and privacy changes get shorter preview wording; every other case reuses text.
     * For privacy, any value other than private previews as public.
     */
    override val previewText: String? get() {
        when (eventType) {
            EventType.CHANNEL_CHANGED -> when (data.attribute) {
                "title"      -> return s(R.string.event_message_group_name_changed)
                "privacy"    -> return s(R.string.event_message_group_became, s(if (Privacy.fromRawValue(data.newValue as String) == Privacy.PRIVATE) R.string.event_message_private else R.string.event_message_public))
            }
            else -> {}
        }

        return text
    }
    /**
     * Join, leave and inactive-member removal events are shown only to admins.
     */
    override val visibleOnlyForAdmins: Boolean
        get() = when (eventType) {
            EventType.USER_JOINED -> true
            EventType.USER_LEFT -> true
            EventType.MEMBERS_REMOVED -> true
            else -> false
        }
    /**
     * Excludes name changes as well as the three admin-only event types.
     */
    override val allowedForLastMessage: Boolean
        get() = when (eventType) {
            EventType.USER_CHANGED -> false
            EventType.USER_JOINED -> false
            EventType.USER_LEFT -> false
            EventType.MEMBERS_REMOVED -> false
            else -> true
        }

    /**
     * Known reasons become a newline, the fixed English prefix and a localized reason. An unknown
     * or null reason adds nothing.
     */
    private val reasonText: String get() = when (data.reason) {
        "adult_content" -> "\nReason: " + s(R.string.group_deleted_reason_adult_content)
        "copyright_violation" -> "\nReason: " + s(R.string.group_deleted_reason_copyright_violation)
        "terms_violation" -> "\nReason: " + s(R.string.group_deleted_reason_terms_violation)
        else -> ""
    }

    /**
     * Prefers the event's user, then the membership's user, then the full name of a newly
     * constructed User.
     */
    private val username: String get() = data.user?.fullName ?: data.membership?.userFullName ?: User().fullName

    /**
     * Writes data as JSON to the column the cursor constructor reads. event_type is stored as null
     * when no EventType matches.
     */
    override fun bindUpdate(values: ContentValues) {
        super.bindUpdate(values)
        values.put("data", data.toJsonString())
        values.put("event_type", eventType?.rawValue)
    }

    companion object {
        /**
         * Default value of type for every new instance.
         */
        const val TYPE: String = "EventMessage"
    }
}
