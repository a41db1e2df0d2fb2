/*
 * Shares a user as a USER attachment: the User is serialized into details under "user" and decoded
 * with Gson on every read. The title, subtitle and image all come from that decoded user, and each
 * of them parses the entry again.
 */
package im.grouvi.app.entity.attachment

import android.database.Cursor

import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken

import im.grouvi.app.App
import im.grouvi.app.GsonFactory
import im.grouvi.app.R
import im.grouvi.app.core.toJsonString
import im.grouvi.app.entity.User

class UserAttachment : ServiceAttachment {

    @Transient
    override val shareable: Boolean = true

    constructor() {
        type = AttachmentType.USER
    }

    /**
     * After the base class loads the row, the stored user is decoded and written back only if it
     * parses.
     */
    constructor(cursor: Cursor) : super(cursor) {
        type = AttachmentType.USER
        var u: User? = null
        val json = details.get("user").toJsonString()
        if (json != null) {
            try {
                u = GsonFactory.gson.fromJson<User>(json, object : TypeToken<User>() {
                }.type)
            } catch (e: JsonParseException) {
                e.printStackTrace()
            }
        }

        if (u != null) user = u
    }

    constructor(user: User) : super() {
        type = AttachmentType.USER
        this.user = user
    }

    var user: User
        get() {
            val json = details.get("user").toJsonString()
            var user: User? = null
            if (json != null) {
                try {
                    user = GsonFactory.gson.fromJson<User>(json, object : TypeToken<User>() {
                    }.type)
                } catch (e: JsonParseException) {
                    e.printStackTrace()
                }
            }

            // A missing or malformed entry yields a new default User, so the card getters never
            // see null.
            return if (user != null) user else User()
        }
        set(user) {
            details.put("user", user)
        }

    override val imageUrl: String?
        get() {
            return user.avatarThumb
        }

    override val title: String
        get() {
            return user.fullName
        }

    override val subtitle: String
        get() {
            // Deleted users show a fixed string instead of the group count; otherwise groupsCount
            // goes to App.sp with the groups plurals resource.
            return if (user.isDeleted) App.s(R.string.user_deleted) else App.sp(R.plurals.groups, groupsCount)
        }

    val groupsCount: Int
        get() {
            return user.groupsCount
        }
}
