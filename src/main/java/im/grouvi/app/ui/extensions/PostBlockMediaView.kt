/*
 * Base for post blocks that draw a Fresco image without an ImageView: it owns a DraweeHolder with
 * a center-cropped placeholder and ties it to the view's attach and detach events. Subclasses must
 * call init from their own init block, which makes the view the drawable's callback and lets the
 * subclass build its media holder. bind hands the drawer to bindMediaHolder and requests a layout,
 * because the subclasses measure their height from the drawer. invalidateDrawable and
 * verifyDrawable accept the holder's top-level drawable, so its updates redraw this view.
 */
package im.grouvi.app.ui.extensions

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View

import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.generic.GenericDraweeHierarchy
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder
import com.facebook.drawee.view.DraweeHolder

import im.grouvi.app.R
import im.grouvi.app.entity.post.drawer.PostBlockDrawer
import im.grouvi.app.entity.post.drawer.PostBlockMediaAttachmentDrawer

abstract class PostBlockMediaView(context: Context, val parent: View, val listener: PostBlockMediaViewListener?) : PostBlockView(context) {
    protected var draweeHolder: DraweeHolder<GenericDraweeHierarchy>

    constructor(context: Context) : this(context, View(context), null)

    init {
        draweeHolder = DraweeHolder.create(
            GenericDraweeHierarchyBuilder(parent.resources)
                .setPlaceholderImage(R.drawable.image_link_placeholder_g, ScalingUtils.ScaleType.CENTER_CROP)
                .build(),
            context)
    }

    protected fun init(currentView: View) {
        // Without this callback the drawable's invalidations would not reach invalidateDrawable,
        // and a loaded image would not show until some other redraw.
        draweeHolder.topLevelDrawable?.callback = currentView
        initMediaHolder(this, draweeHolder)
    }

    override fun bind(drawer: PostBlockDrawer) {
        // Throws ClassCastException for any drawer that is not a PostBlockMediaAttachmentDrawer.
        bindMediaHolder(drawer as PostBlockMediaAttachmentDrawer)
        requestLayout()
    }

    override fun invalidateDrawable(drawable: Drawable) {
        if (drawable == draweeHolder.topLevelDrawable) {
            invalidate()
        }
        super.invalidateDrawable(drawable)
    }

    override fun verifyDrawable(who: Drawable): Boolean {
        return who == draweeHolder.topLevelDrawable || super.verifyDrawable(who)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        draweeHolder.onAttach()
    }

    override fun onFinishTemporaryDetach() {
        super.onFinishTemporaryDetach()
        draweeHolder.onAttach()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        draweeHolder.onDetach()
    }

    override fun onStartTemporaryDetach() {
        super.onStartTemporaryDetach()
        draweeHolder.onDetach()
    }

    abstract fun initMediaHolder(parent: View, draweeHolder: DraweeHolder<GenericDraweeHierarchy>)
    abstract fun bindMediaHolder(mediaAttachmentDrawer: PostBlockMediaAttachmentDrawer)
}
