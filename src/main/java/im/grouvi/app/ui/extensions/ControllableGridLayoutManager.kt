/*
 * Lets a caller freeze a grid's scrolling at runtime; the flag is read each time RecyclerView asks
 * whether it may scroll.
 */
package im.grouvi.app.ui.extensions

import android.content.Context
import android.support.v7.widget.GridLayoutManager

/**
 * Vertical GridLayoutManager whose scrolling can be switched off.
 */
class ControllableGridLayoutManager(context: Context, spanCount: Int) : GridLayoutManager(context, spanCount) {
    private var scrollEnabled = true

    fun setScrollEnabled(enabled: Boolean) {
        scrollEnabled = enabled
    }

    override fun canScrollVertically(): Boolean {
        // Both conditions must hold, so enabling never forces scrolling the base class would
        // refuse.
        return scrollEnabled && super.canScrollVertically()
    }
}
