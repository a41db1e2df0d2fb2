/*
 * Lets the parent measure a SimpleDraweeView as usual, then replaces only the measured height.
 */
package im.grouvi.app.ui.extensions

import android.content.Context
import android.util.AttributeSet

import com.facebook.drawee.view.SimpleDraweeView

/**
 * A drawee whose height always equals its measured width.
 */
class SquareDraweeView : SimpleDraweeView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // The height spec is ignored: a view measured 300px wide becomes 300 by 300 even if the
        // parent offered only 200px of height.
        setMeasuredDimension(measuredWidth, measuredWidth)
    }
}
