/*
 * Routes incoming socket messages by their type string. Memberships, channels and messages are
 * buffered in three lists, while typing, presence, error, warning and rate-app events go straight
 * to public subjects. Until the dispatcher is marked synced, each dispatch signals the syncer and
 * feeds a debounced flush trigger. A sync-completion message, or two quiet seconds of that
 * trigger, marks it synced. After that, every dispatch ends with a flush that hands the buffered
 * records to local persistence and empties the buffers. A full-sync message bypasses the buffers:
 * it clears the database and then syncs its own payload.
 */
package im.grouvi.app.core

import android.util.Log
import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import im.grouvi.app.AppSession
import im.grouvi.app.GsonFactory
import im.grouvi.app.SocketIncomingMessage
import im.grouvi.app.entity.Channel
import im.grouvi.app.entity.GroupPresenceData
import im.grouvi.app.entity.Membership
import im.grouvi.app.entity.Message
import im.grouvi.app.entity.SocketErrorMessage
import im.grouvi.app.entity.SocketWarningMessage
import im.grouvi.app.entity.SyncData
import im.grouvi.app.entity.User
import im.grouvi.app.entity.UserTypingData
import im.grouvi.app.jobs.DevicePushTokenSyncer
import im.grouvi.app.jobs.Syncer
import rx.schedulers.Schedulers
import rx.subjects.PublishSubject
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

object SocketDispatcher {

    internal val TAG = "SocketDispatcher"

    /**
     * Controls buffering: while false, records accumulate and each dispatch re-signals the syncer;
     * once true, every dispatch flushes at its end.
     */
    internal var synced = false
    /**
     * Flush subscriptions start on this one thread, so they begin in the order they were
     * submitted.
     */
    private val singleThreadExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    var groupPresenceDataSubject = PublishSubject.create<GroupPresenceData>()
    var typingSubject = PublishSubject.create<UserTypingData>()
    var socketErrorMessage = PublishSubject.create<SocketErrorMessage>()
    var socketWarningMessage = PublishSubject.create<SocketWarningMessage>()
    var showRateApp = PublishSubject.create<Boolean>()
    var flushSubject = PublishSubject.create<Boolean>()

    private val memberships = mutableListOf<Membership>()
    private val channels = mutableListOf<Channel>()
    private val messages = mutableListOf<Message>()

    init {
        // Debounce emits only after two seconds with no new trigger. For example, unsynced
        // dispatches at 0s, 0.5s and 1s give a single emission at 3s. If no completion message has
        // marked the dispatcher synced by then, this forces completion and flushes whatever was
        // buffered.
        flushSubject.debounce(2, TimeUnit.SECONDS)
            .doOnNext {
                if (!synced) {
                    syncCompleted()
                    flush()
                }
            }.subscribe()
    }

    fun setSynced(synced: Boolean) {
        this.synced = synced
    }

    // Parses the payload; yields null when it is missing or malformed.
    private inline fun <reified T> fromJson(data: String?): T? {
        var result: T? = null
        if (data != null) {
            try {
                // The anonymous TypeToken subclass captures the reified T, so generic entity types
                // keep their type arguments while parsing.
                result = GsonFactory.gson.fromJson<T>(data, object : TypeToken<T>() {}.type)
            } catch (e: JsonParseException) {
                e.printStackTrace()
            }
        }
        return result
    }

