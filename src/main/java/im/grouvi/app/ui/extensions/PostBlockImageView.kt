/*
 * A post block that shows one image attachment through a BaseMediaHolder wrapped around the
 * parent's DraweeHolder. When bind passes a drawer that is not a PostBlockImageAttachmentDrawer,
 * drawer becomes null, nothing is bound or drawn over the base, and the height measures 0.
 */
package im.grouvi.app.ui.extensions

import android.content.Context
import android.graphics.Canvas
import android.view.View

import com.facebook.drawee.generic.GenericDraweeHierarchy
import com.facebook.drawee.view.DraweeHolder

import im.grouvi.app.R
import im.grouvi.app.entity.post.drawer.PostBlockImageAttachmentDrawer
import im.grouvi.app.entity.post.drawer.PostBlockMediaAttachmentDrawer

class PostBlockImageView(context: Context, parent: View, listener: PostBlockMediaViewListener?) : PostBlockMediaView(context, parent, listener) {
    private var drawer: PostBlockImageAttachmentDrawer? = null
    private lateinit var mediaHolder: BaseMediaHolder

    constructor(context: Context) : this(context, View(context), null)

    init {
        // Runs after the parent's init block has created draweeHolder, so initMediaHolder can wrap
        // it; mediaHolder is set before any bind, draw or click.
        init(this)
    }

    override fun initMediaHolder(parent: View, draweeHolder: DraweeHolder<GenericDraweeHierarchy>) {
        mediaHolder = BaseMediaHolder(draweeHolder)
    }

    override fun bindMediaHolder(mediaAttachmentDrawer: PostBlockMediaAttachmentDrawer) {
        drawer = mediaAttachmentDrawer as? PostBlockImageAttachmentDrawer
        drawer?.let {
            mediaHolder.bindMedia(
                it.attachment.mediaUrl, it.attachment.thumbUrl,
                it.attachment.isImage,
                it.width, it.height,
                placeholder = R.drawable.image_placeholder)
        }
    }

    override fun onActionUp(x: Float, y: Float) {
        // A release goes to the holder first; the image opens through showImage only when the
        // holder returns false and both a listener and a drawer are set.
        if (!mediaHolder.onClick()) {
            listener?.let { listener ->
                drawer?.let {
                    listener.showImage(it.attachment)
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
        // Width is whatever the parent allows; height comes from the drawer, or 0 without one.
        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), drawer?.measuredHeight ?: 0)
    }

}
