/*
 * Builds and caches the text layouts and one background drawable needed to draw a single chat
 * attachment at a given width. Each getter checks the attachment's concrete type, builds its
 * layout from Theme paints and margins, stores it in a nullable field and returns it. For types a
 * getter does not handle, it returns null. The constructor calls most getters up front so
 * measuring happens at creation, while the button and sent-status layouts are built on their first
 * call. The video meta background reads the duration layout through its getter, so the two can be
 * requested in either order.
 */
package im.grouvi.app.entity

import android.graphics.drawable.Drawable
import android.text.Layout
import android.text.StaticLayout
import android.text.TextUtils

import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.Theme
import im.grouvi.app.entity.attachment.ArticleAttachment
import im.grouvi.app.entity.attachment.Attachment
import im.grouvi.app.entity.attachment.ContactAttachment
import im.grouvi.app.entity.attachment.GifPreviewAttachment
import im.grouvi.app.entity.attachment.GroupAttachment
import im.grouvi.app.entity.attachment.LinkPreviewAttachment
import im.grouvi.app.entity.attachment.LinkPreviewType
import im.grouvi.app.entity.attachment.PaymentAttachment
import im.grouvi.app.entity.attachment.PaymentRequestAttachment
import im.grouvi.app.entity.attachment.UserAttachment
import im.grouvi.app.entity.attachment.VideoAttachment
import im.grouvi.app.entity.attachment.VideoPreviewAttachment
import im.grouvi.app.helpers.DateHelper
import im.grouvi.app.helpers.LayoutHelper
import im.grouvi.app.helpers.TextHelper

/**
 * width is the total horizontal space of the attachment, and every text width below is derived
 * from it by subtracting margins and avatar or image sizes. The avatar-letter layouts are the
 * exception: they always use Theme.CONTENT_WIDTH.
 */
class AttachmentCache(private val attachment: Attachment, private val width: Int = Theme.CONTENT_WIDTH) {

    /**
     * Each field stays null until its getter builds it, and stays null for good when the
     * attachment is of a type that getter ignores.
     */
    private var titleStaticLayout: StaticLayout? = null
    private var subtitleStaticLayout: StaticLayout? = null
    private var siteNameLayout: StaticLayout? = null
    private var linkDescriptionLayout: StaticLayout? = null
    private var buttonStaticLayout: StaticLayout? = null
    private var videoLinkDurationLayout: StaticLayout? = null
    private var userAvatarLettersStaticLayout: StaticLayout? = null
    private var groupAvatarLettersStaticLayout: StaticLayout? = null
    private var gifStaticLayout: StaticLayout? = null
    private var videoLinkMetaBackground: Drawable? = null

    private var statusSentStaticLayout: StaticLayout? = null
    private var sizeMetaStaticLayout: StaticLayout? = null
    private var durationMetaStaticLayout: StaticLayout? = null

    /**
     * Building here means later draw passes only read cached fields. getButtonLayout and
     * getStatusSentLayout are not called, so those two layouts are created on first request.
     */
    init {
        getTitleLayout()
        getSubTitleLayout()
        getSiteNameLayout()
        getLinkDescriptionLayout()
        getVideoLinkDurationLayout()
        getUserAvatarLettersLayout()
        getGroupAvatarLettersLayout()
        getGifTextLayout()
        getVideoLinkBackground()
        getVideoSizeMetaLayout()
        getVideoDurationMetaLayout()
    }

    fun getSiteNameLayout(): StaticLayout? {
        if (siteNameLayout == null && attachment is LinkPreviewAttachment) {
            val hasImage = attachment.imageUrl != null
            // Text width is the full width minus both side margins. When there is an image on a
            // non-video preview, the image size plus outer padding is removed too: for example,
            // width 300, margin 16, avatar 48 and padding 8 give 300 - 32 - 56 = 212.
            var textWidth = width - Theme.MARGIN_TEXT_SIDE * 2
            if (hasImage && attachment.subtype != LinkPreviewType.VIDEO) {
                textWidth -= Theme.GROUP_AVATAR_SIZE + Theme.PADDING_ATTACHMENT_OUTSIDE
            }

            siteNameLayout = LayoutHelper.generateStaticLayout(TextHelper.getLTRText(attachment.siteName), Theme.wildcardSiteNamePaint, textWidth, 1)
        }
        return siteNameLayout
    }

