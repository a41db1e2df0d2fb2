/*
 * Draws one attachment inside a chat message on the parent view's canvas, and decides whether a
 * tap hits it. bind must run first. It stores the message cache and creates a Fresco DraweeHolder
 * whose top-level drawable calls back into the parent view. It then picks a per-type bind step
 * that sets height, and sometimes width, from text layouts already measured in the attachment
 * cache. drawInternal switches on the same attachment type to a matching draw step, which
 * translates to x,y and lays the same layouts out in the order their heights were summed.
 * checkClickedInternal hit-tests a tap, and handleClick routes it to ChatItem.Listener.
 */
package im.grouvi.app.ui.extensions

import android.content.Context
import android.graphics.Canvas
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.text.StaticLayout
import android.view.View

import com.facebook.drawee.generic.GenericDraweeHierarchy
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder
import com.facebook.drawee.view.DraweeHolder

import im.grouvi.app.R
import im.grouvi.app.Theme
import im.grouvi.app.entity.AttachmentCache
import im.grouvi.app.entity.ChatItem
import im.grouvi.app.entity.ContentMessage
import im.grouvi.app.entity.ContentMessageCache
import im.grouvi.app.entity.attachment.ArticleAttachment
import im.grouvi.app.entity.attachment.Attachment
import im.grouvi.app.entity.attachment.AttachmentType
import im.grouvi.app.entity.attachment.GroupAttachment
import im.grouvi.app.entity.attachment.ImagePreviewAttachment
import im.grouvi.app.entity.attachment.LinkPreviewAttachment
import im.grouvi.app.entity.attachment.LinkPreviewType
import im.grouvi.app.entity.attachment.UserAttachment
import im.grouvi.app.entity.attachment.VideoPreviewAttachment
import im.grouvi.app.helpers.LayoutHelper

/**
 * Position and size (x, y, width, height) and isClicked are inherited from the ImageSubView
 * hierarchy. This class fills height, and width for image, video and article cases, during bind,
 * and reads them back in the draw and hit-test methods.
 */
class AttachmentSubView(private val parent : View, private val context : Context) : ImageSubView(parent, context) {
    /**
     * Null after unbind. drawInternal and handleClick switch on attachment?.type, so a null
     * attachment draws nothing and dispatches no click.
     */
    private var attachment : Attachment? = null
    /**
     * Created in bind before the per-type dispatch, because the image, video, standard-link and
     * article bind steps call bindMedia on it.
     */
    private lateinit var mediaHolder : BaseMediaHolder

    /**
     * Set on every bind. Only bindImageLink reads it after bind, taking scaledWidth and
     * scaledHeight from it.
     */
    private lateinit var cache : ContentMessageCache
    /**
     * Nullable, so every layout lookup through it falls back to a height of 0 and a skipped draw
     * when no entry exists.
     */
    private var attachmentCache : AttachmentCache? = null

    /**
     * Replaced on every bind. shouldInvalidate, onAttach and onDetach use it directly, so as a
     * lateinit it must be set by bind before any of them runs.
     */
    private lateinit var draweeHolder : DraweeHolder<GenericDraweeHierarchy>

    /**
     * When true, each draw step that checks it paints the background with the click highlight
     * paint instead of the normal background paint.
     */
    private var isHighlighted = false
    /**
     * Reports the flag and clears it in one call, so a second call in a row returns false.
     */
    fun wasHighlighted(): Boolean {
        if (isHighlighted) {
            isHighlighted = false
            return true
        }
        return false
    }

    /**
     * Right edge for backgrounds, separator lines, arrows and centred text. It is taken from
     * cache.getWidth() during bind.
     */
    private var contentWidth = 0

    /**
     * Bounds are set to its intrinsic size in bindReadmoreButton, and the icon is drawn just
     * before the read-more label.
     */
    private var articleIcon : Drawable? = null
    private var arrowRight : Drawable? = null
    private var phoneIcon : Drawable? = null
    /**
     * Chooses between the "mine" and normal highlighted button paints. An unclicked payment
     * request that is mine gets no fill at all.
     */
    private var isMine = false
    /**
     * Vertical offset that centres the text block against a square image or avatar. For example,
     * with a 48 px avatar and 30 px of text it is (48 - 30) / 2 = 9.
     */
    private var topPartMargin = 0
    /**
     * Status layout for a payment. Its height is added in bindPayment, and it is drawn centred
     * under the title.
     */
    private var stateText : StaticLayout? = null
    /**
     * Only the user avatar is forwarded onAttach, onDetach and unbind. The group avatar is drawn
     * and checked in shouldInvalidate.
     */
    private var groupAvatarSubView : GroupAvatarSubView? = null
    private var userAvatarSubView : UserAvatarSubView? = null
    /**
     * The order matters. attachmentCache, mediaHolder and attachment are all assigned before the
     * type switch, because every bind step reads the cache, casts attachment or binds media.
     */
    fun bind(message: ContentMessage, attachment : Attachment, cache: ContentMessageCache, y : Int) {
        super.bind(y)

        this.cache = cache

        contentWidth = cache.getWidth()

        // The layouts are looked up by attachment.hashCode(), so they must have been stored under
        // that same value.
        attachmentCache = cache.getAttachmentCache(attachment.hashCode())
        isMine = message.isMine

        // Setting the top-level drawable's callback to the parent view lets image loads in this
        // holder invalidate the view that draws them.
        draweeHolder = DraweeHolder.create(GenericDraweeHierarchyBuilder(parent.resources).build(), context)

        val topLevelDrawable = draweeHolder.topLevelDrawable
        topLevelDrawable?.callback = parent

        arrowRight = Theme.ATTACHMENT_ARROW_RIGHT
        arrowRight?.setBounds(0, 0, arrowRight?.intrinsicWidth ?: 0, arrowRight?.intrinsicHeight ?: 0)

        mediaHolder = BaseMediaHolder(draweeHolder)

        this.attachment = attachment
        contentWidth = cache.getWidth()

        // GROUP and MESSAGE share one layout. Types not listed get no bind step, and drawInternal
        // likewise draws nothing for them.
        when (attachment.type) {
            AttachmentType.GROUP, AttachmentType.MESSAGE -> bindGroupLink()
            AttachmentType.USER -> bindUserLink()
            AttachmentType.CONTACT -> bindContact()
            AttachmentType.LINK_PREVIEW -> bindLink()
            AttachmentType.PAYMENT_REQUEST -> bindPaymentRequest()
            AttachmentType.PAYMENT -> bindPayment()
            AttachmentType.ARTICLE -> bindArticleAttachment()
            else -> {}
        }
    }

