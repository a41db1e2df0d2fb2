/*
 * Supplies toasts for two of the base subscriber's error callbacks, using the application context
 * so no view is needed.
 */
package im.grouvi.app.backend

import android.widget.Toast

import im.grouvi.app.App
import im.grouvi.app.R

abstract class ViewModelApiSubscriber<T>(private val showAlert: Boolean = true) : ApiAppSubscriber<T>() {

    override fun onNoConnection() {
        if (showAlert) Toast.makeText(App.context, R.string.no_internet_connection, Toast.LENGTH_LONG).show()
    }

    /**
     * Unlike onNoConnection, this shows regardless of showAlert, with the same no-connection text.
     */
    override fun onServerDown() {
        Toast.makeText(App.context, R.string.no_internet_connection, Toast.LENGTH_LONG).show()
    }
}