    fun getLinkDescriptionLayout(): StaticLayout? {
        // A null or empty description leaves the field null, so every later call repeats the type
        // check and returns null.
        if (linkDescriptionLayout == null) {
            if (attachment is LinkPreviewAttachment || attachment is ArticleAttachment) {
                val textWidth = width - Theme.MARGIN_TEXT_SIDE * 2
                var description: String? = null
                if (attachment is LinkPreviewAttachment) {
                    description = attachment.description
                } else if (attachment is ArticleAttachment) {
                    description = attachment.description
                }
                
                if (!TextUtils.isEmpty(description)) {
                    // The description passes 5 as the last argument, while the titles pass 1, 2 or
                    // 3.
                    linkDescriptionLayout = LayoutHelper.generateStaticLayout(TextHelper.getLTRText(description), Theme.wildcardDescriptionPaint, textWidth, 5)
                }
            }
        }

        return linkDescriptionLayout
    }

    fun getTitleLayout(): StaticLayout? {
        if (titleStaticLayout == null) {
            // Group and user titles subtract their avatar size, avatar padding and the right arrow
            // margin, and differ only in which avatar size they subtract.
            if (attachment is GroupAttachment) {
                val titleWidth = width - Theme.ATTACHMENT_GROUP_AVATAR_MARGIN - Theme.GROUP_AVATAR_SIZE - Theme.ATTACHMENT_AVATAR_RIGHT_PADDING - Theme.MARGIN_ATTACHMENT_RIGHT_ARROW
                titleStaticLayout = LayoutHelper.generateStaticLayout(TextHelper.getLTRText(attachment.title), Theme.wildcardTitlePaint, titleWidth, 2)
            } else if (attachment is UserAttachment) {
                val titleWidth = width - Theme.ATTACHMENT_GROUP_AVATAR_MARGIN - Theme.USER_AVATAR_SIZE - Theme.ATTACHMENT_AVATAR_RIGHT_PADDING - Theme.MARGIN_ATTACHMENT_RIGHT_ARROW
                titleStaticLayout = LayoutHelper.generateStaticLayout(TextHelper.getLTRText(attachment.title), Theme.wildcardTitlePaint, titleWidth, 2)
            } else if (attachment is ContactAttachment) {
                // Contact titles subtract the avatar size, the phone margins and the arrow margin,
                // and use the contact name rather than a title field.
                val titleWidth = width - Theme.USER_AVATAR_SIZE - Theme.MARGIN_CONTACT_ATTACHMENT_PHONE_RIGHT_MARGIN - Theme.ATTACHMENT_PHONE_TITLE_LEFT_PADDING - Theme.MARGIN_ATTACHMENT_RIGHT_ARROW
                titleStaticLayout = LayoutHelper.generateStaticLayout(TextHelper.getLTRText(attachment.name), Theme.wildcardTitlePaint, titleWidth, 2)
            } else if (attachment is LinkPreviewAttachment) {
                var textWidth = width - Theme.MARGIN_TEXT_SIDE * 2
                // The image column is reserved only when an image URL exists and the preview is
                // not a video. Here it is sized with the separator-line paddings, not the outer
                // padding used for the site name.
                if (attachment.imageUrl != null && attachment.subtype != LinkPreviewType.VIDEO) {
                    textWidth -= Theme.GROUP_AVATAR_SIZE + Theme.LINK_ATTACHMENT_IMAGE_SEPARATOR_LINE_LEFT_PADDING + Theme.LINK_ATTACHMENT_IMAGE_SEPARATOR_LINE_RIGHT_PADDING
                }
                titleStaticLayout = LayoutHelper.generateStaticLayout(TextHelper.getLTRText(attachment.title), Theme.wildcardTitlePaint, textWidth, 2)
            } else if (attachment is PaymentRequestAttachment) {
                // A payment request shows a fixed localized label across the full width and reads
                // no attachment data.
                titleStaticLayout = LayoutHelper.generateStaticLayout(App.s(R.string.chat_payment_pay), Theme.paymentTextPaint, width, 1)
            } else if (attachment is PaymentAttachment) {
                val amount = attachment.amount
                // The amount goes through toFloat before TextHelper formats it together with the
                // currency.
                val text = TextHelper.getPaymentTextWithCurrency(
                        attachment.currency,
                        amount.toFloat()
                )
                titleStaticLayout = LayoutHelper.generateStaticLayout(text, Theme.paymentSumTextPaint, width, 1)
            } else if (attachment is ArticleAttachment) {
                // Articles reserve no image column and pass 3 where the other titles pass 2 or 1.
                val textWidth = width - Theme.MARGIN_TEXT_SIDE * 2
                titleStaticLayout = LayoutHelper.generateStaticLayout(
                    TextHelper.getLTRText(attachment.title),
                    Theme.wildcardTitlePaint,
                    textWidth,
                    3
                )
            }
        }
        return titleStaticLayout
    }