    /**
     * GIF and IMAGE share the image path. VIDEO has its own, and any other subtype is drawn as a
     * text card with an optional thumbnail.
     */
    private fun bindLink() {
        when ((attachment as LinkPreviewAttachment).subtype) {
            LinkPreviewType.GIF -> bindImageLink()
            LinkPreviewType.IMAGE -> bindImageLink()
            LinkPreviewType.VIDEO -> bindVideoLink()
            else -> bindAsStandardLink()
        }
    }

    /**
     * Clears the attachment so the draw and click paths stop at their type switch. The user avatar
     * is released, but the drawee holder stays until the next bind replaces it.
     */
    fun unbind() {
        attachment = null

        userAvatarSubView?.unbind()
    }

    /**
     * Taps are in the parent's coordinates. The left and top bounds come from this.x and this.y,
     * but the right bound is the passed contentWidth itself, not this.x plus a width.
     */
    override fun checkClickedInternal(x: Float, y: Float, contentWidth: Int): Boolean {
        when (attachment?.type) {
            // Articles only react to clicks on the read-more button
            AttachmentType.ARTICLE -> {
                // This must match drawArticleReadMore. For example, with a 20 px button label and
                // outside padding 8, buttonHeight is 20 + 16 = 36. With height 300 and bottom
                // padding 10, buttonY is y + 300 - 36 - 10 = y + 254.
                val buttonHeight = (attachmentCache?.getButtonLayout()?.height ?: 0) + Theme.PADDING_ATTACHMENT_OUTSIDE * 2
                val buttonY = this.y + height - buttonHeight - Theme.ATTACHMENT_BUTTON_PADDING_BOTTOM

                return x > this.x && x < contentWidth && y > buttonY && y < buttonY + buttonHeight
            }
            else -> {}
        }

        // The top strip of PADDING_ATTACHMENT_OUTSIDE is excluded. The comparisons are strict, so
        // a tap exactly on an edge misses.
        return x > this.x && x < contentWidth && y > this.y + Theme.PADDING_ATTACHMENT_OUTSIDE && y < this.y + height
    }

    /**
     * Returns true when the drawable belongs to this view: the base image, either avatar, or this
     * holder's image. The parent can then redraw only for drawables it owns.
     */
    override fun shouldInvalidate(drawable: Drawable): Boolean {
        return super.shouldInvalidate(drawable)
                || userAvatarSubView?.shouldInvalidate(drawable) == true
                || groupAvatarSubView?.shouldInvalidate(drawable) == true
                || drawable == draweeHolder.topLevelDrawable
    }

    /**
     * Fresco holders load and show their image only while attached, so attach state is forwarded
     * to the holder and the user avatar.
     */
    override fun onAttach() {
        super.onAttach()

        userAvatarSubView?.onAttach()
        draweeHolder.onAttach()
    }

    override fun onDetach() {
        super.onDetach()

        userAvatarSubView?.onDetach()
        draweeHolder.onDetach()
    }

    /**
     * Payments and any unlisted type do nothing here. Articles and payment requests pass the whole
     * message, not the attachment.
     */
    fun handleClick(message: ContentMessage, listener: ChatItem.Listener) {
        when (attachment?.type) {
            AttachmentType.MESSAGE, AttachmentType.GROUP, AttachmentType.USER, AttachmentType.CONTACT -> {
                listener.onClickAttachment(attachment)
            }
            AttachmentType.LINK_PREVIEW -> {
                if ((attachment as LinkPreviewAttachment).subtype == LinkPreviewType.IMAGE || (attachment as LinkPreviewAttachment).subtype == LinkPreviewType.GIF) {
                    // mediaHolder gets the tap first. Only when onClick returns false does the tap
                    // fall back to the generic attachment callback.
                    if (!mediaHolder.onClick()) {
                        listener.onClickAttachment(attachment)
                    }
                } else {
                    handleLink(message, listener)
                }
            }
            AttachmentType.ARTICLE -> listener.onArticleAttachmentClick(message)
            AttachmentType.PAYMENT_REQUEST -> listener.onPaymentButtonClick(message)
            else -> {}
        }
    }

