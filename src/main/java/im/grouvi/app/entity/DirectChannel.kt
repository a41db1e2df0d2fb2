/*
 * Channel subtype for a one-to-one chat with a single User, who also supplies the displayed title.
 * The cursor constructor rebuilds that user from flat channel_user_ and app_ columns. bindUpdate
 * writes the same column names back, so a stored row round-trips through both.
 */
package im.grouvi.app.entity

import android.content.ContentValues
import android.database.Cursor
import im.grouvi.app.core.getLong
import im.grouvi.app.core.getString

open class DirectChannel : Channel {
    /**
     * The no-arg constructor leaves this unset, so displayTitle and bindUpdate throw until a user
     * is assigned.
     */
    lateinit var user: User

    override val displayTitle: String get() = user.fullName
    override var type: String? = TYPE

    constructor() : super() {
    }

    /**
     * Each column is copied only when the cursor gives a non-null value; missing columns leave the
     * fresh User's defaults in place.
     */
    constructor(cursor: Cursor) : super(cursor) {
        user = User()
        cursor.getLong("app_id")?.also { user.appId = it }
        cursor.getString("app_label")?.also { user.appLabel = it }
        cursor.getLong("channel_user_id")?.also { user.id = it }
        cursor.getString("channel_user_first_name")?.also { user.firstName = it }
        cursor.getString("channel_user_last_name")?.also { user.lastName = it }
        cursor.getString("channel_user_avatar")?.also { user.avatarThumb = it }
        cursor.getString("channel_user_deeplink_path")?.also { user.deeplinkPath = it }
    }

    /**
     * The parent's values go in first, then the user columns are added, matching the names the
     * cursor constructor reads.
     */
    override fun bindUpdate(values: ContentValues) {
        super.bindUpdate(values)
        values.put("app_id", user.appId)
        values.put("app_label", user.appLabel)
        values.put("channel_user_id", user.id)
        values.put("channel_user_first_name", user.firstName)
        values.put("channel_user_last_name", user.lastName)
        values.put("channel_user_avatar", user.avatarThumb)
        values.put("channel_user_deeplink_path", user.deeplinkPath)
    }

    companion object {
        const val TYPE = "Direct"
    }
}
