/*
 * Draws the quoted reply box inside a message. The box is a rounded rectangle, stroked and then
 * filled, with an optional media thumbnail on the left and the reply's username above its text.
 * bind copies everything from ContentMessageCache, including the outgoing flag, the widths and the
 * text layouts. When the reply has media, bind also points the inherited Fresco holder at the
 * preview URL. drawInternal only reads that state, and the paint getter picks the fill colour from
 * the outgoing flag and the click state.
 */
package im.grouvi.app.ui.extensions

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.text.StaticLayout
import android.view.View

import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder
import com.facebook.drawee.generic.GenericDraweeHierarchy

import im.grouvi.app.R
import im.grouvi.app.Theme
import im.grouvi.app.core.Preferences
import im.grouvi.app.entity.ContentMessageCache

class ReplySubView(
    parent: View,
    context: Context
) : ImageSubView(parent, context) {
    // Media preview url for reply media
    private var replyMediaPreviewUrl: String? = null

    // The text layout for reply username
    private var replyUsernameLayout: StaticLayout? = null

    // The text layout for reply text
    private var replyTextLayout: StaticLayout? = null

    // The drawable for reply media
    private var drawable: Drawable? = null

    // Flag used to determine if the current message is outgoing message
    private var outgoingMessage: Boolean = false

    /**
     * The holder's current controller is passed as the old one, so each rebuild in bind can reuse
     * it.
     */
    private var builder: PipelineDraweeControllerBuilder = Fresco.newDraweeControllerBuilder().setOldController(holder.controller)
    private var contentWidth: Int = 0

    /**
     * There are four cases, outgoing or incoming crossed with clicked or not, each with its own
     * theme paint.
     */
    private val paint: Paint
        get() {
            if (outgoingMessage && isClicked)
                return Theme.replyOutgoingPaintHighlighted

            if (outgoingMessage && !isClicked)
                return Theme.replyOutgoingBackgroundPaint

            return if (!outgoingMessage && isClicked) Theme.replyPaintHighlighted else Theme.replyBackgroundPaint

        }

    override fun drawInternal(canvas: Canvas) {
        canvas.save()
        canvas.translate(x.toFloat(), (y + Theme.REPLY_MARGIN_TOP).toFloat())

        // The box is inset by the side margin on both sides. For example, a contentWidth of 300
        // and a margin of 10 give a box from 10 to 290, REPLY_MEDIA_SIZE tall.
        val rect = RectF(
            Theme.REPLY_BOX_SIDE_MARGIN.toFloat(), 0f, (contentWidth - Theme.REPLY_BOX_SIDE_MARGIN).toFloat(),
            Theme.REPLY_MEDIA_SIZE.toFloat()
        )

        canvas.drawRoundRect(
            rect, Theme.REPLY_CORNER_RADIUS.toFloat(), Theme.REPLY_CORNER_RADIUS.toFloat(),
            if (outgoingMessage) Theme.replyOutgoingStrokePaint else Theme.replyStrokePaint
        )

        // The fill is drawn after the stroke on the same rectangle, so it covers the stroke's
        // inner half.
        canvas.drawRoundRect(rect, Theme.REPLY_CORNER_RADIUS.toFloat(), Theme.REPLY_CORNER_RADIUS.toFloat(), paint)

        // This moves the origin to the box's left edge, where the thumbnail is drawn.
        canvas.translate(Theme.REPLY_BOX_SIDE_MARGIN.toFloat(), 0f)

        // Draw only if media url exists
        if (replyMediaPreviewUrl != null) {
            holder.topLevelDrawable?.draw(canvas)
            // The text starts after the thumbnail plus a gap, instead of after the plain side
            // padding.
            canvas.translate(
                (Theme.REPLY_MEDIA_SIZE + Theme.REPLY_MARGIN_TEXT_LEFT).toFloat(),
                Theme.REPLY_PADDING_TOP.toFloat()
            )
        } else {
            canvas.translate(Theme.REPLY_SIDE_PADDING.toFloat(), Theme.REPLY_PADDING_TOP.toFloat())
        }

        if (replyUsernameLayout != null) {
            replyUsernameLayout!!.draw(canvas)
        }

        // The reply text goes below the username by the username's height plus a margin, or by the
        // margin alone when there is no username.
        canvas.translate(
            0f,
            (if (replyUsernameLayout != null) replyUsernameLayout!!.height else 0) + Theme.REPLY_MARGIN_BETWEEN_TEXT.toFloat()
        )

        if (replyTextLayout != null) {
            replyTextLayout!!.draw(canvas)
        }

        canvas.restore()
    }

    override fun checkClickedInternal(x: Float, y: Float, contentWidth: Int): Boolean {
        // The right bound is the contentWidth passed in, not this.x plus width.
        return x > this.x && x < contentWidth && y > this.y && y < this.y + height
    }

    fun bind(cache: ContentMessageCache, y: Int) {
        super.bind(y)

        outgoingMessage = cache.contentMessage.isMine
        contentWidth = cache.getWidth()
        // The drawable is held to a square of REPLY_MEDIA_SIZE at the origin, which matches the
        // thumbnail's place in drawInternal.
        drawable = holder.topLevelDrawable
        if (drawable != null) {
            drawable!!.setBounds(0, 0, Theme.REPLY_MEDIA_SIZE, Theme.REPLY_MEDIA_SIZE)
        }
        replyMediaPreviewUrl =
                if (cache.contentMessage.reply != null) cache.contentMessage.reply!!.mediaPreviewUrl else null
        replyUsernameLayout = cache.getReplyUsernameLayout()
        replyTextLayout = cache.getReplyTextLayout()
        if (replyMediaPreviewUrl != null) {
            // In text-only mode the URI is null, so no image loads but the rounded placeholder is
            // still set.
            builder.setUri(if (!Preferences.isTextOnlyModeEnabled) replyMediaPreviewUrl else null)
            holder.controller = builder.build()
            (holder.hierarchy as GenericDraweeHierarchy).setRoundingParams(Theme.replyCornerRadius)
            (holder.hierarchy as GenericDraweeHierarchy).setPlaceholderImage(R.drawable.image_placeholder_rounded_courners_for_reply)
        }
        width = cache.getWidth()
        // The height is fixed and does not depend on the size of the text layouts.
        height = Theme.REPLY_MEDIA_SIZE + Theme.REPLY_MARGIN_TOP
    }
}
