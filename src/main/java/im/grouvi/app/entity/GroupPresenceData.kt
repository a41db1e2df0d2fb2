/*
 * Carries a user's presence in a channel as Gson reads it, with lastSeen filled from
 * last_disconnected_at and the read serial from last_read_message_counted_serial.
 */
package im.grouvi.app.entity

import com.google.gson.annotations.SerializedName
import java.util.Date

class GroupPresenceData {

    var channelId: Long = 0
    var userId: Long = 0
    var onlineMembersCount: Int? = null

    var online: Boolean = false
    var present: Boolean = false
    @SerializedName("last_disconnected_at")
    var lastSeen: Date? = null

    @SerializedName("last_read_message_counted_serial")
    var lastReadCountedSerial: Long = 0
}