    /**
     * The cast relies on handleClick reaching this only for LINK_PREVIEW attachments. A standard
     * link with no URL is ignored.
     */
    private fun handleLink(message: ContentMessage, listener: ChatItem.Listener) {
        if ((attachment as LinkPreviewAttachment).subtype == LinkPreviewType.VIDEO) {
            listener.openInlineVideo(message)
        } else {
            val linkUrl = (attachment as LinkPreviewAttachment).url

            if (linkUrl != null) {
                listener.openExternalLink(linkUrl, null)
            }
        }
    }

    /**
     * MESSAGE attachments arrive here too, so they are also cast to GroupAttachment. For example,
     * with title 20 and subtitle 16 against a 48 px avatar, the text starts (48 - 36) / 2 = 6 px
     * down.
     */
    private fun bindGroupLink() {
        val textHeight = (attachmentCache?.getTitleLayout()?.height ?: 0) + (attachmentCache?.getSubTitleLayout()?.height
                ?: 0)

        groupAvatarSubView = GroupAvatarSubView(parent, context)
        groupAvatarSubView?.bind(attachmentCache?.getGroupAvatarLettersLayout(),
                (attachment as GroupAttachment).group)

        topPartMargin = (Theme.GROUP_AVATAR_SIZE - textHeight) / 2
        // The height depends only on the avatar plus padding above and below, not on text length.
        height = Theme.PADDING_ATTACHMENT_OUTSIDE * 2 + Theme.GROUP_AVATAR_SIZE

        arrowRight = Theme.ATTACHMENT_ARROW_RIGHT
        arrowRight?.setBounds(0, 0, arrowRight?.intrinsicWidth ?: 0, arrowRight?.intrinsicHeight ?: 0)
    }

    /**
     * Mirrors bindGroupLink, but uses USER_AVATAR_SIZE and a UserAvatarSubView, which the attach,
     * detach and unbind paths also forward to.
     */
    private fun bindUserLink() {
        val textHeight = (attachmentCache?.getTitleLayout()?.height ?: 0) + (attachmentCache?.getSubTitleLayout()?.height
                ?: 0)

        userAvatarSubView = UserAvatarSubView(parent, context)
        userAvatarSubView?.bind(attachmentCache?.getUserAvatarLettersLayout(),
                (attachment as UserAttachment).user, 0)

        topPartMargin = (Theme.USER_AVATAR_SIZE - textHeight) / 2
        height = Theme.PADDING_ATTACHMENT_OUTSIDE * 2 + Theme.USER_AVATAR_SIZE

        arrowRight = Theme.ATTACHMENT_ARROW_RIGHT
        arrowRight?.setBounds(0, 0, arrowRight?.intrinsicWidth ?: 0, arrowRight?.intrinsicHeight ?: 0)
    }

    /**
     * Uses a fixed icon squared to GROUP_AVATAR_SIZE in place of an avatar, and a phone icon at
     * its intrinsic size, drawn at the right edge.
     */
    private fun bindContact() {
        contactIcon = Theme.ATTACHMENT_CONTACT_ICON
        contactIcon?.setBounds(0, 0, Theme.GROUP_AVATAR_SIZE, Theme.GROUP_AVATAR_SIZE)

        phoneIcon = Theme.ATTACHMENT_PHONE_ICON
        phoneIcon?.setBounds(0, 0, phoneIcon?.intrinsicWidth ?: 0, phoneIcon?.intrinsicHeight ?: 0)

        val textHeight = (attachmentCache?.getTitleLayout()?.height ?: 0) + (attachmentCache?.getSubTitleLayout()?.height
                ?: 0)

        topPartMargin = (Theme.GROUP_AVATAR_SIZE - textHeight) / 2
        height = Theme.PADDING_ATTACHMENT_OUTSIDE * 2 + Theme.GROUP_AVATAR_SIZE

        arrowRight = Theme.ATTACHMENT_ARROW_RIGHT
        arrowRight?.setBounds(0, 0, arrowRight?.intrinsicWidth ?: 0, arrowRight?.intrinsicHeight ?: 0)
    }

    /**
     * Both the view's width and its height come from the cache's scaled size. This is why
     * drawImageLink paints its background with width rather than contentWidth.
     */
    private fun bindImageLink() {
        width = cache.scaledWidth
        height = cache.scaledHeight

        val imageUrl = (attachment as ImagePreviewAttachment).mediaUrl
        val previewUrl = (attachment as ImagePreviewAttachment).thumbUrl

        // Both the full media URL and the thumbnail URL go to the holder, together with the GIF
        // label layout.
        mediaHolder.bindMedia(imageUrl, previewUrl, false,
                cache.scaledWidth, cache.scaledHeight,
                false, gifMetaLayout = attachmentCache?.getGifTextLayout())
    }

