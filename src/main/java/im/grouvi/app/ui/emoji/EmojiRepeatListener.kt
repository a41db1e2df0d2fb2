package im.grouvi.app.ui.emoji

import android.os.Handler
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import java.util.concurrent.TimeUnit

/**
 * A class, that can be used as a TouchListener on any view (e.g. a Button).
 * It cyclically runs a clickListener, emulating keyboard-like behaviour.
 * First click is fired immediately, next one after the initialInterval, and subsequent ones
 * after the normalInterval.
 */
class EmojiRepeatListener
/**
 * @param clickListener the OnClickListener, that will be called
 * periodically
 */
(private val clickListener: View.OnClickListener) : View.OnTouchListener {

    // Repeats are posted with the pressed view as their token, so removeCallbacksAndMessages(view)
    // cancels the pending repeat for that view.
    private val handler: Handler = Handler()
    private var downView: View? = null
    private val handlerRunnable: Runnable = object : Runnable {
        override fun run() {
            // A release clears downView, so a repeat that still fires after it stops here and does
            // not reschedule itself.
            if (downView == null) {
                return
            }
            // Dropping any pending post before re-posting keeps a single repeat queued per view.
            handler.removeCallbacksAndMessages(downView)
            handler.postAtTime(this, downView, SystemClock.uptimeMillis() + NORMAL_INTERVAL)
            clickListener.onClick(downView)
        }
    }

    companion object {
        /**
         * Delay in milliseconds between repeats once repeating has started.
         */
        private const val NORMAL_INTERVAL = 50
        /**
         * 1000 / 2 = 500 ms before the first repeat.
         */
        private val INITIAL_INTERVAL = TimeUnit.SECONDS.toMillis(1) / 2
    }

    override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
        when (motionEvent.action) {
            MotionEvent.ACTION_DOWN -> {
                handler.removeCallbacks(handlerRunnable)
                handler.postAtTime(handlerRunnable, view, SystemClock.uptimeMillis() + INITIAL_INTERVAL)
                downView = view
                downView!!.isPressed = true
                clickListener.onClick(view)
                // Returning true keeps the view receiving the later UP or CANCEL events for this
                // gesture.
                return true
            }
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP, MotionEvent.ACTION_OUTSIDE -> {
                handler.removeCallbacksAndMessages(downView)
                downView!!.isPressed = false
                downView = null
                return true
            }
        }

        return false
    }

}
