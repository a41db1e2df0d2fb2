/*
 * Base for attachments stored in a database row, made of a type tag, a free-form details map and a
 * message UUID. The cursor constructor reads attachment_type, attachment_message_uuid and
 * attachment_data, where the details are a JSON object. bindUpdate writes the same three columns
 * back, so the two must change together. parseAttachment reads the type column and picks the
 * subclass whose cursor constructor does the rest. getFilteredAttachments strips local editing
 * keys from media attachments before they are passed on.
 */
package im.grouvi.app.entity.attachment

import android.content.ContentValues
import android.database.Cursor
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import im.grouvi.app.GsonFactory
import im.grouvi.app.core.getString
import im.grouvi.app.core.toJsonString
import im.grouvi.app.entity.Model

abstract class Attachment : Model {

    /**
     * Subclasses that can be shared override this to true. Transient keeps it out of Gson output.
     */
    @Transient open val shareable: Boolean = false

    var type: AttachmentType = AttachmentType.NO_TYPE

    var details: HashMap<String, Any?> = HashMap()

    /**
     * Transient so Gson leaves it out; it is saved only through its own column in bindUpdate.
     */
    @Transient var messageUuid: String? = null

    constructor() : super()

    constructor(cursor: Cursor) : super() {
        // A missing or unknown raw type leaves type at NO_TYPE.
        val rawType = cursor.getString("attachment_type")
        if (rawType != null) {
            val type = AttachmentType.fromRawValue(rawType)
            if (type != null) {
                this.type = type
            }
        }
        val messageUuid = cursor.getString("attachment_message_uuid")
        if (messageUuid != null) {
            this.messageUuid = messageUuid
        }
        // If the column is null or the JSON fails to parse, details stays the empty map set at
        // declaration.
        val details = cursor.getString("attachment_data")
        var list: HashMap<String, Any?>? = null
        if (details != null) {
            try {
                val token = object : TypeToken<HashMap<String, Any?>>() {}
                list = GsonFactory.gson.fromJson<HashMap<String, Any?>>(
                    details,
                    token.type,
                )
            } catch (e: JsonParseException) {
                e.printStackTrace()
            }

        }
        if (list != null) {
            this.details = list
        }
    }

    override fun bindUpdate(values: ContentValues) {
        values.put("attachment_message_uuid", this.messageUuid)
        values.put("attachment_type", this.type.rawValue)
        values.put("attachment_data", this.details.toJsonString())
    }

    companion object {

        /**
         * Returns null when the type is unrecognised or NO_TYPE, which falls through to else.
         * LINK_PREVIEW goes through LinkPreviewAttachment.parsePreviewAttachment instead of a
         * constructor.
         */
        fun parseAttachment(cursor: Cursor): Attachment? {
            val type = cursor.getString("attachment_type")
            val attachmentType = AttachmentType.fromRawValue(type ?: "")
            var attachment: Attachment? = null
            if (attachmentType != null) {
                when (attachmentType) {
                    AttachmentType.IMAGE -> attachment = ImageAttachment(cursor)
                    AttachmentType.VIDEO -> attachment = VideoAttachment(cursor)
                    AttachmentType.GROUP -> attachment = GroupAttachment(cursor)
                    AttachmentType.MESSAGE -> attachment = MessageAttachment(cursor)
                    AttachmentType.USER -> attachment = UserAttachment(cursor)
                    AttachmentType.CONTACT -> attachment = ContactAttachment(cursor)
                    AttachmentType.PAYMENT_REQUEST -> attachment =
                            PaymentRequestAttachment(cursor)
                    AttachmentType.PAYMENT -> attachment = PaymentAttachment(cursor)
                    AttachmentType.LINK_PREVIEW -> attachment =
                            LinkPreviewAttachment.parsePreviewAttachment(cursor)
                    AttachmentType.ARTICLE -> attachment = ArticleAttachment(cursor)
                    else -> {
                    }
                }
            }
            return attachment
        }

        /**
         * Mutates the given objects in place by removing original_media_path, trim_start and
         * trim_end from media attachments. The returned list is new but holds the same objects in
         * the same order.
         */
        fun getFilteredAttachments(attachments: List<Attachment>): List<Attachment> {
            val list = ArrayList<Attachment>()
            for (attachment in attachments) {
                if (attachment is MediaAttachment) {
                    attachment.details.remove("original_media_path")
                    attachment.details.remove("trim_start")
                    attachment.details.remove("trim_end")
                }
                list.add(attachment)
            }
            return list
        }
    }

}
