/*
 * Turns raw touch events into press, release and long-press hooks for subclasses. A down event
 * starts a two-stage timer: CheckForTap runs after the system tap timeout and schedules
 * CheckForLongPress, so the whole wait adds up to DEFAULT_LONG_PRESS_TIMEOUT. Up and cancel events
 * remove both pending runnables. The long-press runnable checks a flag and a press counter before
 * it fires, then sends the view a cancel event.
 */
package im.grouvi.app.ui.extensions

import android.content.Context
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration

abstract class AbstractView(context: Context) : View(context) {
    companion object {
        /**
         * Milliseconds from touch-down to long press, counted across both timer stages.
         */
        val DEFAULT_LONG_PRESS_TIMEOUT = 200
    }

    var touchCanceled: Boolean = false
        set(touchCanceled) {
            field = touchCanceled
        }
    private var checkingForLongPress = false
    private var checkForTap: CheckForTap? = null
    private var pressCount = 0
    private var checkForLongPress: CheckForLongPress? = null

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning true on down keeps the later up and cancel events of the gesture coming to
        // this view.
        if (event.action == MotionEvent.ACTION_DOWN) {
            onActionDown(event.x, event.y)
            startCheckLongPress()
            return true
        } else if (event.action == MotionEvent.ACTION_UP) {
            onActionUp()
            cancelTouch()
        } else if (event.action == MotionEvent.ACTION_CANCEL) {
            cancelTouch()
        }
        return super.onTouchEvent(event)
    }

    protected open fun cancelTouch() {
        touchCanceled = true
        cancelCheckLongPress()
    }

    protected open fun onActionUp() {
    }

    private fun startCheckLongPress() {
        // Keeps a second timer chain from being posted while one is still pending.
        if (checkingForLongPress) {
            return
        }
        checkingForLongPress = true
        if (checkForTap == null) {
            checkForTap = CheckForTap()
        }
        postDelayed(checkForTap, ViewConfiguration.getTapTimeout().toLong())
    }

    private fun cancelCheckLongPress() {
        checkingForLongPress = false
        if (checkForLongPress != null) {
            removeCallbacks(checkForLongPress)
        }
        if (checkForTap != null) {
            removeCallbacks(checkForTap)
        }
    }

    protected open fun onLongPress() {
    }

    protected open fun onActionDown(x: Float, y: Float) {
    }

    private inner class CheckForTap : Runnable {
        override fun run() {
            if (checkForLongPress == null) {
                checkForLongPress = CheckForLongPress()
            }
            // Tag the pending check with the current press so stale checks are ignored
            checkForLongPress!!.currentPressCount = ++pressCount
            postDelayed(
                checkForLongPress,
                (DEFAULT_LONG_PRESS_TIMEOUT - ViewConfiguration.getTapTimeout()).toLong()
            )
        }
    }

    private inner class CheckForLongPress : Runnable {
        var currentPressCount = 0
        override fun run() {
            // Fires only if no up or cancel cleared the flag, the view is still attached, and this
            // runnable was tagged for the latest press.
            if (checkingForLongPress && parent != null && currentPressCount == pressCount) {
                checkingForLongPress = false
                performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                onLongPress()
                val event =
                    MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0f, 0f, 0)
                onTouchEvent(event)
                event.recycle()
                invalidate()
            }
        }
    }
}
