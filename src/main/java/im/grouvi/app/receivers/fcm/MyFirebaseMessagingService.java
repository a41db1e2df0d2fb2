/*
 * Forwards each incoming push message to PushDispatcher, but only while a user is logged in and
 * the app is in the background; in every other case the message is dropped here.
 */
package im.grouvi.app.receivers.fcm;

import com.google.firebase.messaging.RemoteMessage;

import im.grouvi.app.AppSession;
import im.grouvi.app.core.BackgroundManager;
import im.grouvi.app.core.PushDispatcher;

public class MyFirebaseMessagingService extends MyFirebaseInstanceIDService {
    private static final String TAG = "MyFirebaseMsgService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (!AppSession.INSTANCE.isLoggedIn() || !BackgroundManager.INSTANCE.getInBackground()) {
            return;
        }

        PushDispatcher.INSTANCE.dispatch(remoteMessage);
    }
}
