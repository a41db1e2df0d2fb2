/*
 * Logs a getBottom failure with its throwable under the ChatManager tag.
 */
package im.grouvi.app.viewmodels

import android.util.Log

private object GetBottomFailedLogger : (Throwable) -> Unit {

    override fun invoke(it: Throwable) {
        Log.e("ChatManager", "getBottom() Failed: ", it)
    }

}
