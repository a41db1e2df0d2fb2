package im.grouvi.app.receivers.fcm

import com.google.firebase.messaging.FirebaseMessagingService
import im.grouvi.app.jobs.DevicePushTokenSyncer

/**
 * Only one service receives the messaging events: MyFirebaseMessagingService extends this one, so that
 * onNewToken runs too.
 */
open class MyFirebaseInstanceIDService : FirebaseMessagingService() {
    /**
     * The token itself is not passed on; the syncer is only told to update.
     */
    override fun onNewToken(token: String) {
        DevicePushTokenSyncer.updatePushToken()
        super.onNewToken(token)
    }
}
