/*
 * Callback for taps on a specific sharing app or on the more-apps entry.
 */
package im.grouvi.app.listeners;

public interface ShareToAppsListener {
    void onAppClick(String packageName);
    void onMoreAppsClick();
}
