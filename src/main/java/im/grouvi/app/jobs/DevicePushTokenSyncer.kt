/*
 * Sends this device's Firebase push token to the backend: a stored flag is read, the token is
 * fetched and sent with the device id, and the flag is then set.
 */
package im.grouvi.app.jobs

import com.google.firebase.iid.FirebaseInstanceId
import im.grouvi.app.App
import im.grouvi.app.backend.ApiClient
import im.grouvi.app.core.subscribeInBackground
import im.grouvi.app.core.database.SettingsManager
import im.grouvi.app.helpers.DeviceHelper

object DevicePushTokenSyncer {

    fun sendPushToken(forcedUpdate: Boolean = false) {
        SettingsManager.isDevicePushTokenSent().subscribeInBackground({ sent ->
            // Send only if not sent yet, unless an update is forced
            if (forcedUpdate || !sent) {
                val instanceID = FirebaseInstanceId.getInstance()
                // The token arrives in a callback after sendPushToken returns; if the lookup
                // fails, nothing is sent and the flag stays unset.
                instanceID.instanceId.addOnSuccessListener { instanceIdResult ->
                    val token = instanceIdResult.token
                    App.logd("FCM Token received")
                    ApiClient.service.sendPushToken(
                            DeviceHelper.androidUid,
                            token,
                            null)
                            .subscribeInBackground {
                                SettingsManager.setDevicePushTokenSent(true)
                            }
                }
            }
        })
    }

    fun updatePushToken() {
        // Forcing ignores the stored flag, so the token is sent again even after an earlier
        // success.
        return sendPushToken(true)
    }
}
