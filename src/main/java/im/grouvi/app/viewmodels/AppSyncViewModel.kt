/*
 * Drives the sync screen: sync shows the waiting message and notifies the view, then runs
 * LoginHelper's data sync. When the sync completes, the socket is connected and the main screen is
 * requested. On a known error, syncing is cleared and the error text replaces the message before
 * the view redraws its controls.
 */
package im.grouvi.app.viewmodels

import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.backend.ApiSubscriberNew
import im.grouvi.app.core.mqtt.SocketManager
import im.grouvi.app.core.subscribeAsync
import im.grouvi.app.helpers.LoginHelper
import im.grouvi.app.ui.SingleLiveEvent

class AppSyncViewModel : BaseViewModel() {
    var syncing = true
    var message: String? = null
    val controlsLiveEvent = SingleLiveEvent<Unit>()
    val openMainLiveEvent = SingleLiveEvent<Unit>()

    fun sync() {
        syncing = true
        message = App.s(R.string.app_sync_description)
        controlsLiveEvent.call()

        LoginHelper.syncDataObservable().subscribeAsync(subscriptions, object: ApiSubscriberNew<Unit>(){
            override fun onCompleted() {
                super.onCompleted()
                SocketManager.connect()
                openMainLiveEvent.call()
            }

            override fun onKnownError(message: String) {
                super.onKnownError(message)
                syncing = false
                // Qualified so that it sets the view model's message rather than the parameter of
                // the same name.
                this@AppSyncViewModel.message = message
                controlsLiveEvent.call()
            }
        })
    }
}
