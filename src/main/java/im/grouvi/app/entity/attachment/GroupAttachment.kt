/*
 * Service attachment that shares a GroupChannel and derives its title, image and subtitle from it.
 * The channel is kept in details under "group" as a generic map. The getter turns that map into
 * JSON and parses a new GroupChannel on every access, falling back to an empty one, so each title,
 * imageUrl or subtitle read parses again. The setter converts the channel into a map through a
 * JSON round trip.
 */
package im.grouvi.app.entity.attachment

import android.database.Cursor
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import im.grouvi.app.App
import im.grouvi.app.GsonFactory
import im.grouvi.app.R
import im.grouvi.app.core.toJsonString
import im.grouvi.app.entity.GroupChannel

open class GroupAttachment : ServiceAttachment {

    @Transient
    override val shareable: Boolean = true

    init {
        this.type = AttachmentType.GROUP
    }

    constructor() : super()

    constructor(cursor: Cursor) : super(cursor) {
        this.type = AttachmentType.GROUP
        // Re-parses the loaded group and stores it back through the setter, which puts the entry
        // into the setter's map form. On failure details is left as loaded.
        val json = details["group"].toJsonString()
        var group: GroupChannel? = null
        if (json != null) {
            try {
                val token = object : TypeToken<GroupChannel?>() {}
                group = GsonFactory.gson.fromJson<GroupChannel>(json, token.type)
            } catch (e: JsonParseException) {
                e.printStackTrace()
            }

        }
        if (group != null) {
            this.group = group
        }
    }

    constructor(channel: GroupChannel) : super() {
        this.type = AttachmentType.GROUP
        this.group = channel
    }

    var group: GroupChannel
        get() {
            val json = details["group"].toJsonString()
            var group: GroupChannel? = null
            if (json != null) {
                try {
                    val token = object : TypeToken<GroupChannel?>() {}
                    group = GsonFactory.gson.fromJson<GroupChannel>(json, token.type)
                } catch (e: JsonParseException) {
                    e.printStackTrace()
                }

            }
            if (group == null) {
                group = GroupChannel()
            }
            return group!!
        }
        set(group) {
            // A parse failure stores null under "group", so later reads return an empty
            // GroupChannel.
            details["group"] = try {
                val token = object : TypeToken<MutableMap<String?, Any?>?>() {}
                GsonFactory.gson.fromJson<MutableMap<String?, Any?>>(group.toJsonString(), token.type)
            } catch (e: JsonParseException) {
                e.printStackTrace()
                null
            }
        }

    override val title: String
        get() = group.name

    override val imageUrl: String?
        get() = group.avatarThumb

    /**
     * Deleted groups show a fixed string; otherwise the plural member-count string is picked by
     * membersCount.
     */
    override val subtitle: String
        get() = if (group.deleted) {
            App.s(R.string.group_group_deleted)
        } else {
            App.sp(R.plurals.group_channel_n_members, group.membersCount)
        }

}
