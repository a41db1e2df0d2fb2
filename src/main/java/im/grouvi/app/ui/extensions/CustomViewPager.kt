package im.grouvi.app.ui.extensions

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent

/**
 * ViewPager whose swiping can be switched off. Pages set through setCurrentItem(item) scroll
 * smoothly only when smooth scrolling is enabled; it is off by default.
 */
class CustomViewPager : ViewPager {
    private var horizontalScrollEnabled = true
    private var smoothScrollEnabled = false

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    fun setHorizontalScrollEnabled(value: Boolean) {
        horizontalScrollEnabled = value
    }

    fun setSmoothScrollEnabled(value: Boolean) {
        smoothScrollEnabled = value
    }

    override fun setCurrentItem(item: Int) {
        super.setCurrentItem(item, smoothScrollEnabled)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return horizontalScrollEnabled && super.onTouchEvent(event)
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return horizontalScrollEnabled && super.onInterceptTouchEvent(event)
    }
}
