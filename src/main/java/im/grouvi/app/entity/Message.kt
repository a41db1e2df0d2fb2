/*
 * Base for messages: it holds the shared ids, serials and dates, reads them from a Cursor row,
 * writes them back through bindUpdate, and orders messages by serial. Its companion object builds
 * the right subclass from the message_type column, hides admin-only messages from members who are
 * neither owner nor admin, and gathers the run of neighbouring serials around a target. Equality
 * rests on uuid, or on serverId when neither side has a uuid.
 */
package im.grouvi.app.entity

import android.content.ContentValues
import android.database.Cursor
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.TextUtils
import com.google.gson.annotations.SerializedName
import im.grouvi.app.App
import im.grouvi.app.Theme
import im.grouvi.app.core.getDate
import im.grouvi.app.core.getLong
import im.grouvi.app.core.getString
import im.grouvi.app.ui.emoji.EmojiManager
import java.util.Date

abstract class Message : Model, Comparable<Message> {
    /**
     * Marked transient, so Gson leaves it out by default; getFiltered uses it to hide the message
     * from members who are neither owner nor admin.
     */
    @Transient
    open val visibleOnlyForAdmins: Boolean = false
    @Transient
    open val allowedForLastMessage: Boolean = true

    abstract var type: String?

    var uuid: String? = null
    var channelId: Long = 0
    var serial: Long = 0
    var countedSerial: Long = 0
    var isDeleted = false
    /**
     * Read from and written to the JSON key "id".
     */
    @SerializedName("id")var serverId: Long = 0
    var createdAt: Date = Date()
    var updatedAt: Date = Date()


    constructor()
    /**
     * Each column overwrites its default only when the helper returns non-null; type is not read
     * here.
     */
    constructor(cursor: Cursor) {
        cursor.getString("message_uuid")?.let { uuid = it }
        cursor.getLong("message_serial")?.let { serial = it }
        cursor.getLong("message_counted_serial")?.let { countedSerial = it }
        cursor.getLong("message_server_id")?.let { serverId = it }
        cursor.getLong("message_channel_id")?.let { channelId = it }
        cursor.getDate("created_at")?.let { createdAt = it }
        cursor.getDate("updated_at")?.let { updatedAt = it }
    }

    // Ascending by serial, then descending by server id, then by creation date
    override fun compareTo(other: Message): Int {

        // An explicit comparison avoids the overflow that would come from converting a Long
        // difference to Int; for example, serials 5 and 7 give -1.
        var serialDiff: Int = when {
            serial < other.serial -> -1
            other.serial == serial -> 0
            else -> 1
        }
        if (serialDiff != 0) return serialDiff

        // A larger serverId sorts first, so with equal serials, ids 10 and 3 put the message with
        // id 10 ahead.
        var idDiff: Int = when {
            other.serverId < serverId -> -1
            other.serverId == serverId -> 0
            else -> 1
        }
        if (idDiff != 0) return idDiff

        return createdAt.compareTo(other.createdAt)
    }

    override fun equals(other: Any?): Boolean {
        // Only uuid is compared, so two Message objects with the same uuid are equal even when
        // their serials or contents differ. When both lack a uuid, server ids are compared.
        return when (other) {
            is Message -> if (uuid != null || other.uuid != null) this.uuid == other.uuid else serverId == other.serverId
            else -> super.equals(other)
        }
    }

    /**
     * Matches equals: it hashes uuid when present, otherwise serverId.
     */
    override fun hashCode(): Int {
        return if (uuid != null) uuid.hashCode() else serverId.hashCode()
    }

    open val previewText: String? get() = null
    open val previewUserName: String? get() = null

    /**
     * The colour and paint parameters are unused here; emoji are replaced using Theme.textPaint.
     */
    open fun getPreviewTextSpannable(statusColor: Int, iconColor: Int, textPaint: TextPaint?): Spannable =
            SpannableString(previewText)
            .also { ss -> EmojiManager.replaceEmoji(ss, Theme.textPaint) }


    /**
     * is current user message
     */
    open val isMine: Boolean get() = false

    /**
     * Writes the same columns the Cursor constructor reads, plus message_type; dates are stored as
     * epoch milliseconds.
     */
    override fun bindUpdate(values: ContentValues) {
        values.put("message_uuid", uuid)
        values.put("message_channel_id", channelId)
        values.put("message_type", type)
        values.put("message_serial", serial)
        values.put("message_counted_serial", countedSerial)
        values.put("message_server_id", serverId)
        values.put("created_at", createdAt.time)
        values.put("updated_at", updatedAt.time)

    }

    companion object {

        fun log(prefix: String, messages: List<Message>) {

            var serials = ArrayList<Long>()
            var counted = ArrayList<Long>()

            messages.forEach {
                serials.add(it.serial)
                counted.add(it.countedSerial)
            }

            App.logd("$prefix |" +
                    " ${messages.size} " +
                    "|" +
                    "serials: ${TextUtils.join(" ", serials)} |" +
                    "\n counted: ${TextUtils.join(" ", counted)}")
        }

        /**
         * For example, serials 5, 6 and 7 with counted serials 4, 4 and 5, two of them
         * ContentMessage, give "p | 3 (2) | 5-4, 6-4, 7-5".
         */
        fun serialsLog(prefix: String, messages: List<Message>): String{
            val serials = messages.map { "${it.serial}-${it.countedSerial}" }
            val contentMessages = messages.filter { it is ContentMessage }
            val contentCount = contentMessages.count()
            return "$prefix | ${messages.size} ($contentCount) | ${serials.joinToString(", ")}"
        }

        /**
         * A null membership is treated like a plain member, so admin-only messages are dropped.
         */
        fun getFiltered(messages: List<Message>, membership: Membership?): List<Message> {
            return messages.filter {
                !(it.visibleOnlyForAdmins
                        && (membership == null || (!membership.role.isOwner && !membership.role.isAdmin)))
            }
        }

        /**
         * Collects the messages with consecutive serials around the one with [targetSerial].
         *
         * @param targetSerial if null then starts from the first message
         */
        fun getConsecutiveMessages(source: List<Message>, targetSerial: Long?): List<Message> {
            val consecutiveMessages: ArrayList<Message> = ArrayList()
            // An empty source gives an empty list.
            if (source.isEmpty())
                return consecutiveMessages


            var markPos: Int? = null
            if (targetSerial != null) {
                // The first match is used; if no serial matches, markPos stays null and the result
                // is empty.
                markPos = source.firstOrNull { targetSerial == it.serial }?.let { source.indexOf(it) }
            } else {
                markPos = 0
            }

            if (markPos != null) {
                consecutiveMessages.add(source[markPos])

                // Walks outward from the mark while each earlier serial minus the later one is at
                // most 1. With serials [12, 11, 9, 8] and target 11, 12 is added, then 11 minus 9
                // is 2, which stops the run, giving [12, 11].
                for (i in markPos - 1 downTo 0) {
                    if (source[i].serial - source[i + 1].serial <= 1)
                        consecutiveMessages.add(0, source[i])
                    else
                        break
                }
                for (i in markPos + 1..source.size - 1) {
                    if (source[i - 1].serial - source[i].serial <= 1)
                        consecutiveMessages.add(source[i])
                    else
                        break
                }
            }

            return consecutiveMessages
        }

        /**
         * Returns null for a null or unrecognised message_type.
         */
        fun map(cursor: Cursor): Message? {
            val type = cursor.getString("message_type")
            val message: Message?
            message = when (type) {
                "UserMessage" -> ContentMessage(cursor)
                "EventMessage" -> EventMessage(cursor)
                else -> null
            }
            return message
        }
    }


}
