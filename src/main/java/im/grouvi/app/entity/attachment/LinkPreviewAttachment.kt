/*
 * Wraps a link-preview attachment whose fields live in the inherited details map under string
 * keys, and chooses a concrete subclass when rows are read from a cursor. parsePreviewAttachment
 * parses the attachment_data column as JSON and reads its subtype. It then builds the image, video
 * or gif preview class, or the plain link class for any other case. Text getters return null when
 * a key is absent or holds a non-string value.
 */
package im.grouvi.app.entity.attachment

import android.database.Cursor
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import im.grouvi.app.GsonFactory
import im.grouvi.app.core.getString

open class LinkPreviewAttachment : Attachment {
    // Evaluated from the current details on each access; no backing field, so it is not serialized
    val isGif: Boolean
        get() = subtype == LinkPreviewType.GIF

    constructor() {
        type = AttachmentType.LINK_PREVIEW
    }

    constructor(cursor: Cursor) : super(cursor) {
        type = AttachmentType.LINK_PREVIEW
    }

    var subtype: LinkPreviewType
        get() {
            // A missing or non-string subtype reads as "link", and an unknown string also falls
            // back to LINK, so this getter always yields a value.
            val rawValue = (details["subtype"] as? String) ?: LinkPreviewType.LINK.rawValue
            return LinkPreviewType.fromRawValue(rawValue) ?: LinkPreviewType.LINK
        }
        set(value) {
            details["subtype"] = value.rawValue
        }

    var title: String?
        get() = details["title"] as? String
        set(value) {
            details["title"] = value
        }

    var description: String?
        get() = details["description"] as? String
        set(value) {
            details["description"] = value
        }

    var url: String?
        get() = details["url"] as? String
        set(value) {
            details["url"] = value
        }

    var siteName: String?
        get() = details["site_name"] as? String
        set(value) {
            details["site_name"] = value
        }

    var imageUrl: String?
        get() = details["image_url"] as? String
        set(value) {
            details["image_url"] = value
        }

    companion object {
        fun parsePreviewAttachment(cursor: Cursor): LinkPreviewAttachment {
            val previewTypeRaw = cursor.getString("attachment_data")
            val data = previewTypeRaw?.let {
                try {
                    // Malformed JSON is logged and treated as no data, which makes the subtype
                    // "link" and builds the plain class.
                    GsonFactory.gson.fromJson<Map<String, Any>>(it, object : TypeToken<Map<String, Any>>() {}.type)
                } catch (e: JsonParseException) {
                    e.printStackTrace()
                    null
                }
            }
            val rawValue = (data?.get("subtype") as? String) ?: LinkPreviewType.LINK.rawValue

            // fromRawValue returns null for an unmatched subtype, and that null lands in the else
            // branch.
            return when (LinkPreviewType.fromRawValue(rawValue)) {
                LinkPreviewType.IMAGE -> ImagePreviewAttachment(cursor)
                LinkPreviewType.VIDEO -> VideoPreviewAttachment(cursor)
                LinkPreviewType.GIF -> GifPreviewAttachment(cursor)
                else -> LinkPreviewAttachment(cursor)
            }
        }
    }
}
