/*
 * A FrameLayout that infers the soft keyboard's height from the visible window frame after each
 * layout. It reports changes through onShowKeyboard and onHideKeyboard, which subclasses override,
 * and stores the last height in AppSession.
 */
package im.grouvi.app.ui.extensions

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.widget.FrameLayout
import im.grouvi.app.AppSession
import im.grouvi.app.helpers.LayoutHelper

open class KeyboardAwareLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {
    private val rect = Rect()
    private var lastValue: Int = 0

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        // Screen height not covered by the visible window frame, minus the status bar
        getWindowVisibleDisplayFrame(rect)
        // Example: screen 1920, visible frame 63..1100 gives 1920 - 1037 = 883; subtracting a 63px
        // status bar leaves 820.
        var usableViewHeight = LayoutHelper.screenHeight - (rect.bottom - rect.top)
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            usableViewHeight -= LayoutHelper.dimenToPx(resourceId)
        }
        // onLayout runs often, so callbacks fire only when the measured value changes.
        if (usableViewHeight != lastValue) {
            if (usableViewHeight <= rootView.top) {
                onHideKeyboard()
            } else {
                // Example: value 820 with root top 0 reports a keyboard of 820.
                val keyboardSize = usableViewHeight - rootView.top
                onShowKeyboard(keyboardSize)
                AppSession.keyboardHeight = keyboardSize
            }
            lastValue = usableViewHeight
        }
    }

    open fun onShowKeyboard(keyboardSize: Int) {
    }

    open fun onHideKeyboard() {
    }
}