    @Synchronized
    @Throws(IOException::class)
    fun dispatch(message: SocketIncomingMessage) {
        // Each message received before sync completes re-arms the debounce timer and re-sends true
        // to the syncer, the counterpart of the false sent on completion.
        if (!synced) {
            Syncer.syncerSubject.onNext(true)
            flushSubject.onNext(true)
        }
        when (message.type) {
            "Membership" -> {
                val membership = fromJson<Membership>(message.data)
                // Entity records are only buffered here; they reach persistence on the next flush.
                membership?.let { memberships.add(it) }
            }
            "Channel" -> {
                val channel = fromJson<Channel>(message.data)
                channel?.let { channels.add(it) }
            }
            "Message" -> {
                val chatMessage = fromJson<Message>(message.data)
                chatMessage?.let { messages.add(it) }
            }
            "user_typing_changed" -> {
                val userTypingData = fromJson<UserTypingData>(message.data)
                userTypingData?.let { typingSubject.onNext(userTypingData) }
            }
            "group_presence_changed" -> {
                val groupPresenceData = fromJson<GroupPresenceData>(message.data)
                groupPresenceData?.let { groupPresenceDataSubject.onNext(groupPresenceData) }
            }
            "message_error" -> {
                val socketErrorMessage = fromJson<SocketErrorMessage>(message.data)
                // Only the first error code picks the branch. A missing payload or an empty errors
                // list maps to the empty string, falls to the else branch and still emits the
                // parsed value.
                when (socketErrorMessage?.errors?.firstOrNull() ?: "") {
                    "service_unavailable", "user_messages_limit_exceeded" -> {
                        // For these two codes, the reported uuid is handed to ChatManager before
                        // subscribers are notified; with no uuid, only the notification happens.
                        socketErrorMessage?.uuid?.let {
                            ChatManager.failMessagesByServerError(it)
                        }
                        this.socketErrorMessage.onNext(socketErrorMessage)
                    }
                    "unique_uuid_violation" -> {
                        android.util.Log.d(TAG, "dispatch -> unique_uuid_violation occured: ${socketErrorMessage?.uuid}");
                        this.socketErrorMessage.onNext(socketErrorMessage)
                    }
                    else -> {
                        this.socketErrorMessage.onNext(socketErrorMessage)
                    }
                }
            }
            "message_warning" -> {
                val socketWarningMessage = fromJson<SocketWarningMessage>(message.data)
                socketWarningMessage?.let { this.socketWarningMessage.onNext(socketWarningMessage) }
            }
            "User" -> {
                val user = fromJson<User>(message.data)
                user?.let { AppSession.user = it }
            }
            "soft-update-needed" -> SoftUpdateManager.handleNewerVersion(message.softUpdateNewerVersion)
            "rate-app" -> showRateApp.onNext(message.rateAppLastTime)
            "force_logout" -> AppSession.logout()
            "sync_data" -> fullSync(message.syncDataUser, fromJson<SyncData>(message.data))
            "first-sync-step-completed" -> {
                LogHelper.logWithTag("Sync Performance", "First Sync Step completed")
                // Publishes the buffered lists without clearing them, so the same records still go
                // through a later flush.
                SyncData.listSubject.onNext(SyncData(memberships, channels, messages))
            }
            "sync-completed" -> {
                syncCompleted()
                LogHelper.logWithTag("Sync Performance", "Sync completed")
            }
            "second-sync-step-completed" -> {
                // Same completion path as sync-completed; the only difference is that the final
                // flush below gets twoStepSync = true for this type.
                syncCompleted()
                LogHelper.logWithTag("Sync Performance", "Sync completed")
            }
            "push-state-illegal" -> {
                // deleteInstanceId blocks and can throw IOException, which is why dispatch
                // declares it; a new push token is requested afterwards.
                FirebaseInstanceId.getInstance().deleteInstanceId()
                DevicePushTokenSyncer.updatePushToken()
            }
        }

        // Runs after the when, so a completion message flushes in the same call that marked the
        // dispatcher synced.
        if(synced) { flush(message.type == "second-sync-step-completed") }
    }

    /** Ends the list's sync spinner, and lets the notifications of a silent (background) sync show. */
    private fun syncCompleted() {
        // Called by both the debounced fallback and the completion messages; repeated calls resend
        // the same signals.
        synced = true
        Syncer.syncerSubject.onNext(false)
        PushDispatcher.silentSyncCompletedSubject.onNext(true)
    }

    @Synchronized
    private fun flush(twoStepSync: Boolean = false) {
        LogHelper.logWithTag("Sync Performance", "Flush: ${memberships.size} membership(s), ${channels.size} channel(s), ${messages.size} message(s)")
        // With nothing buffered there is nothing to persist, so no pipeline is started.
        if (memberships.isEmpty() && channels.isEmpty() && messages.isEmpty()) {
            return
        }

        // The subscription is handed to the executor and the buffers are cleared right after, so
        // later records start a fresh batch.
        SyncData.getWithItemsLocallySynced(memberships, channels, messages)
                .flatMap {
                    LogHelper.logWithTag("Sync Performance", "Sync Data Subject: ${it.memberships.size} membership(s), ${it.channels.size} channel(s), ${it.messages.size} message(s)")
                    it.twoStepSync = twoStepSync
                    SyncData.subject.onNext(it)
                    Syncer.getSyncObservable(it)
                }
                .subscribeOn(Schedulers.from(singleThreadExecutor))
                .subscribe()

        memberships.clear()
        channels.clear()
        messages.clear()
    }

    private fun fullSync(user: User?, syncData: SyncData?) {
        LogHelper.logWithTag("Sync Performance", "Full Sync: Initiated")
        AppSession.user = user

        syncData?.let {
            it.fullSync = true
            LogHelper.logWithTag("Sync Performance", "Full Sync: Sync Data Subject")
            SyncData.subject.onNext(syncData)
            // The payload is synced only in doOnCompleted, so it waits for database cleanup and
            // never runs if cleanup errors.
            Syncer.cleanDatabaseObservable()
                    .doOnCompleted {
                        Syncer.getSyncObservable(syncData).subscribeInBackground()
                    }
                    .subscribeInBackground(
                            onError = { throwable -> Log.e(TAG, "Full sync error: ", throwable) },
                            onCompleted = { LogHelper.logWithTag("Sync Performance", "Full Sync: Completed") }
                    )
        }
    }
}
