/*
 * Models a group channel that is filled three ways: by Gson from JSON through the SerializedName
 * keys, from a database row by the Cursor constructor, and into ContentValues by bindUpdate, whose
 * column names match the constructor's. The privacy value decides the display title and the is*
 * flags. Text such as the member count and deeplink URL is built from resources on each read,
 * while the description with its age notice is built once and cached. Fields marked transient are
 * skipped by Gson by default.
 */
package im.grouvi.app.entity

import android.content.ContentValues
import android.database.Cursor
import android.graphics.Paint
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils

import com.google.gson.annotations.SerializedName

import im.grouvi.app.App
import im.grouvi.app.Constants
import im.grouvi.app.R
import im.grouvi.app.Theme
import im.grouvi.app.core.getFloat
import im.grouvi.app.core.getBoolean
import im.grouvi.app.core.getInt
import im.grouvi.app.core.getLong
import im.grouvi.app.core.getString
import im.grouvi.app.helpers.ColorHelper
import im.grouvi.app.ui.emoji.EmojiManager

import kotlin.jvm.Transient

open class GroupChannel : Channel {

    @SerializedName("app_label")
    var appLabel: String? = null

    @SerializedName("title")
    var name: String = ""

    var description: String? = null
    var privacy: Privacy = Privacy.PUBLIC
    var readOnly = false
    var membersCount = 0
    var deeplinkPath: String? = null
    var ageRestricted = false

    @SerializedName("picture")
    var avatar: String? = null

    @SerializedName("picture_thumb")
    var avatarThumb: String? = null

    @SerializedName("app_id")
    var appId: Long? = null

    /**
     * Cache for descriptionWithGroupAttributes; once set it is reused, so later changes to
     * description or ageRestricted do not rebuild it.
     */
    @Transient
    private var descriptionWithAttributes: Spanned? = null
    var searchable = false
    var pinnedMessageId: Long? = null
    var pinnerMembershipId: Long? = null

    @Transient
    var avatarMediaPath: String? = null

    var location: LocationDetails? = null
    var local = false

    /**
     * Personal channels show the localized saved-messages title instead of their name.
     */
    override val displayTitle: String
        get() = if (privacy.isPersonal) App.s(R.string.settings_saved_messages_title) else name

    val deeplinkUrl: String
        get() {
            var url = ""
            if (deeplinkPath != null) {
                url = "https://" + App.s(R.string.deeplink_host) + "/" + deeplinkPath
            }
            return url
        }

    override var type: String? = TYPE

    /**
     * Zero or negative counts show the plain members label instead of a plural phrase.
     */
    val membersCountText: String
        get() = if (membersCount > 0) {
            App.sp(R.plurals.group_channel_n_members, membersCount)
        } else {
            App.s(R.string.members)
        }

    val isPublic: Boolean
        get() = privacy == Privacy.PUBLIC

    val isPrivate: Boolean
        get() = privacy == Privacy.PRIVATE

    val isAnonymous: Boolean
        get() = privacy == Privacy.ANONYMOUS

    val isPersonal: Boolean
        get() = privacy == Privacy.PERSONAL

    val isMandatory: Boolean
        get() = privacy == Privacy.MANDATORY

    val isPostsChannel: Boolean
        get() = privacy == Privacy.POSTS

    /**
     * Two privacy values, POST and COMMENTS, both count as a comments group.
     */
    val isCommentsGroup: Boolean
        get() = privacy == Privacy.POST || privacy == Privacy.COMMENTS

    /**
     * Unlike membersCountText, always uses the plural phrase, even for zero. A location named Oslo
     * appends . Oslo. to it; with no location or no name, nothing is appended.
     */
    val membersCountAndLocationInfoText: String
        get() {
            val cityName = if (location == null) null else location!!.name
            val locationText = if (cityName == null) "" else ". $cityName."

            return App.sp(
                R.plurals.group_channel_n_members,
                membersCount
            ) + "" + locationText
        }

    /**
     * Computed on first read from id, or from the deleted-user index when deleted, and not
     * recomputed later; the delegate is transient so Gson skips it.
     */
    @delegate:Transient
    val color: Int by lazy {
        ColorHelper.colorForId(if (deleted) Constants.DELETED_USER_COLOR_INDEX.toLong() else id)
    }

    constructor() : super()

