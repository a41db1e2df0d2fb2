/*
 * Draws a video-preview attachment: the supplied preview drawable stretched to the block size, a
 * play button, a duration label with its background in the bottom-right corner when the cache has
 * one, and then the caption. prepareLayouts creates the AttachmentCache and computes the label
 * position from the block size, so it has to run before draw. When no duration layout is
 * available, only the preview, the play button and the caption are drawn.
 */
package im.grouvi.app.entity.post.drawer

import android.graphics.Canvas
import android.graphics.drawable.Drawable

import im.grouvi.app.Theme
import im.grouvi.app.entity.AttachmentCache
import im.grouvi.app.entity.attachment.VideoPreviewAttachment
import im.grouvi.app.entity.post.PostBlockAttachment
import im.grouvi.app.helpers.LayoutHelper

class PostBlockVideoPreviewAttachmentDrawer(postBlock: PostBlockAttachment) :
    PostBlockMediaAttachmentDrawer(postBlock) {

    override val attachment: VideoPreviewAttachment
        get() = super.attachment as VideoPreviewAttachment

    override val mediaWidth: Float
        get() = attachment.width.toFloat()

    override val mediaHeight: Float
        get() = attachment.height.toFloat()

    private var metaX: Int = 0
    private var metaY: Int = 0

    var attachmentCache: AttachmentCache? = null

    override fun prepareLayouts() {
        super.prepareLayouts()
        attachmentCache = AttachmentCache(attachment, width)
        attachmentCache?.let { cache ->
            val linkDurationLayout = cache.getVideoLinkDurationLayout()
            if (linkDurationLayout != null) {
                // This right-aligns the label. For example, with a width of 300, a margin of 8, a
                // padding of 6 and a first-line width of 40, metaX = 300 - 8 - 6 - 40 = 246.
                metaX =
                    width - Theme.MARGIN_VIDEO_META - Theme.PADDING_VIDEO_META - linkDurationLayout.getLineWidth(
                        0
                    ).toInt()
                // The label is bottom-aligned in the same way, subtracting the margin, the
                // vertical padding and the layout height from the block height.
                metaY =
                    height - Theme.MARGIN_VIDEO_META - Theme.PADDING_VIDEO_META_VERTICAL - linkDurationLayout.height
            }
        }
    }

    fun draw(canvas: Canvas, drawable: Drawable){
        canvas.save()
        canvas.translate(horizontalMarginPixels.toFloat(), 0f)
        drawable.setBounds(0, 0, width, height)
        drawable.draw(canvas)
        drawPlayButton(canvas)
        attachmentCache?.let { cache ->
            val layout = cache.getVideoLinkDurationLayout()
            if (layout != null) {
                // This translation is added on top of the horizontal margin, so metaX and metaY
                // are measured from the drawable's top-left corner.
                canvas.translate(metaX.toFloat(), metaY.toFloat())
                cache.getVideoLinkBackground()?.let {
                    it.draw(canvas)
                }
                layout.draw(canvas)
            }
        }
        // Restoring before drawCaption drops both the margin and label translations for the
        // caption.
        canvas.restore()
        drawCaption(canvas)
    }

    private fun drawPlayButton(canvas: Canvas) {
        // The outside attachment padding is subtracted before halving, so the button's center x is
        // half of the width less that padding, and its center y is at half the height.
        canvas.drawCircle(
            ((width - Theme.PADDING_ATTACHMENT_OUTSIDE) / 2).toFloat(),
            (height / 2).toFloat(),
            Theme.RADIUS_MEDIA_BUTTON.toFloat(),
            Theme.mediaButtonPaint
        )
        Theme.PLAY_ICON?.let { icon ->
            LayoutHelper.setDrawableBoundsCenter(icon, (width - Theme.PADDING_ATTACHMENT_OUTSIDE) / 2, height / 2)
            icon.draw(canvas)
        }
    }
}