    /**
     * This sum must follow drawVideoLink's translations in order: top padding, site name, title,
     * and the title margin. One description margin is always added, even when there is no
     * description.
     */
    private fun bindVideoLink() {
        height = Theme.ATTACHMENT_PADDING_TOP
        height += (attachmentCache?.getSiteNameLayout()?.height ?: 0) +
                (attachmentCache?.getTitleLayout()?.height ?: 0)
        height += Theme.LINK_ATTACHMENT_TITLE_TOP_MARGIN +
                Theme.LINK_ATTACHMENT_DESCRIPTION_TOP_MARGIN
        attachmentCache?.getLinkDescriptionLayout()?.let {
            height += it.height + Theme.LINK_ATTACHMENT_DESCRIPTION_TOP_MARGIN
        }
        // The preview image strip sits under the text. drawVideoLink leaves it out of the
        // background rectangle.
        height += Theme.HEIGHT_LINK_PREVIEW_VIDEO_IMAGE

        width = contentWidth
        // Kept separately so the image binding and drawPlayButton use the same width.
        videoImageWidth = width

        val imageUrl = (attachment as VideoPreviewAttachment).imageUrl
        // Without an image URL nothing is bound, and drawVideoLink skips mediaHolder.draw for the
        // same condition. The image strip height is still counted.
        if (imageUrl != null) {
            mediaHolder.bindMedia(imageUrl, null, false, videoImageWidth,
                    Theme.HEIGHT_LINK_PREVIEW_VIDEO_IMAGE, false, true, videoDurationLayout = attachmentCache?.getVideoLinkDurationLayout(),
                    placeholder = R.drawable.image_video_placeholder)
        }
    }

    /**
     * Height first holds only the site name plus title.
     */
    private fun bindAsStandardLink() {
        height = attachmentCache?.getSiteNameLayout()?.height ?: 0
        height += attachmentCache?.getTitleLayout()?.height ?: 0

        val linkPreviewImageUrl = (attachment as? LinkPreviewAttachment)?.imageUrl
        // With an image, the text is centred against a square image and the height is replaced by
        // the image size. For example, 30 px of text beside a 48 px image gives topPartMargin 9
        // and height 48.
        if (linkPreviewImageUrl != null) {
            mediaHolder.bindMedia(linkPreviewImageUrl, null, false, Theme.GROUP_AVATAR_SIZE, Theme.GROUP_AVATAR_SIZE,
                    false, placeholder = R.drawable.
                    link_preview_image_placeholder)

            topPartMargin = (Theme.GROUP_AVATAR_SIZE - height) / 2
            height = Theme.GROUP_AVATAR_SIZE
        }

        height += Theme.LINK_ATTACHMENT_TOP_MARGIN
        // MARGIN_TEXT_SIDE is added twice because drawAsStandardLink also uses it as the top inset
        // of the content.
        height += Theme.MARGIN_TEXT_SIDE * 2

        attachmentCache?.getLinkDescriptionLayout()?.let {
            height += it.height + Theme.LINK_ATTACHMENT_DESCRIPTION_TOP_MARGIN
        }
    }

    /**
     * A single centred title inside padding. The border and fill are drawn over this whole height.
     */
    private fun bindPaymentRequest() {
        height = Theme.PADDING_ATTACHMENT_OUTSIDE * 2 + (attachmentCache?.getTitleLayout()?.height ?: 0)
    }

    /**
     * stateText is kept in a field so drawPayment can centre and draw the same layout whose height
     * was added here.
     */
    private fun bindPayment() {
        stateText = attachmentCache?.getStatusSentLayout()
        height = Theme.PAYMENT_ATTACHMENT_PADDING * 2 + (attachmentCache?.getTitleLayout()?.height ?: 0) +
                (stateText?.height ?: 0)
    }

    /**
     * Height is rebuilt from zero, top to bottom: optional image, title, optional description,
     * then the read-more button.
     */
    private fun bindArticleAttachment() {
        val articleAttachment = attachment as? ArticleAttachment

        if (articleAttachment != null) {
            height = 0
            width = contentWidth

            if (articleAttachment.imageUrl != null) {
                height += Theme.HEIGHT_LINK_PREVIEW_VIDEO_IMAGE

                // Here height equals HEIGHT_LINK_PREVIEW_VIDEO_IMAGE, because it was reset to 0
                // just before, so the image is bound at full width and strip height.
                mediaHolder.bindMedia(articleAttachment.imageUrl, null, false, width,
                        height, false)
            }

            height += (attachmentCache?.getTitleLayout()?.height ?: 0) + Theme.ARTICLE_TITLE_TOP_MARGIN

            attachmentCache?.getLinkDescriptionLayout()?.let {
                height += it.height + Theme.ARTICLE_DESCRIPTION_TOP_MARGIN
            }
        }

        // The button block is appended last. This is why checkClickedInternal and
        // drawArticleReadMore locate it by measuring back from the bottom.
        bindReadmoreButton()
    }

    private fun bindReadmoreButton() {
        // Adds the button's own height (label plus twice the outside padding), plus twice the
        // bottom padding. The draw places the button one bottom padding above the bottom edge.
        height += Theme.PADDING_ATTACHMENT_OUTSIDE * 2 + (attachmentCache?.getButtonLayout()?.height
                ?: 0) + Theme.ATTACHMENT_BUTTON_PADDING_BOTTOM * 2

        articleIcon = Theme.ATTACHMENT_ARTICLE_ICON
        articleIcon?.setBounds(0, 0, articleIcon?.intrinsicWidth ?: 0,
                articleIcon?.intrinsicHeight ?: 0)
    }

    /**
     * Uses the same type split as bind, so each draw step finds the fields its bind step set.
     */
    override fun drawInternal(canvas: Canvas) {
        when (attachment?.type) {
            AttachmentType.GROUP, AttachmentType.MESSAGE -> drawGroupLink(canvas)
            AttachmentType.USER -> drawUserLink(canvas)
            AttachmentType.CONTACT -> drawContact(canvas)
            AttachmentType.LINK_PREVIEW -> drawLink(canvas)
            AttachmentType.PAYMENT_REQUEST -> drawPaymentRequest(canvas)
            AttachmentType.PAYMENT -> drawPayment(canvas)
            AttachmentType.ARTICLE -> drawArticleAttachment(canvas)
            else -> {}
        }
    }

