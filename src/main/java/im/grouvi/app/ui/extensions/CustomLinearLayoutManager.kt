/*
 * Linear list layout manager that lets callers turn vertical scrolling off, runs smooth scrolls at
 * a fixed speed per inch, and catches IndexOutOfBoundsException during layout.
 */
package im.grouvi.app.ui.extensions

import android.content.Context
import android.graphics.PointF
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.LinearSmoothScroller
import android.support.v7.widget.RecyclerView
import android.util.DisplayMetrics

import im.grouvi.app.core.LogHelper

class CustomLinearLayoutManager(context: Context) : LinearLayoutManager(context) {
    private var isScrollEnabled = true

    fun setScrollEnabled(flag: Boolean) {
        this.isScrollEnabled = flag
    }

    /**
     * Drag scrolling and smooth scrolling both stop while the flag is false.
     */
    override fun canScrollVertically(): Boolean {
        //Similarly you can customize "canScrollHorizontally()" for managing horizontal scroll
        return this.isScrollEnabled && super.canScrollVertically()
    }

    override fun smoothScrollToPosition(recyclerView: RecyclerView, state: RecyclerView.State?, position: Int) {
        val smoothScroller: LinearSmoothScroller = object : LinearSmoothScroller(recyclerView.context) {
            override fun computeScrollVectorForPosition(targetPosition: Int): PointF? {
                return this@CustomLinearLayoutManager.computeScrollVectorForPosition(targetPosition)
            }

            // Time per pixel is 100 ms per inch divided by the screen density. At 480 dpi that is
            // about 0.21 ms per pixel, so 1000 px take about 208 ms.
            override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float = MILLISECONDS_PER_INCH / displayMetrics.densityDpi
        }
        smoothScroller.targetPosition = position
        startSmoothScroll(smoothScroller)
    }

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        try {
            // If the layout pass throws IndexOutOfBoundsException, it is logged and this pass is
            // dropped rather than crashing.
            super.onLayoutChildren(recycler, state)
        } catch (e: IndexOutOfBoundsException) {
            LogHelper.e("CustomLinearLayoutManager", "onLayoutChildren -> IndexOutOfBoundsException")
        }

    }

    companion object {
        private const val MILLISECONDS_PER_INCH = 100f
    }
}
