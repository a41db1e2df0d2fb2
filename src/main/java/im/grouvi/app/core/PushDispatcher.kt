/*
 * Batches incoming Firebase pushes and processes them together. dispatch queues each push and
 * signals a subject debounced by two seconds, so flush runs once after a burst goes quiet. flush
 * drains the shared queue, parses each push's JSON "message", and keeps messages whose channel has
 * a stored membership. It also acts on control keys for an immediate sync, read position and
 * deleted messages. Kept messages are then stored, and notifications are shown if any of them
 * belongs to an unmuted channel. A separate signal for a finished silent sync shows pending
 * notifications while the app is in the background.
 */
package im.grouvi.app.core

import android.util.Log
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import im.grouvi.app.GsonFactory
import im.grouvi.app.entity.Message
import im.grouvi.app.jobs.NotificationsSyncer
import io.reactivex.subjects.PublishSubject
import java.util.ArrayList
import java.util.Collections
import java.util.concurrent.TimeUnit

object PushDispatcher {

  private const val TAG = "PushDispatcher"

  /**
   * dispatch adds to this list and flush empties it, so access is synchronized.
   */
  private val remoteMessages = Collections.synchronizedList(ArrayList<RemoteMessage>())
  private var flushSubject = PublishSubject.create<Boolean>()
  internal var silentSyncCompletedSubject = PublishSubject.create<Boolean>()

  init {
    // Each dispatch restarts the two-second timer. For example, pushes at 0 s, 1 s and 1.5 s lead
    // to a single flush at about 3.5 s that handles all three.
    flushSubject
        .debounce(2, TimeUnit.SECONDS)
        .doOnNext { flush() }
        .subscribe()

    silentSyncCompletedSubject.subscribe {
      if (BackgroundManager.inBackground) {
        NotificationsManager.showAvailableNotifications()
      }
    }
  }

  fun dispatch(remoteMessage: RemoteMessage) {
    LogHelper.log(this, "Push Received: ", remoteMessage.data)
    remoteMessages.add(remoteMessage)
    flushSubject.onNext(true)
  }

  internal fun flush() {
    val remoteMessagesClone = ArrayList<RemoteMessage>()
    // Copying and clearing under one lock means a push added meanwhile is neither lost nor handled
    // twice.
    synchronized(remoteMessages) {
      remoteMessagesClone.addAll(remoteMessages)
      remoteMessages.clear()
    }

    if (remoteMessagesClone.isNotEmpty()) {

      val messages = ArrayList<Message>()
      var loudNotification = false
      remoteMessagesClone.forEach push@{
        var message: Message? = null

        try {
          // A missing "message" key gives null. Malformed JSON prints its stack trace and also
          // leaves null, and the control keys below are still processed.
          message = it.data["message"]?.let {
            GsonFactory.gson.fromJson<Message>(it, object : TypeToken<Message>() {}.type)
          }
        } catch (jpe: JsonParseException) {
          jpe.printStackTrace()
        }

        if (message != null) {
          // singleOrDefault(null) yields null both when no row matches and when the read emits
          // nothing.
          val membership = MembershipsManager.getByChannelId(message.channelId)
              .toBlocking()
              .singleOrDefault(null)

          // Only keep messages of channels the user is in.
          if (membership != null) {
            // Turns true once any kept message comes from an unmuted membership. For example, one
            // muted and one unmuted message give true.
            loudNotification = loudNotification || !membership.muted

            messages.add(message)
          }
        }

        try {
          // This is a "sync now" push
          if (it.data["online"] != null) {
            // toBoolean is true only for "true", ignoring case. Any other value does nothing, but
            // it still prevents the branches below from running.
            if (it.data["online"]?.toBoolean() == true) {
              NotificationsSyncer.sync(message)
            }

            // Update delivery status
          } else if (it.data["open_channel_id"] != null) {
            // A non-numeric value throws, and the catch below logs it. Ids of zero or less are
            // skipped.
            val channelId = it.data["open_channel_id"]?.toLong() ?: 0L
            if (channelId > 0) {
              // With no parsed message, the latest stored message of the channel supplies the
              // counted serial to record as read.
              if (message == null) {
                message = MessagesManager.getLast(channelId)
                    .map { it.firstOrNull() }
                    .toBlocking()
                    .single()
              }

              if (message != null) {
                Preferences.addLastReadCountedSerial(channelId, message.countedSerial)
                NotificationsManager.refreshIfNeeded(channelId)
              }
            }
          } else if (it.data["deleted_message_id"] != null) {
            // The message is marked deleted and saved, and notifications are reshown only after
            // that save emits.
            val messageId = it.data["deleted_message_id"]?.toLong() ?: 0L
            MessagesManager.getMessageByServerId(messageId)
                .toBlocking().subscribe {
                  if (it != null) {
                    it.isDeleted = true
                    MessagesManager.update(it).subscribe { NotificationsManager.reshow() }
                  }
                }

          }
        } catch (e: Exception) {
          Log.e(TAG, "dispatch: ", e)
        }
      }

      // Kept messages are stored in one blocking batch before any notification is shown.
      if (messages.isNotEmpty()) {
        MessagesManager.update(messages).toBlocking().subscribe()
        if (loudNotification) {
          NotificationsManager.showAvailableNotifications()
        }
      }
    }
  }
}
