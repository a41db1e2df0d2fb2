/*
 * Pushes an unread count to the launcher icon through ShortcutBadger, applying it both directly
 * and through a notification carrying the same count.
 */
package im.grouvi.app.helpers

import android.app.Notification
import im.grouvi.app.App
import im.grouvi.app.R
import me.leolin.shortcutbadger.ShortcutBadger

object CounterBadgeHelper {

    fun setBadge(count: Int) {
        ShortcutBadger.applyCount(App.context, count)

        // Empty title and text leave only the small icon on the notification built here.
        val notification = Notification.Builder(App.context)
                .setContentTitle("")
                .setContentText("")
                .setSmallIcon(R.drawable.notification_icon).build()
        ShortcutBadger.applyNotification(App.context, notification, count)
    }

    fun setBadge(count: Int, notification: Notification) {
        ShortcutBadger.applyCount(App.context, count)
        ShortcutBadger.applyNotification(App.context, notification, count)
    }
}
