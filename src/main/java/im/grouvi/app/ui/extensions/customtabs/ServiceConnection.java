/*
 * Relays Custom Tabs service connect and disconnect events to a ServiceConnectionCallback. The
 * callback is held only through a weak reference, so the connection never keeps it from being
 * garbage-collected. On connect the client is passed on; on disconnect the callback is notified
 * without arguments. Once the callback has been collected, both events are dropped without notice.
 */
package im.grouvi.app.ui.extensions.customtabs;

import android.content.ComponentName;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsServiceConnection;

import java.lang.ref.WeakReference;

public class ServiceConnection extends CustomTabsServiceConnection {

        private WeakReference<ServiceConnectionCallback> mConnectionCallback;

        /**
         * Creates a {@link ServiceConnection} object.
         *
         * @param connectionCallback A callback to notify about connection and disconnection.
         */
        public ServiceConnection(ServiceConnectionCallback connectionCallback) {
            mConnectionCallback = new WeakReference<>(connectionCallback);
        }

        @Override
        public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
            // get() returns null once the callback is collected, hence the check before each
            // notification.
            ServiceConnectionCallback connectionCallback = mConnectionCallback.get();
            if(connectionCallback != null) connectionCallback.onServiceConnected(client);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            ServiceConnectionCallback connectionCallback = mConnectionCallback.get();
            if (connectionCallback != null) connectionCallback.onServiceDisconnected();
        }
}
