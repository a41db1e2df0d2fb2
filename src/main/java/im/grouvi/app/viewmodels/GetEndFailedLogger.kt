/*
 * Logs a getEnd failure with its throwable under the ChatManager tag.
 */
package im.grouvi.app.viewmodels

import android.util.Log

private object GetEndFailedLogger : (Throwable) -> Unit {

    override fun invoke(it: Throwable) {
        Log.e("ChatManager", "getEnd() Failed: ", it)
    }

}