    fun getSubTitleLayout(): StaticLayout? {
        if (subtitleStaticLayout == null) {
            if (attachment is GroupAttachment) {
                // Group subtitles use the full width, while user and contact subtitles subtract
                // the side margins, the group avatar size, the outer padding and the arrow margin.
                subtitleStaticLayout = LayoutHelper.generateStaticLayout(attachment.subtitle, Theme.wildcardGroupCountPaint, width, 1)
            } else if (attachment is UserAttachment) {
                val titleWidth = width - Theme.MARGIN_ATTACHMENT_SIDE * 2 - Theme.GROUP_AVATAR_SIZE - Theme.PADDING_ATTACHMENT_OUTSIDE - Theme.MARGIN_ATTACHMENT_RIGHT_ARROW
                subtitleStaticLayout = LayoutHelper.generateStaticLayout(attachment.subtitle, Theme.wildcardGroupCountPaint, titleWidth, 1)
            } else if (attachment is ContactAttachment) {
                val titleWidth = width - Theme.MARGIN_ATTACHMENT_SIDE * 2 - Theme.GROUP_AVATAR_SIZE - Theme.PADDING_ATTACHMENT_OUTSIDE - Theme.MARGIN_ATTACHMENT_RIGHT_ARROW
                // For contacts, the subtitle text is the number field.
                subtitleStaticLayout = LayoutHelper.generateStaticLayout(attachment.number, Theme.wildcardGroupCountPaint, titleWidth, 1)
            }
        }
        return subtitleStaticLayout
    }

    fun getButtonLayout(): StaticLayout? {
        // Only articles get this label, and because init skips this getter it is measured on the
        // first call.
        if (buttonStaticLayout == null && attachment is ArticleAttachment) {
            buttonStaticLayout = LayoutHelper.generateStaticLayout(
                App.s(R.string.chat_attach_article_reader_mode),
                Theme.articleReadMoreTextPaint,
                width,
                1
            )
        }
        return buttonStaticLayout
    }

    fun getVideoLinkBackground(): Drawable? {
        if (videoLinkMetaBackground == null && attachment is VideoPreviewAttachment) {
            // Both sizes come from the duration layout's getter, which builds that layout if
            // needed. If no layout exists, both fall back to 0.
            val videoWidth: Int = getVideoLinkDurationLayout()?.getLineWidth(0)?.toInt() ?: 0
            val videoHeight: Int = getVideoLinkDurationLayout()?.height ?: 0
            videoLinkMetaBackground = App.d(R.drawable.rounded_corner_bg)
            // Negative offsets let the background extend around the text origin. For example, line
            // width 40, height 20 and paddings 8 and 4 give bounds (-8, -4, 48, 24).
            videoLinkMetaBackground?.setBounds(
                    -Theme.PADDING_VIDEO_META,
                    -Theme.PADDING_VIDEO_META_VERTICAL,
                    videoWidth + Theme.PADDING_VIDEO_META,
                    videoHeight + Theme.PADDING_VIDEO_META_VERTICAL
            )
        }
        return videoLinkMetaBackground
    }

