/*
 * Drawer for full image attachments; it sizes the media from the attachment's width and height and
 * draws the media holder, then the caption.
 */
package im.grouvi.app.entity.post.drawer

import android.graphics.Canvas

import im.grouvi.app.entity.attachment.ImageAttachment
import im.grouvi.app.entity.post.PostBlockAttachment
import im.grouvi.app.ui.extensions.BaseMediaHolder

class PostBlockImageAttachmentDrawer(postBlock: PostBlockAttachment) :
    PostBlockMediaAttachmentDrawer(postBlock) {

    /**
     * Casts on every access and throws unless the attachment is an ImageAttachment, which the
     * factory checks first.
     */
    override val attachment: ImageAttachment
        get() = super.attachment as ImageAttachment

    override val mediaWidth: Float get() = attachment.width.toFloat()
    override val mediaHeight: Float get() = attachment.height.toFloat()

    fun draw(canvas: Canvas, mediaHolder: BaseMediaHolder) {
        // save and restore keep the horizontal shift to the media only.
        canvas.save()
        canvas.translate(horizontalMarginPixels.toFloat(), 0f)
        mediaHolder.draw(canvas)
        canvas.restore()
        drawCaption(canvas)
    }

}
