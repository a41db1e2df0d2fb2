package im.grouvi.app.ui.extensions

import android.app.Activity
import android.content.Context
import android.support.v4.view.ViewCompat
import android.support.v4.widget.ViewDragHelper
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout

/**
 * Lets the user drag its content from the left edge to the right to close the hosting activity.
 * The listener hears how far the content has moved, so the screen behind can be faded in.
 */
class SwipeBackLayout(context: Context) : FrameLayout(context) {

    interface SwipeBackListener {
        /**
         * fractionAnchor is the offset relative to the distance that closes the screen (at most
         * 1), fractionScreen the offset relative to the whole width.
         */
        fun onViewPositionChanged(fractionAnchor: Float, fractionScreen: Float)

        fun onDraggingStarted()

        fun onDraggingFinished()
    }

    private var listener: SwipeBackListener? = null
    private val dragHelper: ViewDragHelper = ViewDragHelper.create(this, 1f, DragCallback())

    /**
     * True from the start of a drag until the content has settled again.
     */
    var isDragging = false
        private set

    /**
     * Releasing past this offset, or flinging right, closes the activity.
     */
    private val finishAnchor: Float
        get() = width * 0.3f

    init {
        dragHelper.setEdgeTrackingEnabled(ViewDragHelper.EDGE_LEFT)
    }

    fun setOnSwipeBackListener(listener: SwipeBackListener) {
        this.listener = listener
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return dragHelper.shouldInterceptTouchEvent(event)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        dragHelper.processTouchEvent(event)
        return true
    }

    override fun computeScroll() {
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this)
        }
    }

    private inner class DragCallback : ViewDragHelper.Callback() {
        // Only drags that start at the left edge move the content.
        override fun tryCaptureView(child: View, pointerId: Int): Boolean = false

        override fun onEdgeDragStarted(edgeFlags: Int, pointerId: Int) {
            getChildAt(0)?.let { dragHelper.captureChildView(it, pointerId) }
        }

        override fun getViewHorizontalDragRange(child: View): Int = width

        override fun clampViewPositionHorizontal(child: View, left: Int, dx: Int): Int = left.coerceIn(0, width)

        override fun onViewPositionChanged(changedView: View, left: Int, top: Int, dx: Int, dy: Int) {
            listener?.onViewPositionChanged(Math.min(1f, left / finishAnchor), left.toFloat() / width)
        }

        override fun onViewReleased(releasedChild: View, xvel: Float, yvel: Float) {
            val close = releasedChild.left > finishAnchor || xvel > dragHelper.minVelocity * 10
            dragHelper.settleCapturedViewAt(if (close) width else 0, 0)
            invalidate()
        }

        override fun onViewDragStateChanged(state: Int) {
            if (state == ViewDragHelper.STATE_DRAGGING && !isDragging) {
                isDragging = true
                listener?.onDraggingStarted()
            } else if (state == ViewDragHelper.STATE_IDLE && isDragging) {
                isDragging = false
                listener?.onDraggingFinished()
                // Settled off screen: close without the usual exit animation.
                if ((getChildAt(0)?.left ?: 0) >= width) {
                    (context as? Activity)?.let {
                        it.finish()
                        it.overridePendingTransition(0, 0)
                    }
                }
            }
        }
    }
}
