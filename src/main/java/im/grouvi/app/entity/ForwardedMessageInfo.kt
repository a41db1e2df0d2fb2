/*
 * Records which message was forwarded (server id, serial, counted serial) and the channel it came
 * from. Gson maps the three numbers from the keys in their annotations.
 */
package im.grouvi.app.entity

import com.google.gson.annotations.SerializedName

class ForwardedMessageInfo {
    @SerializedName("id") var messageServerId: Long = 0L
    @SerializedName("serial") var messageSerial: Long = 0L
    @SerializedName("counted_serial") var messageCountedSerial: Long = 0L
    var channel: Channel? = null

    val displayTitle: String?
        get() {
            // Copying the mutable property to a local lets the `is GroupChannel` check smart-cast
            // it.
            val channel = channel
            // Gives null for a null channel, for any non-group channel and for anonymous groups.
            return if (
                channel is GroupChannel
                    && !channel.isAnonymous
            ) {
                channel.displayTitle
            } else {
                null
            }
        }

    /**
     * With this constructor, every field keeps its default of 0 or null.
     */
    constructor()

    constructor(message: ContentMessage, channel: Channel?) {
        messageServerId = message.serverId
        messageSerial = message.serial
        messageCountedSerial = message.countedSerial
        this.channel = channel
    }
}
