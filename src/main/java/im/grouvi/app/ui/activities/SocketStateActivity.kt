/*
 * Keeps the toolbar subtitle in line with the socket connection. It is re-evaluated at creation,
 * on every socket state emission and whenever `currentSubtitle` is assigned.
 */
package im.grouvi.app.ui.activities

import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import im.grouvi.app.AppSession
import im.grouvi.app.R
import im.grouvi.app.core.mqtt.SocketManager
import im.grouvi.app.core.subscribeAsync

abstract class SocketStateActivity : ToolbarActivity() {

    protected var currentSubtitle: Spannable? = null
    set(value) {
        field = value
        // The new subtitle stays hidden while the offline notice applies.
        syncToolbarState()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        syncToolbarState()
        SocketManager.stateSubject.subscribeAsync(subscriptions, {
            syncToolbarState()
        })
    }

    private fun syncToolbarState() {
        // Only logged-in users see the waiting-for-network notice.
        if (AppSession.isLoggedIn() && !SocketManager.isConnected) {
            setToolbarSubtitle(SpannableString(getString(R.string.main_waiting_for_network)), true)
        } else {
            setToolbarSubtitle(currentSubtitle)
        }
    }

}