    private fun drawLink(canvas: Canvas) {
        when ((attachment as LinkPreviewAttachment).subtype) {
            LinkPreviewType.GIF, LinkPreviewType.IMAGE -> drawImageLink(canvas)
            LinkPreviewType.VIDEO -> drawVideoLink(canvas)
            else -> drawAsStandardLink(canvas)
        }
    }

    /**
     * restoreToCount(save) undoes every nested save. The inner save and restore keep the avatar
     * and text translations from moving the arrow, which is placed from the attachment origin.
     */
    private fun drawGroupLink(canvas: Canvas) {
        val save = canvas.save()
        canvas.translate(x.toFloat(), y.toFloat())

        canvas.drawRect(0f, 0f, contentWidth.toFloat(), height.toFloat(),
                if (isClicked || isHighlighted) Theme.clickHighlightPaint
                else Theme.wildcardBackgroundPaint)

        canvas.save()

        canvas.translate(Theme.ATTACHMENT_GROUP_AVATAR_MARGIN.toFloat(), Theme.ATTACHMENT_GROUP_AVATAR_MARGIN.toFloat())
        groupAvatarSubView?.draw(canvas)

        // Moves past the avatar and its right padding, then down by topPartMargin so the title and
        // subtitle are centred against the avatar.
        canvas.translate((Theme.GROUP_AVATAR_SIZE + Theme.ATTACHMENT_AVATAR_RIGHT_PADDING).toFloat(), topPartMargin.toFloat())

        attachmentCache?.getTitleLayout()?.draw(canvas)

        canvas.translate(0f, (attachmentCache?.getTitleLayout()?.height ?: 0).toFloat())
        attachmentCache?.getSubTitleLayout()?.draw(canvas)

        canvas.restore()

        // Right arrow
        canvas.translate((contentWidth - Theme.MARGIN_ATTACHMENT_RIGHT_ARROW).toFloat(),
                ((height - (arrowRight?.intrinsicHeight ?: 0)) / 2).toFloat())
        arrowRight?.draw(canvas)

        canvas.restoreToCount(save)
    }

    /**
     * Same steps as drawGroupLink, but with the user avatar and USER_AVATAR_SIZE.
     */
    private fun drawUserLink(canvas: Canvas) {
        val save = canvas.save()
        canvas.translate(x.toFloat(), y.toFloat())

        canvas.drawRect(0f, 0f, contentWidth.toFloat(), height.toFloat(),
                if (isClicked || isHighlighted) Theme.clickHighlightPaint
                else Theme.wildcardBackgroundPaint)

        canvas.save()

        canvas.translate(Theme.ATTACHMENT_GROUP_AVATAR_MARGIN.toFloat(), Theme.ATTACHMENT_GROUP_AVATAR_MARGIN.toFloat())
        userAvatarSubView?.draw(canvas)

        canvas.translate((Theme.USER_AVATAR_SIZE + Theme.ATTACHMENT_AVATAR_RIGHT_PADDING).toFloat(), topPartMargin.toFloat())

        attachmentCache?.getTitleLayout()?.draw(canvas)

        canvas.translate(0f, (attachmentCache?.getTitleLayout()?.height ?: 0).toFloat())
        attachmentCache?.getSubTitleLayout()?.draw(canvas)

        canvas.restore()

        // Right arrow
        canvas.translate((contentWidth - Theme.MARGIN_ATTACHMENT_RIGHT_ARROW).toFloat(),
                ((height - (arrowRight?.intrinsicHeight ?: 0)) / 2).toFloat())
        arrowRight?.draw(canvas)

        canvas.restoreToCount(save)
    }

    private fun drawContact(canvas: Canvas) {
        val save = canvas.save()
        canvas.translate(x.toFloat(), y.toFloat())

        canvas.drawRect(0f, 0f, contentWidth.toFloat(), height.toFloat(),
                if (isClicked || isHighlighted) Theme.clickHighlightPaint
                else Theme.wildcardBackgroundPaint)

        canvas.save()

        canvas.translate(Theme.ATTACHMENT_GROUP_AVATAR_MARGIN.toFloat(), Theme.ATTACHMENT_GROUP_AVATAR_MARGIN.toFloat())
        contactIcon?.draw(canvas)

        // The title is lifted 2dp, and the subtitle then moves down by the title height plus 2dp.
        // Net, the subtitle lands at topPartMargin + title height, the same place it has in the
        // group layout.
        canvas.translate((Theme.GROUP_AVATAR_SIZE + Theme.ATTACHMENT_AVATAR_RIGHT_PADDING).toFloat(), (topPartMargin - LayoutHelper.dp(2f)).toFloat())

        attachmentCache?.getTitleLayout()?.draw(canvas)

        canvas.translate(0f, ((attachmentCache?.getTitleLayout()?.height ?: 0) + LayoutHelper.dp(2f)).toFloat())
        attachmentCache?.getSubTitleLayout()?.draw(canvas)

        canvas.restore()

        // Telephone icon
        canvas.translate((contentWidth - (phoneIcon?.intrinsicWidth ?: 0) - Theme.MARGIN_CONTACT_ATTACHMENT_PHONE_RIGHT_MARGIN).toFloat(),
                ((height - (phoneIcon?.intrinsicHeight ?: 0)) / 2).toFloat())
        phoneIcon?.draw(canvas)

        canvas.restoreToCount(save)
    }

