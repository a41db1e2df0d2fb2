/*
 * Holds a Fresco image for a sub-view drawn inside a parent View, with corners rounded to 2dp and
 * a 1px media border. The parent must forward attach, detach and drawable invalidation to it.
 */
package im.grouvi.app.ui.extensions

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import com.facebook.drawee.generic.GenericDraweeHierarchy
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder
import com.facebook.drawee.generic.RoundingParams
import com.facebook.drawee.view.DraweeHolder
import im.grouvi.app.Theme
import im.grouvi.app.helpers.LayoutHelper

open class ImageSubView(parent: View, context: Context) : SubView() {

    protected var holder: DraweeHolder<GenericDraweeHierarchy>

    init {
        // The hierarchy is built in init through the open getImageRoundingParams, so an override
        // runs before the subclass's own fields are initialized.
        this.holder = DraweeHolder.create(GenericDraweeHierarchyBuilder(parent.resources)
                .setRoundingParams(getImageRoundingParams()).build(), context)
        // Invalidations from the image are routed to the parent view, which owns the canvas.
        holder.topLevelDrawable?.callback = parent
    }

    protected open fun getImageRoundingParams(): RoundingParams? {
        return RoundingParams.fromCornersRadius(LayoutHelper.dp(2f).toFloat()).setBorder(Theme.COLOR_MEDIA_BORDER, 1f)
    }

    open fun shouldInvalidate(drawable: Drawable): Boolean {
        // Identity check that lets the parent decide whether an invalidating drawable belongs to
        // this sub-view.
        return drawable === holder.topLevelDrawable
    }

    open fun onAttach() {
        holder.onAttach()
    }

    open fun onDetach() {
        holder.onDetach()
    }
}
