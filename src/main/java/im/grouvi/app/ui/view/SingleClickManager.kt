/*
 * Debounces clicks with one shared timestamp, so after an accepted tap every caller is refused
 * until more than 500 ms have passed.
 */
package im.grouvi.app.ui.view

import android.os.SystemClock

object SingleClickManager {
    private const val CLICK_TIME_DELTA: Long = 500
    private var lastClickTime: Long = 0

    fun canBeClicked(): Boolean {
        val now = SystemClock.elapsedRealtime()
        // With taps at 1000 and 1400 ms, the second is refused; a tap at 1501 ms passes.
        if (now - lastClickTime > CLICK_TIME_DELTA) {
            lastClickTime = now
            return true
        }
        return false
    }
}
