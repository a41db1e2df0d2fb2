/*
 * Logs a getTop failure with its throwable under the ChatManager tag.
 */
package im.grouvi.app.viewmodels

import android.util.Log

private object GetTopFailedLogger : (Throwable) -> Unit {

    override fun invoke(it: Throwable) {
        Log.e("ChatManager", "getTop() Failed: ", it)
    }

}
