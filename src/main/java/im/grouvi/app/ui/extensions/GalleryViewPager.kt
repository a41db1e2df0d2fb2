/*
 * A ViewPager that reports every touch and intercept event to a Listener, and whose horizontal
 * paging can be switched off. When paging is off, both overrides return false, so the pager
 * neither consumes touches nor takes them from its children.
 */
package im.grouvi.app.ui.extensions

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent

class GalleryViewPager : ViewPager {
    fun setListener(listener: Listener) {
        this.listener = listener
    }

    private var listener : Listener? = null
    private var horizontalScrollEnabled = true

    interface Listener {
        fun onTouch(ev: MotionEvent)

        fun onTouchIntercept(ev: MotionEvent)
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    fun setHorizontalScrollEnabled(value: Boolean) {
        horizontalScrollEnabled = value
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // A listener must be set before the first touch reaches the pager.
        listener!!.onTouch(event)
        return horizontalScrollEnabled && super.onTouchEvent(event)
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        listener!!.onTouchIntercept(event)
        if (horizontalScrollEnabled) {
            try {
                // If the base pager throws IllegalArgumentException, the event is reported as
                // intercepted.
                return super.onInterceptTouchEvent(event)
            } catch (ignored: IllegalArgumentException) {
                return true
            }
        }
        return false
    }
}
