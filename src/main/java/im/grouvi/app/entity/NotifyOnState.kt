/*
 * Lists the notification settings, each with the string Gson maps it to; fromRawValue returns null
 * for an unknown string, and isReplyOnly is true only for REPLY_MESSAGES.
 */
package im.grouvi.app.entity

import com.google.gson.annotations.SerializedName

enum class NotifyOnState(val rawValue: String) {
    @SerializedName("reply_messages")
    REPLY_MESSAGES ("reply_messages"),
    @SerializedName("all_messages")
    ALL_MESSAGES ("all_messages");

    val isReplyOnly: Boolean get() = this === REPLY_MESSAGES

    companion object {
        private val map = NotifyOnState.values().associateBy(NotifyOnState::rawValue)
        fun fromRawValue(rawValue: String) = map[rawValue]
    }
}
