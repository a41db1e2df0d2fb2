/*
 * Writes server sync payloads into the local database and deletes local rows. It can delete every
 * table on request, and it deletes the rows of non-required memberships, with their channels and
 * messages, whenever the background subject reports true. Each deletion runs inside an
 * Observable.create block as one transaction, with DatabaseHelper opened before it and closed
 * after. It also reports an inviter id to the server and resets the stored id once the call
 * completes.
 */
package im.grouvi.app.jobs

import im.grouvi.app.backend.ApiClient
import im.grouvi.app.core.BackgroundManager
import im.grouvi.app.core.ChannelsManager
import im.grouvi.app.core.LogHelper
import im.grouvi.app.core.MembershipsManager
import im.grouvi.app.core.MessagesManager
import im.grouvi.app.core.Preferences
import im.grouvi.app.core.database.DatabaseHelper
import im.grouvi.app.core.subscribeAsync
import im.grouvi.app.core.subscribeInBackground
import im.grouvi.app.entity.SyncData

import rx.Observable
import rx.subjects.PublishSubject

object Syncer {

    var syncerSubject: PublishSubject<Boolean> = PublishSubject.create()

    init {
        BackgroundManager.subject.subscribeInBackground { isBackground ->
            if (isBackground) {
                cleanUpDatabase()
            }
        }
    }

    /**
     * Each non-empty list becomes a write observable mapped to Unit, and merge subscribes to all
     * of them, so the completion log fires only after every write completes. If all three lists
     * are empty, the merge of an empty list completes at once and still logs zero counts.
     */
    fun getSyncObservable(syncData: SyncData): Observable<Unit> {
        val observables: MutableList<Observable<Unit>> = mutableListOf()
        if (syncData.memberships.isNotEmpty()) {
            observables.add(
                    MembershipsManager.rawUpdate(syncData.memberships)
                            .map {}
            )
        }
        if (syncData.channels.isNotEmpty()) {
            observables.add(
                    ChannelsManager.rawUpdate(syncData.channels)
                            .map {}
            )
        }
        if (syncData.messages.isNotEmpty()) {
            observables.add(
                    MessagesManager.rawUpdate(syncData.messages)
                            .map {}
            )
        }
        return Observable.merge(observables)
                .doOnCompleted {
                    LogHelper.logWithTag("Sync Performance", "Database write completed: ${syncData.memberships.size} membership(s), ${syncData.channels.size} channel(s), ${syncData.messages.size} message(s)")
                }
    }

    fun cleanDatabase() {
        cleanDatabaseObservable().subscribeInBackground()
    }

    fun cleanDatabaseObservable(): Observable<Unit> {
        // These blocks emit no items, only onCompleted. If openDatabase returns null, the deletes
        // are skipped but completion is still signalled.
        return Observable.create {
            val database = DatabaseHelper.openDatabase()
            database?.apply {
                // The six table deletes share one transaction and commit together at
                // endTransaction.
                beginTransaction()
                delete("settings_new", null, null)
                delete("memberships_new", null, null)
                delete("channels_new", null, null)
                delete("messages_new", null, null)
                delete("attachments_new", null, null)
                delete("articles", null, null)
                setTransactionSuccessful()
                endTransaction()
                DatabaseHelper.closeDatabase()
            }
            it.onCompleted()
        }
    }

    fun cleanUpDatabase() {
        MembershipsManager.getNonRequired()
                .flatMap { memberships ->
                    LogHelper.logWithTag("Database CleanUp", "Cleaning memberships: ${memberships.size}")
                    // The ids are joined into SQL IN lists: membership ids 3 and 7 give
                    // membership_id IN (3,7). Messages are matched by channel id, so every message
                    // in a dropped membership's channel is deleted too.
                    val membershipIds = memberships.map { it.id }
                    val channelIds = memberships.map { it.channelId }
                    cleanUpDatabaseObservable(membershipIds, channelIds)
                }
                .subscribeInBackground()
    }

    private fun cleanUpDatabaseObservable(membershipIds: List<Long>, channelIds: List<Long>): Observable<Unit> {
        return Observable.create {
            val database = DatabaseHelper.openDatabase()
            database?.apply {
                beginTransaction()
                delete("memberships_new", "membership_id IN (${membershipIds.joinToString(",")})", null)
                delete("channels_new", "channel_id IN (${channelIds.joinToString(",")})", null)
                delete("messages_new", "message_channel_id IN (${channelIds.joinToString(",")})", null)
                setTransactionSuccessful()
                endTransaction()
                DatabaseHelper.closeDatabase()
            }
            it.onCompleted()
        }
    }

    fun sendInviterId(inviterId: Long) {
        // The call has no body (a null Void), so the reset waits for its completion.
        ApiClient.service.sendInviterId(inviterId).subscribeAsync(
                onCompleted = {
                    Preferences.inviterId = 0L
                }
        )
    }

}
