/*
 * Lists the kinds of channel and user events, each tied to the same string in JSON and in code.
 * Gson maps incoming JSON names through the annotations, while fromRawValue looks a string up in a
 * map built once from every constant.
 */
package im.grouvi.app.entity

import com.google.gson.annotations.SerializedName

enum class EventType(val rawValue: String) {

    @SerializedName("channel_created")
    CHANNEL_CREATED("channel_created"),

    @SerializedName("user_joined")
    USER_JOINED("user_joined"),

    @SerializedName("user_left")
    USER_LEFT("user_left"),

    @SerializedName("user_deleted")
    USER_DELETED("user_deleted"),

    @SerializedName("members_removed")
    MEMBERS_REMOVED("members_removed"),

    @SerializedName("channel_deleted")
    CHANNEL_DELETED("channel_deleted"),

    @SerializedName("channel_changed")
    CHANNEL_CHANGED("channel_changed"),

    @SerializedName("user_banned")
    USER_BANNED("user_banned"),

    @SerializedName("user_unbanned")
    USER_UNBANNED("user_unbanned"),

    @SerializedName("user_changed")
    USER_CHANGED("user_changed"),

    @SerializedName("admin_added")
    ADMIN_ADDED("admin_added"),

    @SerializedName("admin_removed")
    ADMIN_REMOVED("admin_removed");

    companion object {
        /**
         * Keys are the raw strings, so each lookup is a single map access.
         */
        private val map = EventType.values().associateBy(EventType::rawValue)
        /**
         * Returns null for any string that matches no constant, e.g. "unknown_event".
         */
        fun fromRawValue(rawValue: String) = map[rawValue]
    }

}