    /**
     * Each column overrides its default only when the cursor getter yields non-null, so absent or
     * null values keep the field defaults.
     */
    constructor(cursor: Cursor) : super(cursor) {
        cursor.getLong("app_id")?.let {
            appId = it
        }

        cursor.getString("app_label")?.let {
            appLabel = it
        }

        cursor.getString("name")?.let {
            name = it
        }

        cursor.getString("description")?.let {
            description = it
        }

        cursor.getString("avatar")?.let {
            avatar = it
        }

        cursor.getString("avatar_thumb")?.let {
            avatarThumb = it
        }

        // A raw value that fromRawValue does not recognize leaves privacy as PUBLIC.
        cursor.getString("privacy")?.let {
            Privacy.fromRawValue(it)?.let {
                privacy = it
            }
        }

        cursor.getBoolean("read_only")?.let {
            readOnly = it
        }

        cursor.getInt("members_count")?.let {
            membersCount = it
        }

        cursor.getString("deeplink_path")?.let {
            deeplinkPath = it
        }

        cursor.getBoolean("age_restricted")?.let {
            ageRestricted = it
        }

        cursor.getBoolean("searchable")?.let {
            searchable = it
        }

        cursor.getLong("pinned_message_id")?.let {
            pinnedMessageId = it
        }

        cursor.getLong("pinner_membership_id")?.let {
            pinnerMembershipId = it
        }

        cursor.getBoolean("local")?.let {
            local = it
        }

        // Depends on local being read first; rows that are not local keep location null even if
        // the location columns hold values.
        if (local) {
            location = LocationDetails()
            cursor.getString("location_name")?.let {
                location?.name = it
            }

            cursor.getString("country_code")?.let {
                location?.countryCode = it
            }

            cursor.getFloat("latitude")?.let {
                location?.latitude = it.toDouble()
            }

            cursor.getFloat("longitude")?.let {
                location?.longitude = it.toDouble()
            }
        }

        cursor.getString("avatar_media_path")?.let {
            avatarMediaPath = it
        }
    }

    /**
     * Writes every column, nulls included, so a null field or a missing location clears the stored
     * value; name goes to the name column although JSON calls it title.
     */
    override fun bindUpdate(values: ContentValues) {
        super.bindUpdate(values)

        values.put("app_id", appId)
        values.put("app_label", appLabel)
        values.put("name", name)
        values.put("description", description)
        values.put("avatar", avatar)
        values.put("avatar_thumb", avatarThumb)
        values.put("privacy", privacy.rawValue)
        values.put("read_only", readOnly)
        values.put("members_count", membersCount)
        values.put("deeplink_path", deeplinkPath)
        values.put("age_restricted", ageRestricted)
        values.put("searchable", searchable)
        values.put("pinned_message_id", pinnedMessageId)
        values.put("pinner_membership_id", pinnerMembershipId)
        values.put("local", local)
        values.put("location_name", location?.name)
        values.put("country_code", location?.countryCode)
        values.put("latitude", location?.latitude)
        values.put("longitude", location?.longitude)
        values.put("avatar_media_path", avatarMediaPath)
    }

    /**
     * Built on first read: the age notice when ageRestricted, then a blank line and the
     * emoji-replaced description when it is not empty. If neither applies, the cache stays null
     * and this runs again on the next read.
     */
    val descriptionWithGroupAttributes: Spanned?
        get() {
            if (descriptionWithAttributes == null) {
                if (ageRestricted) {
                    descriptionWithAttributes = getAgeRestrictionSpanned(Theme.textPaint)
                }

                if (!TextUtils.isEmpty(description)) {
                    val descriptionText = SpannableString(description)
                    EmojiManager.replaceEmoji(descriptionText, Theme.textPaint)

                    descriptionWithAttributes =
                        if (descriptionWithAttributes != null) {
                            // Both parts are Spanned, so concat returns a Spanned that keeps the
                            // spans of each, and the cast holds.
                            TextUtils.concat(descriptionWithAttributes, "\n\n", descriptionText) as Spanned
                        } else {
                            descriptionText
                        }
                }
            }

            return descriptionWithAttributes
        }

    companion object {
        const val TYPE = "Group"

        /**
         * Prefixes a fixed emoji to the localized label and runs emoji replacement with the given
         * Paint; the description getter passes Theme.textPaint.
         */
        fun getAgeRestrictionSpanned(paint: Paint): Spanned {
            val value = "\uD83D\uDD1E " + App.s(R.string.age_restricted)
            val result = SpannableString(value)
            EmojiManager.replaceEmoji(result, paint)

            return result
        }
    }
}
