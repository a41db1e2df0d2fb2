/*
 * Turns an attachment JSON object into the concrete Attachment subclass named by its "type" field,
 * then hands the object back to Gson to fill that subclass. Link previews need a second look at
 * "details"."subtype" to choose between image, GIF, video and plain previews. An unrecognised or
 * missing type yields null rather than an exception, so callers must allow for a null attachment.
 */
package im.grouvi.app.entity.gson

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import im.grouvi.app.entity.attachment.ArticleAttachment
import im.grouvi.app.entity.attachment.Attachment
import im.grouvi.app.entity.attachment.AttachmentType
import im.grouvi.app.entity.attachment.ContactAttachment
import im.grouvi.app.entity.attachment.GifPreviewAttachment
import im.grouvi.app.entity.attachment.GroupAttachment
import im.grouvi.app.entity.attachment.ImageAttachment
import im.grouvi.app.entity.attachment.ImagePreviewAttachment
import im.grouvi.app.entity.attachment.LinkPreviewAttachment
import im.grouvi.app.entity.attachment.LinkPreviewType
import im.grouvi.app.entity.attachment.MessageAttachment
import im.grouvi.app.entity.attachment.PaymentAttachment
import im.grouvi.app.entity.attachment.PaymentRequestAttachment
import im.grouvi.app.entity.attachment.UserAttachment
import im.grouvi.app.entity.attachment.VideoAttachment
import im.grouvi.app.entity.attachment.VideoPreviewAttachment
import java.lang.reflect.Type

class AttachmentJsonDeserializer : JsonDeserializer<Attachment> {
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type?,
        context: JsonDeserializationContext
    ): Attachment? {
        // asJsonObject throws IllegalStateException when the element is not a JSON object, so an
        // array or primitive fails here instead of returning null.
        val asJsonObject = json.asJsonObject
        val derivativeClass = when (asJsonObject?.get("type")?.asString) {
            AttachmentType.CONTACT.rawValue -> ContactAttachment::class.java
            AttachmentType.GROUP.rawValue -> GroupAttachment::class.java
            AttachmentType.USER.rawValue -> UserAttachment::class.java
            AttachmentType.IMAGE.rawValue -> ImageAttachment::class.java
            AttachmentType.VIDEO.rawValue -> VideoAttachment::class.java
            AttachmentType.MESSAGE.rawValue -> MessageAttachment::class.java
            AttachmentType.PAYMENT_REQUEST.rawValue -> PaymentRequestAttachment::class.java
            AttachmentType.PAYMENT.rawValue -> PaymentAttachment::class.java
            AttachmentType.ARTICLE.rawValue -> ArticleAttachment::class.java
            AttachmentType.LINK_PREVIEW.rawValue -> {
                // Example: a type equal to LINK_PREVIEW's raw value with a details subtype equal
                // to GIF's raw value gives GifPreviewAttachment, while a missing or unknown
                // subtype falls back to LinkPreviewAttachment.
                when (asJsonObject.getAsJsonObject("details").get("subtype")?.asString) {
                    LinkPreviewType.IMAGE.rawValue -> ImagePreviewAttachment::class.java
                    LinkPreviewType.GIF.rawValue -> GifPreviewAttachment::class.java
                    LinkPreviewType.VIDEO.rawValue -> VideoPreviewAttachment::class.java
                    else -> LinkPreviewAttachment::class.java
                }
            }
            else -> null
        }

        // Asking for the concrete class instead of Attachment makes Gson use the adapter for that
        // subclass, so the same JSON object is read with the chosen type's fields.
        return derivativeClass?.let { context.deserialize<Attachment>(asJsonObject, it) }
    }
}
