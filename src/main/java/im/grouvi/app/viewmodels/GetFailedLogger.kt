/*
 * Logs a get failure with its throwable under the ChatManager tag.
 */
package im.grouvi.app.viewmodels

import android.util.Log

private object GetFailedLogger : (Throwable) -> Unit {

    override fun invoke(it: Throwable) {
        Log.e("ChatManager", "get() Failed: ", it)
    }

}
