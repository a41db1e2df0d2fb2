/*
 * Clears shown notifications and stores a reset time taken from the last message's creation time.
 * Because sync is subscribed in init, it runs on every BackgroundManager subject emission once the
 * object has first been used. It can also be called directly.
 */
package im.grouvi.app.jobs

import im.grouvi.app.core.BackgroundManager
import im.grouvi.app.core.MessagesManager
import im.grouvi.app.core.NotificationsManager
import im.grouvi.app.core.Preferences
import im.grouvi.app.core.database.SettingsManager
import im.grouvi.app.core.subscribeInBackground
import im.grouvi.app.entity.Message

import rx.functions.Action1
import rx.schedulers.Schedulers

object NotificationsSyncer {

    init {
        BackgroundManager.subject.subscribeInBackground(Action1 {
            sync()
        })
    }

    /**
     * With a message given, the reset runs at once on the calling thread. Otherwise it waits for
     * MessagesManager.getLastSent() on the io scheduler.
     */
    fun sync(lastMessage: Message? = null) {
        // The read counters are reset straight away, even on the asynchronous path where the
        // notification reset only happens once getLastSent emits.
        Preferences.resetLastReadCountedSerials()
        if (lastMessage != null){
            reset(lastMessage)
        } else {
            MessagesManager.getLastSent()
                    .subscribeOn(Schedulers.io())
                    .subscribe {
                        reset(it)
                    }
        }
    }

    private fun reset(lastMessage: Message?) {
        // A null message or a null createdAt passes null as the reset time.
        SettingsManager.setNotificationsResetTime(
                lastMessage?.createdAt?.time
        )
        NotificationsManager.clear()
    }

}
