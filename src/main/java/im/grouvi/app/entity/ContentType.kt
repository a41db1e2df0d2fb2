/*
 * Classifies a ContentMessage into one content kind and maps kinds to preview icons and preview
 * text. getMessageContentType inspects the message's attachments and flags, and the resulting
 * value then supplies contentTypeIcon and getContentTypeText.
 */
package im.grouvi.app.entity

import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.entity.attachment.AttachmentType
import im.grouvi.app.entity.attachment.LinkPreviewAttachment

enum class ContentType(val rawValue: String) {
    IMAGE("image"),
    VIDEO("video"),
    LINK("link"),
    PAYMENT("payment"),
    PAYMENT_REQUEST("payment_request"),
    CONTACT("contact"),
    SPAM("spam"),
    DELETED("deleted"),
    GROUP("group"),
    USER("user"),
    GIF("gif"),
    ARTICLE("article"),
    OTHER("other");

    companion object {
        /**
         * Lookup from wire string to constant; fromRawValue returns null for any string not
         * listed.
         */
        private val map = values().associateBy(ContentType::rawValue)
        fun fromRawValue(rawValue: String) = map[rawValue]

        /**
         * Checks run top to bottom and the first match wins. Payment, payment request and contact
         * attachments outrank media, and media and link previews are checked before the spam and
         * deleted flags, so a blocked message carrying an image yields IMAGE, not SPAM. For media,
         * only the first media attachment decides between IMAGE and VIDEO. A link preview whose
         * isGif is true yields GIF, otherwise LINK.
         */
        fun getMessageContentType(message: ContentMessage): ContentType {
            return when {

            //  Payment
                message.getAttachment(AttachmentType.PAYMENT) != null -> PAYMENT

            //  Payment Request
                message.getAttachment(AttachmentType.PAYMENT_REQUEST) != null -> PAYMENT_REQUEST

            //  Contact
                message.getAttachment(AttachmentType.CONTACT) != null -> CONTACT

            //  Media
                message.mediaCount > 0 && message.mediaAttachments().isNotEmpty() -> if (message.mediaAttachments().first().isImage) IMAGE else VIDEO

            //  LinkPreview
                message.getAttachment(AttachmentType.LINK_PREVIEW) != null -> if ((message.getAttachment(AttachmentType.LINK_PREVIEW) as? LinkPreviewAttachment)?.isGif == true) GIF else LINK

            //  Spam
                message.isBlocked || message.isSpamReported -> SPAM

            //  Deleted
                message.isDeleted -> DELETED

            //  Group
                message.getAttachment(AttachmentType.GROUP) != null -> GROUP

            //  User
                message.getAttachment(AttachmentType.USER) != null -> USER

            //  Article
                message.getAttachment(AttachmentType.ARTICLE) != null -> ARTICLE

                else -> OTHER
            }
        }
    }

    /**
     * GIF reuses the camera icon and GROUP the link icon; SPAM, DELETED and OTHER have no icon and
     * return null.
     */
    val contentTypeIcon: Int?
        get() = when (this) {
            IMAGE, GIF -> R.drawable.ic_photo_camera_white_18dp
            VIDEO -> R.drawable.ic_videocam_white_18dp
            PAYMENT, PAYMENT_REQUEST -> R.drawable.ic_monetization_on_white_18dp
            CONTACT -> R.drawable.ic_phone_white_18dp
            LINK, GROUP -> R.drawable.ic_link_white_18dp
            USER -> R.drawable.ic_person_white_18dp
            ARTICLE -> R.drawable.ic_subject_preview_black_18dp
            else -> null
        }

    /**
     * Only IMAGE, VIDEO, PAYMENT, SPAM and DELETED have text; every other kind returns null, so
     * callers must handle a missing label.
     */
    fun getContentTypeText(): String? {
        return when (this) {
            IMAGE -> App.s(R.string.message_preview_image)
            VIDEO -> App.s(R.string.message_preview_video)
            PAYMENT -> App.s(R.string.message_preview_payment)
            SPAM -> App.s(R.string.chat_context_menu_spam)
            DELETED -> App.s(R.string.message_content_deleted_message)
            else -> null
        }
    }
}
