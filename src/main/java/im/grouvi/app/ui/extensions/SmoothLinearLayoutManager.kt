/*
 * A LinearLayoutManager whose smooth scrolls end with the target item at the start of the list
 * instead of the nearest edge. Each smoothScrollToPosition call creates a fresh scroller. That
 * scroller asks the enclosing manager for the scroll direction.
 */
package im.grouvi.app.ui.extensions

import android.content.Context
import android.graphics.PointF
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.LinearSmoothScroller
import android.support.v7.widget.RecyclerView

class SmoothLinearLayoutManager : LinearLayoutManager {
    constructor(context: Context) : super(context, VERTICAL, false)
    constructor(context: Context, orientation: Int, reverseLayout: Boolean) : super(context, orientation, reverseLayout)

    /**
     * The state argument is not used; only the position and the view's context are needed.
     */
    override fun smoothScrollToPosition(recyclerView: RecyclerView, state: RecyclerView.State?, position: Int) {
        val context = recyclerView.context
        val smoothScroller = TopSnappedSmoothScroller(context)
        smoothScroller.targetPosition = position
        startSmoothScroll(smoothScroller)
    }

    private inner class TopSnappedSmoothScroller(context: Context) : LinearSmoothScroller(context) {
        override fun computeScrollVectorForPosition(targetPosition: Int): PointF? {
            // Delegating to the outer manager keeps the direction consistent with its orientation
            // and reverseLayout.
            return this@SmoothLinearLayoutManager.computeScrollVectorForPosition(targetPosition)
        }

        /**
         * SNAP_TO_START aligns the target's top with the list's top; the horizontal snap keeps its
         * default.
         */
        override fun getVerticalSnapPreference(): Int {
            return SNAP_TO_START
        }
    }
}
