/*
 * Base for objects that lay out and draw one post block. Callers set nightMode, textSizeIncrement
 * and typeface, then call init, which runs initDimensions before prepareLayouts so layout code
 * sees the margins a subclass picked. Subclasses fill contentHeight, and measuredHeight adds the
 * top and bottom margins to it.
 */
package im.grouvi.app.entity.post.drawer

import android.graphics.Typeface

import im.grouvi.app.adapters.PostBlockClickedItem
import im.grouvi.app.entity.post.PostBlock
import im.grouvi.app.helpers.LayoutHelper

abstract class PostBlockDrawer(protected open val postBlock: PostBlock) {

    var needRedraw = false
    var nightMode = false
    var textSizeIncrement = 0f
    protected open var horizontalMarginPixels = LayoutHelper.dp(0f)
    protected open var bottomMarginPixels = LayoutHelper.dp(16f)
    protected open var topMarginPixels = LayoutHelper.dp(0f)
    open var typeface: Typeface = Typeface.SANS_SERIF
    protected var contentHeight = 0

    /**
     * With contentHeight 200 and the default margins, this is LayoutHelper.dp(0f) + 200 +
     * LayoutHelper.dp(16f).
     */
    val measuredHeight: Int get() = topMarginPixels + contentHeight + bottomMarginPixels
    val xPosition: Float get() = horizontalMarginPixels.toFloat()
    val yPosition: Float get() = topMarginPixels.toFloat()

    fun init() {
        initDimensions()
        prepareLayouts()
    }

    protected open fun initDimensions() {}

    protected open fun prepareLayouts() {}

    interface LongClickable {
        var clickedItem: PostBlockClickedItem?

        fun onActionLongClick()
    }

    interface Clickable {
        var clickedItem: PostBlockClickedItem?

        fun onActionDown(x: Float, y: Float)
        fun onActionCancel(x: Float, y: Float)
        fun onActionUp(x: Float, y: Float)
    }
}
