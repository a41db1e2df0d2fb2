/*
 * Shows an image preview attachment the way the image block does, but also passes the media holder
 * a GIF text layout built from an AttachmentCache. The parent's init block creates draweeHolder
 * before this init calls init(this), so initMediaHolder can wrap it in a BaseMediaHolder. A drawer
 * of any other type leaves drawer null, so nothing is bound or drawn and the height measures 0.
 */
package im.grouvi.app.ui.extensions

import android.content.Context
import android.graphics.Canvas
import android.view.View

import com.facebook.drawee.generic.GenericDraweeHierarchy
import com.facebook.drawee.view.DraweeHolder

import im.grouvi.app.R
import im.grouvi.app.entity.AttachmentCache
import im.grouvi.app.entity.attachment.Attachment
import im.grouvi.app.entity.attachment.IMediaItem
import im.grouvi.app.entity.post.drawer.PostBlockImagePreviewAttachmentDrawer
import im.grouvi.app.entity.post.drawer.PostBlockMediaAttachmentDrawer

class PostBlockPreviewImageView(context: Context, parent: View, listener: PostBlockMediaViewListener?) : PostBlockMediaView(context, parent, listener) {
    private var drawer: PostBlockImagePreviewAttachmentDrawer? = null
    private lateinit var mediaHolder: BaseMediaHolder

    constructor(context: Context) : this(context, View(context), null)

    init {
        init(this)
    }

    override fun initMediaHolder(parent: View, draweeHolder: DraweeHolder<GenericDraweeHierarchy>) {
        mediaHolder = BaseMediaHolder(draweeHolder)
    }

    override fun bindMediaHolder(mediaAttachmentDrawer: PostBlockMediaAttachmentDrawer) {
        drawer = mediaAttachmentDrawer as? PostBlockImagePreviewAttachmentDrawer
        drawer?.let {
            mediaHolder.bindMedia(it.attachment.mediaUrl, it.attachment.thumbUrl,
                width = it.width, height = it.height,
                gifMetaLayout = AttachmentCache(it.attachment as Attachment).getGifTextLayout(),
                placeholder = R.drawable.image_placeholder)
        }
    }

    override fun onActionUp(x: Float, y: Float) {
        if (!mediaHolder.onClick()) {
            listener?.let { listener ->
                drawer?.let {
                    // Opens the image only when the holder did not take the click and both a
                    // listener and a drawer are set.
                    listener.showImage(it.attachment as IMediaItem)
                }
            }
        }
    }

    override fun unbind() {
        mediaHolder.unbind()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        drawer?.draw(canvas, mediaHolder)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), drawer?.measuredHeight ?: 0)
    }

}
