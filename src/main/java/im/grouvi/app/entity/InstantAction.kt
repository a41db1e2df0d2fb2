/*
 * Wraps an action and its undo, each posted to a new Handler after a fixed delay, 120 ms for run
 * and 320 ms for rollback; Handler() binds to the calling thread's Looper.
 */
package im.grouvi.app.entity

import android.os.Handler

class InstantAction(private val action: () -> Unit, private val rollbackAction: () -> Unit) {

    fun run() {
        Handler().postDelayed({
            action()
        }, 120)
    }

    fun rollback() {
        Handler().postDelayed({
            rollbackAction()
        }, 320)
    }

}
