package im.grouvi.app.ui.extensions.customtabs;

import android.support.customtabs.CustomTabsClient;

/**
 * Callback interface for service connection.
 */
public interface ServiceConnectionCallback {
    /**
     * Called when the service is connected.
     * @param client a CustomTabsClient
     */
    void onServiceConnected(CustomTabsClient client);

    /**
     * Called when the service is disconnected.
     */
    void onServiceDisconnected();
}
