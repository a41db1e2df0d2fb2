/*
 * Draws a video link preview inside a post block. bindMediaHolder takes the thumbnail URL, size
 * and cached duration layout from the bound drawer and passes them to a BaseMediaHolder, which
 * paints them in onDraw on top of whatever the parent class draws. Because drawer and mediaHolder
 * are lateinit, initMediaHolder and bindMediaHolder must both have run before this view is
 * measured, drawn or tapped.
 */
package im.grouvi.app.ui.extensions

import android.content.Context
import android.graphics.Canvas
import android.view.View

import com.facebook.drawee.generic.GenericDraweeHierarchy
import com.facebook.drawee.view.DraweeHolder

import im.grouvi.app.entity.post.drawer.PostBlockMediaAttachmentDrawer
import im.grouvi.app.entity.post.drawer.PostBlockVideoPreviewAttachmentDrawer

class PostBlockVideoView(context: Context, parent: View, listener: PostBlockMediaViewListener?) : PostBlockMediaView(context, parent, listener) {

    private lateinit var mediaHolder: BaseMediaHolder
    private lateinit var drawer: PostBlockVideoPreviewAttachmentDrawer

    init {
        init(this)
    }

    constructor(context: Context) : this(context, View(context), null)

    override fun initMediaHolder(parent: View, draweeHolder: DraweeHolder<GenericDraweeHierarchy>) {
        mediaHolder = BaseMediaHolder(draweeHolder)
    }

    override fun bindMediaHolder(mediaAttachmentDrawer: PostBlockMediaAttachmentDrawer) {
        // Only a PostBlockVideoPreviewAttachmentDrawer is accepted here; any other drawer type
        // makes this cast throw ClassCastException.
        drawer = mediaAttachmentDrawer as PostBlockVideoPreviewAttachmentDrawer
        with(mediaHolder) {
            // The media is flagged as a video link preview rather than an image; the duration
            // layout is null when the drawer has no attachment cache.
            bindMedia(drawer.attachment.imageUrl, width = drawer.width, height = drawer.height,
                    isImage = false, isVideoLinkPreview = true, videoDurationLayout = drawer.attachmentCache?.getVideoLinkDurationLayout())
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val measuredWidth = View.MeasureSpec.getSize(widthMeasureSpec)
        // The height comes from the drawer and ignores heightMeasureSpec, while the width fills
        // whatever width the parent offers.
        val measuredHeight = drawer.measuredHeight

        setMeasuredDimension(measuredWidth, measuredHeight)
    }

    override fun onActionUp(x: Float, y: Float) {
        // A released tap asks the listener to play this attachment; with no listener, nothing
        // happens.
        listener?.playVideo(drawer.attachment)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        mediaHolder.draw(canvas)
    }
}