    private fun drawImageLink(canvas: Canvas) {
        val save = canvas.save()
        canvas.translate(x.toFloat(), y.toFloat())

        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(),
                if (isClicked || isHighlighted) Theme.clickHighlightPaint
                else Theme.wildcardBackgroundPaint)

        mediaHolder.draw(canvas)

        canvas.restoreToCount(save)
    }

    /**
     * The background stops above the image strip, so the strip is not covered by the background
     * paint.
     */
    private fun drawVideoLink(canvas: Canvas) {
        val save = canvas.save()
        canvas.translate(x.toFloat(), y.toFloat())

        canvas.drawRect(0f, 0f, contentWidth.toFloat(), (height - Theme.HEIGHT_LINK_PREVIEW_VIDEO_IMAGE).toFloat(),
                if (isClicked || isHighlighted) Theme.clickHighlightPaint
                else Theme.wildcardBackgroundPaint)

        // A top separator line across the full width.
        canvas.drawLine(0f, 0f, contentWidth.toFloat(), 0f, Theme.wildcardStrokePaint)

        canvas.translate(Theme.MARGIN_TEXT_SIDE.toFloat(), Theme.ATTACHMENT_PADDING_TOP.toFloat())

        attachmentCache?.getSiteNameLayout()?.draw(canvas)

        canvas.translate(0f, ((attachmentCache?.getSiteNameLayout()?.height ?: 0) + Theme.LINK_ATTACHMENT_TITLE_TOP_MARGIN).toFloat())
        attachmentCache?.getTitleLayout()?.draw(canvas)

        canvas.translate(0f, ((attachmentCache?.getTitleLayout()?.height ?: 0) + Theme.LINK_ATTACHMENT_DESCRIPTION_TOP_MARGIN).toFloat())
        attachmentCache?.getLinkDescriptionLayout()?.let {
            it.draw(canvas)

            canvas.translate(0f, (it.height
                    + Theme.LINK_ATTACHMENT_DESCRIPTION_TOP_MARGIN).toFloat())
        }

        if ((attachment as VideoPreviewAttachment).imageUrl != null) {
            // Undoes the side text margin so the image starts at the attachment's left edge. It
            // then draws at the y reached after the description.
            canvas.translate(-Theme.MARGIN_TEXT_SIDE.toFloat(), 0f)
            mediaHolder.draw(canvas)
        }

        canvas.restoreToCount(save)
    }

    /**
     * The text column starts MARGIN_TEXT_SIDE in from the top-left. With an image, it sits right
     * of the image and a vertical separator.
     */
    private fun drawAsStandardLink(canvas: Canvas) {
        val save = canvas.save()
        canvas.translate(x.toFloat(), y.toFloat())

        canvas.drawRect(0f, 0f, contentWidth.toFloat(), height.toFloat(),
                if (isClicked || isHighlighted) Theme.clickHighlightPaint
                else Theme.wildcardBackgroundPaint)

        canvas.drawLine(0f, 0f, contentWidth.toFloat(), 0f, Theme.wildcardStrokePaint)
        canvas.drawLine(0f, height.toFloat(), contentWidth.toFloat(), height.toFloat(),
                Theme.wildcardStrokePaint)

        canvas.translate(Theme.MARGIN_TEXT_SIDE.toFloat(), Theme.MARGIN_TEXT_SIDE.toFloat())

        // Saved so the description can return to the left text margin below the image instead of
        // staying in the text column.
        canvas.save()
        val linkPreviewImageUrl = (attachment as? LinkPreviewAttachment)?.imageUrl

        if (linkPreviewImageUrl != null) {
            mediaHolder.draw(canvas)

            canvas.translate((Theme.GROUP_AVATAR_SIZE + Theme.LINK_ATTACHMENT_IMAGE_SEPARATOR_LINE_LEFT_PADDING).toFloat(), 0f)
            canvas.drawRect(0f, 0f, Theme.LINK_ATTACHMENT_IMAGE_SEPARATOR_LINE_WIDTH.toFloat(),
                    Theme.GROUP_AVATAR_SIZE.toFloat(),
                    Theme.verticalSeparatorStrokePaint)
            // Moves past the separator's right padding and down by topPartMargin to the centred
            // text start.
            canvas.translate(Theme.LINK_ATTACHMENT_IMAGE_SEPARATOR_LINE_RIGHT_PADDING.toFloat(), topPartMargin.toFloat())
        }

        attachmentCache?.getSiteNameLayout()?.draw(canvas)

        canvas.translate(0f, ((attachmentCache?.getSiteNameLayout()?.height ?: 0) + Theme.LINK_ATTACHMENT_TITLE_TOP_MARGIN).toFloat())
        attachmentCache?.getTitleLayout()?.draw(canvas)

        attachmentCache?.getLinkDescriptionLayout()?.let {
            if (linkPreviewImageUrl != null) {
                // restore drops the text-column offset and goes back to the top-left text margin.
                // Moving down by GROUP_AVATAR_SIZE then places the description under the image
                // block.
                canvas.restore()
                canvas.translate(0f, Theme.GROUP_AVATAR_SIZE.toFloat())
            } else {
                // Without an image, the canvas still sits at the title's top, so it only moves
                // past the title height.
                canvas.translate(0f, (attachmentCache?.getTitleLayout()?.height ?: 0).toFloat())
            }

            canvas.translate(0f, Theme.LINK_ATTACHMENT_DESCRIPTION_TOP_MARGIN.toFloat())
            it.draw(canvas)
        }

        canvas.restoreToCount(save)
    }

    /**
     * Draws a rounded outline, then a fill inset by the border width. When clicked the fill uses a
     * highlighted paint; when not clicked and mine, no fill is drawn.
     */
    private fun drawPaymentRequest(canvas: Canvas) {
        canvas.save()

        canvas.translate(x.toFloat(), y.toFloat())

        val iconBackgroundRect = RectF(Theme.ATTACHMENT_BUTTON_BORDER_WIDTH.toFloat() + Theme.ATTACHMENT_BUTTON_SIDE_MARGIN,
                Theme.ATTACHMENT_BUTTON_BORDER_WIDTH.toFloat(),
                (contentWidth - Theme.ATTACHMENT_BUTTON_BORDER_WIDTH.toFloat() - Theme.ATTACHMENT_BUTTON_SIDE_MARGIN).toFloat(),
                (height - Theme.ATTACHMENT_BUTTON_BORDER_WIDTH).toFloat())

        canvas.drawRoundRect(RectF(Theme.ATTACHMENT_BUTTON_SIDE_MARGIN.toFloat(), 0f,
                (contentWidth - Theme.ATTACHMENT_BUTTON_SIDE_MARGIN).toFloat(), height.toFloat()),
                Theme.ATTACHMENT_BUTTON_CORNER_RADIUS.toFloat(), Theme.ATTACHMENT_BUTTON_CORNER_RADIUS.toFloat(),
                Theme.attachmentButtonStrokePaint)

        if (isClicked) {
            canvas.drawRoundRect(iconBackgroundRect, Theme.ATTACHMENT_BUTTON_CORNER_RADIUS.toFloat(),
                    Theme.ATTACHMENT_BUTTON_CORNER_RADIUS.toFloat(),
                    if (isMine) Theme.attachmentButtonHighlightedMinePaint
                    else Theme.attachmentButtonHighlightedPaint)
        } else {
            if (!isMine) {
                canvas.drawRoundRect(iconBackgroundRect, Theme.ATTACHMENT_BUTTON_CORNER_RADIUS.toFloat(),
                        Theme.ATTACHMENT_BUTTON_CORNER_RADIUS.toFloat(),
                    Theme.attachmentButtonPaint)
            }
        }

        // Centres using only the first line's width. For example, with contentWidth 300 and a 120
        // px line, the offset is 150 - 60 = 90.
        val requestTextPadding = contentWidth / 2 - (attachmentCache?.getTitleLayout()?.getLineWidth(0)?.div(2) ?: 0f)
        canvas.translate(requestTextPadding, Theme.ATTACHMENT_BUTTON_PADDING.toFloat())
        attachmentCache?.getTitleLayout()?.draw(canvas)

        canvas.restore()
    }

    /**
     * Both texts are centred horizontally. The inner restore returns to the attachment origin
     * before the status is placed below the title.
     */
    private fun drawPayment(canvas: Canvas) {
        canvas.save()

        canvas.translate(x.toFloat(), y.toFloat())
        canvas.drawRect(0f, 0f, contentWidth.toFloat(), height.toFloat(), if (isClicked || isHighlighted) Theme.clickHighlightPaint
            else Theme.wildcardBackgroundPaint)

        canvas.save()

        val titleTextPadding = contentWidth / 2 - (attachmentCache?.getTitleLayout()?.getLineWidth(0)?.div(2) ?: 0f)
        canvas.translate(titleTextPadding, Theme.PAYMENT_ATTACHMENT_PADDING.toFloat())
        attachmentCache?.getTitleLayout()?.draw(canvas)

        canvas.restore()

        val stateTextPadding = contentWidth / 2 - (stateText?.getLineWidth(0) ?: 0f) / 2
        // The status y position is the title height plus PAYMENT_STATE_TEXT_PADDING_PADDING,
        // measured from the attachment's top.
        canvas.translate(stateTextPadding, ((attachmentCache?.getTitleLayout()?.height ?: 0) + Theme.PAYMENT_STATE_TEXT_PADDING_PADDING).toFloat())
        stateText?.draw(canvas)

        canvas.restore()
    }

    /**
     * Draws a circle with the play icon at the centre of the image strip. The x centre is
     * (videoImageWidth - PADDING_ATTACHMENT_OUTSIDE) / 2 and the y centre is half the strip
     * height.
     */
    private fun drawPlayButton(canvas: Canvas) {
        canvas.drawCircle(((videoImageWidth - Theme.PADDING_ATTACHMENT_OUTSIDE) / 2).toFloat(), (Theme.HEIGHT_LINK_PREVIEW_VIDEO_IMAGE / 2).toFloat(),
                Theme.RADIUS_MEDIA_BUTTON.toFloat(), Theme.mediaButtonPaint)

        val playIcon = Theme.PLAY_ICON

        if (playIcon != null) {
            LayoutHelper.setDrawableBoundsCenter(playIcon, (videoImageWidth - Theme.PADDING_ATTACHMENT_OUTSIDE) / 2,
                    Theme.HEIGHT_LINK_PREVIEW_VIDEO_IMAGE / 2)
            playIcon.draw(canvas)
        }
    }

    /**
     * Set in bindVideoLink to the content width, for the image binding and the play button centre.
     */
    private var videoImageWidth = 0

    /**
     * Set in bindContact with square bounds of GROUP_AVATAR_SIZE.
     */
    private var contactIcon : Drawable? = null
    /**
     * Draws the card body (image, title, description), then restores to the saved count before
     * drawing the button. The button positions itself from x,y independently.
     */
    private fun drawArticleAttachment(canvas: Canvas) {
        val save = canvas.save()

        canvas.translate(x.toFloat(), y.toFloat())
        canvas.drawRect(0f, 0f, contentWidth.toFloat(), height.toFloat(),
                if (isClicked || isHighlighted) Theme.clickHighlightPaint
                else Theme.wildcardBackgroundPaint)

        canvas.drawLine(0f, 0f, contentWidth.toFloat(), 0f, Theme.wildcardStrokePaint)
        canvas.drawLine(0f, height.toFloat(), contentWidth.toFloat(), height.toFloat(),
                Theme.wildcardStrokePaint)

        val articleAttachment = attachment as? ArticleAttachment

        if (articleAttachment != null && articleAttachment.imageUrl != null) {
            mediaHolder.draw(canvas)

            // Text starts below the image strip only when an image was bound. This matches the
            // height that bindArticleAttachment added.
            canvas.translate(0f, Theme.HEIGHT_LINK_PREVIEW_VIDEO_IMAGE.toFloat())
        }

        canvas.translate(Theme.MARGIN_TEXT_SIDE.toFloat(), Theme.ARTICLE_TITLE_TOP_MARGIN.toFloat())
        attachmentCache?.getTitleLayout()?.draw(canvas)

        // The description sits below the title by the title height plus
        // ARTICLE_DESCRIPTION_TOP_MARGIN, matching the height bindArticleAttachment summed.
        attachmentCache?.getLinkDescriptionLayout()?.let {
            canvas.translate(0f, (attachmentCache?.getTitleLayout()?.height ?: 0).toFloat())
            canvas.translate(0f, Theme.ARTICLE_DESCRIPTION_TOP_MARGIN.toFloat())
            it.draw(canvas)
        }

        canvas.restoreToCount(save)

        drawArticleReadMore(canvas)
    }

    private fun drawArticleReadMore(canvas: Canvas) {
        canvas.save()

        val buttonHeight = (attachmentCache?.getButtonLayout()?.height ?: 0) + Theme.PADDING_ATTACHMENT_OUTSIDE * 2
        // Same formula as the article branch of checkClickedInternal, so the drawn button and its
        // tap area line up. A change to one must be made to both.
        val buttonY = height - buttonHeight - Theme.ATTACHMENT_BUTTON_PADDING_BOTTOM
        canvas.translate(x.toFloat(), y + buttonY.toFloat())

        val rect = RectF(Theme.ATTACHMENT_BUTTON_BORDER_WIDTH.toFloat() + Theme.ATTACHMENT_BUTTON_SIDE_MARGIN,
                Theme.ATTACHMENT_BUTTON_BORDER_WIDTH.toFloat(),
                (contentWidth - Theme.ATTACHMENT_BUTTON_BORDER_WIDTH.toFloat() - Theme.ATTACHMENT_BUTTON_SIDE_MARGIN).toFloat(),
                (buttonHeight - Theme.ATTACHMENT_BUTTON_BORDER_WIDTH).toFloat())

        canvas.drawRoundRect(RectF(Theme.ATTACHMENT_BUTTON_SIDE_MARGIN.toFloat(), 0f,
                (contentWidth - Theme.ATTACHMENT_BUTTON_SIDE_MARGIN).toFloat(), buttonHeight.toFloat()),
                Theme.ATTACHMENT_BUTTON_CORNER_RADIUS.toFloat(), Theme.ATTACHMENT_BUTTON_CORNER_RADIUS.toFloat(),
                Theme.attachmentButtonStrokePaint)

        // Only the clicked state fills the button. Otherwise just the outline from
        // attachmentBorderStroke is shown.
        if (isClicked) {
            canvas.drawRoundRect(rect, Theme.ATTACHMENT_BUTTON_CORNER_RADIUS.toFloat(),
                    Theme.ATTACHMENT_BUTTON_CORNER_RADIUS.toFloat(),
                    if (isMine) Theme.attachmentButtonHighlightedMinePaint
                    else Theme.attachmentButtonHighlightedPaint)
        }

        // Centres icon, gap and label as one unit. For example, a 24 px icon, an 80 px label and 8
        // px padding make 112 px, so the offset is contentWidth / 2 - 56.
        val buttonTextWidth = (articleIcon?.intrinsicWidth ?: 0) +
                (attachmentCache?.getButtonLayout()?.getLineWidth(0) ?: 0f) + Theme.ATTACHMENT_BUTTON_ICON_PADDING_RIGHT
        val requestTextPadding = contentWidth / 2 - buttonTextWidth / 2
        canvas.translate(requestTextPadding, Theme.ATTACHMENT_BUTTON_PADDING.toFloat())

        articleIcon?.draw(canvas)

        canvas.translate((articleIcon?.intrinsicWidth?.toFloat() ?: 0f)
                + Theme.ATTACHMENT_BUTTON_ICON_PADDING_RIGHT, 0f)

        attachmentCache?.getButtonLayout()?.draw(canvas)

        canvas.restore()
    }
}