    fun getVideoLinkDurationLayout(): StaticLayout? {
        if (videoLinkDurationLayout == null && attachment is VideoPreviewAttachment) {
            val text = DateHelper.getDurationString(attachment.duration)
            // The duration text is laid out at the width minus both side margins, in a single
            // line.
            videoLinkDurationLayout = LayoutHelper.generateStaticLayout(
                    text,
                    Theme.wildcardVideoDurationPaint,
                    width - Theme.MARGIN_ATTACHMENT_SIDE * 2,
                    1
            )
        }
        return videoLinkDurationLayout
    }

    fun getUserAvatarLettersLayout(): StaticLayout? {
        if (userAvatarLettersStaticLayout == null && attachment is UserAttachment) {
            val text: CharSequence = TextHelper.generateLetters(attachment.user)
            // Built with the platform constructor at Theme.CONTENT_WIDTH regardless of width, with
            // spacing multiplier 1, no extra spacing and includePad false.
            userAvatarLettersStaticLayout = StaticLayout(
                    text,
                    Theme.avatarTextPaint,
                    Theme.CONTENT_WIDTH,
                    Layout.Alignment.ALIGN_NORMAL,
                    1.0f,
                    0.0f,
                    false
            )
        }
        return userAvatarLettersStaticLayout
    }

    fun getGroupAvatarLettersLayout(): StaticLayout? {
        if (groupAvatarLettersStaticLayout == null && attachment is GroupAttachment) {
            // A null result from generateGroupLetters becomes an empty string, so the layout is
            // still created, with no text.
            val text: CharSequence = TextHelper.generateGroupLetters(attachment.group.name) ?: ""
            groupAvatarLettersStaticLayout = StaticLayout(
                    text,
                    Theme.groupNamePaint,
                    Theme.CONTENT_WIDTH,
                    Layout.Alignment.ALIGN_NORMAL,
                    1.0f,
                    0.0f,
                    false
            )
        }
        return groupAvatarLettersStaticLayout
    }


    fun getGifTextLayout(): StaticLayout? {
        if (gifStaticLayout == null && attachment is GifPreviewAttachment) {
            // This is a fixed localized label drawn with the same paint as the video size and
            // duration meta.
            gifStaticLayout = StaticLayout(
                    App.s(R.string.chat_attachment_gif),
                    Theme.videoMetaPaint,
                    width,
                    Layout.Alignment.ALIGN_NORMAL,
                    1.0f,
                    0.0f,
                    false
            )
        }
        return gifStaticLayout
    }

    fun getStatusSentLayout(): StaticLayout? {
        // Only payments get a sent-status label, and it is built on the first call because init
        // skips this getter.
        if (statusSentStaticLayout == null && attachment is PaymentAttachment) {
            val titleWidth = width - Theme.MARGIN_ATTACHMENT_SIDE * 2
            statusSentStaticLayout = LayoutHelper.generateStaticLayout(
                    App.s(R.string.status_sent),
                    Theme.wildcardPaymentStateTextPaint,
                    titleWidth,
                    1
            )
        }
        return statusSentStaticLayout
    }

    fun getVideoSizeMetaLayout(): StaticLayout? {
        // The size text is built once and then reused on every later call.
        if (attachment is VideoAttachment && sizeMetaStaticLayout == null) {
            sizeMetaStaticLayout = LayoutHelper.generateStaticLayout(
                    attachment.formattedSize,
                    Theme.videoMetaPaint,
                    width,
                    1
            )
        }
        return sizeMetaStaticLayout
    }

    // Rebuilt on every call unless the duration is still "00:00"
    fun getVideoDurationMetaLayout(): StaticLayout? {
        if (attachment is VideoAttachment && (durationMetaStaticLayout == null || attachment.duration != "00:00")) {
            durationMetaStaticLayout = LayoutHelper.generateStaticLayout(
                    attachment.duration,
                    Theme.videoMetaPaint,
                    width,
                    1
            )
        }
        return durationMetaStaticLayout
    }
}
