package im.grouvi.app.entity

import android.content.ContentValues
import android.database.Cursor
import im.grouvi.app.core.getLong
import im.grouvi.app.core.getString

open class DirectChannel : Channel {
    lateinit var user: User

    /**
     * Throws if user was never assigned, as after the no-arg constructor.
     */
    override val displayTitle: String get() = user.getFullName()
    override var type: String? = TYPE

    constructor() : super() {
    }

    /**
     * A null column is skipped, leaving that User field at its default.
     */
    constructor(cursor: Cursor) : super(cursor) {
        user = User()
        getLong(cursor, "app_id")?.also { user.setAppId(it) }
        getString(cursor, "app_label")?.also { user.setAppLabel(it) }
        getLong(cursor, "channel_user_id")?.also { user.setId(it) }
        getString(cursor, "channel_user_first_name")?.also { user.setFirstName(it) }
        getString(cursor, "channel_user_last_name")?.also { user.setLastName(it) }
        getString(cursor, "channel_user_avatar")?.also { user.setAvatarThumb(it) }
        getString(cursor, "channel_user_deeplink_path")?.also { user.setDeeplinkPath(it) }
    }

    /**
     * Writes the same columns the cursor constructor reads; renaming one side alone breaks the
     * round trip. Requires user to be set.
     */
    override fun bindUpdate(values: ContentValues) {
        super.bindUpdate(values)
        values.put("app_id", user.getAppId())
        values.put("app_label", user.getAppLabel())
        values.put("channel_user_id", user.getId())
        values.put("channel_user_first_name", user.getFirstName())
        values.put("channel_user_last_name", user.getLastName())
        values.put("channel_user_avatar", user.getAvatarThumb())
        values.put("channel_user_deeplink_path", user.getDeeplinkPath())
    }

    companion object {
        const val TYPE = "Direct"
    }
}
