/*
 * Reads and writes channel rows in the channels_new table, exposing them as RxJava 1 Observables
 * and one RxJava 2 Flowable. Every read and write opens the database through DatabaseHelper and
 * closes it when done. When openDatabase returns null, the Observables complete without emitting
 * anything. The single-channel and filtered lookups all go through get or getRx2, and update goes
 * through rawUpdate.
 */
package im.grouvi.app.core

import android.database.sqlite.SQLiteDatabase

import im.grouvi.app.core.database.DatabaseHelper
import im.grouvi.app.entity.Channel
import im.grouvi.app.entity.Privacy
import im.grouvi.app.entity.SyncData

import io.reactivex.Flowable

import rx.Observable

object ChannelsManager {

    /**
     * Emits the stored channel, or null when its insert failed; emits nothing at all if the
     * database could not be opened.
     */
    fun update(channel: Channel) = update(listOf(channel))
            .map { it.firstOrNull() }

    // Stores the channels and publishes the stored ones as sync data
    fun update(channels: List<Channel>) = rawUpdate(channels)

            .doOnNext {
                // Publishes only the rows that were actually stored (it), not the input list, so
                // channels whose insert failed never reach sync subscribers.
                SyncData.subject.onNext(SyncData(channels = it))
            }

    /**
     * The work runs on each subscription, not at call time. CONFLICT_REPLACE overwrites any row
     * that clashes on a unique key. A channel is kept only if insertWithOnConflict returned a row
     * id rather than -1, so for inputs a and b where b fails, the emitted list is [a].
     */
    fun rawUpdate(channels: List<Channel>) = Observable.create<List<Channel>> {

        val database = DatabaseHelper.openDatabase()

        if(database != null) {
            database.beginTransaction()
            val updatedChannels = ArrayList<Channel>()
            channels.forEach {
                val values = it.getUpdateValues()
                val result = database.insertWithOnConflict(
                        "channels_new",
                        null,
                        values,
                        SQLiteDatabase.CONFLICT_REPLACE
                )

                if(result != -1L)
                    updatedChannels.add(it)
            }
            // Marking success before endTransaction commits all inserts together; ending without
            // it would roll every one of them back.
            database.setTransactionSuccessful()
            database.endTransaction()
            DatabaseHelper.closeDatabase()

            it.onNext(updatedChannels)
        }

        it.onCompleted()
    }

    /**
     * Unlike get, the query runs as soon as this is called, because getRx2 wraps an already built
     * list in Flowable.just. The Flowable then emits the first match, or completes empty when
     * there is none.
     */
    fun getByIdRx2(id: Long)=getRx2(
            "channel_id = ?",
            arrayOf("$id")
    )

            .flatMap {
                if(it.isEmpty())
                    Flowable.empty<Channel>()
                else
                    Flowable.just(it.first())
            }

    /**
     * Yields null rather than nothing when no row matches, as long as the database opened.
     */
    fun getById(id: Long) = get(
            "channel_id = ?",
            arrayOf("$id")
    ).map { it.firstOrNull() }

    fun getByUserId(userId: Long) = get(
            "channel_user_id = ?",
            arrayOf("$userId")
    ).map { it.firstOrNull() }

    fun getByType(type: String) = get(
            "channel_type = ?",
            arrayOf(type)
    )

    /**
     * Only the first channel with this privacy is emitted, even when several rows match.
     */
    fun getByPrivacy(privacy: Privacy) = get(
            "privacy = ?",
            arrayOf(privacy.rawValue)
    ).map { it.firstOrNull() }

    /**
     * where is pasted into the SQL as is, while its ? placeholders are bound from args; with where
     * null, every row is read. Rows that Channel.map returns null for are skipped.
     */
    fun get(where: String? = null, args: Array<String>? = null) = Observable.create<List<Channel>> {
        val query =
                "SELECT * FROM channels_new"
                .plus(
                        if (where != null)
                            " WHERE $where"
                        else
                            ""
                )

        val database = DatabaseHelper.openDatabase()

        if(database != null) {

            val results = database.rawQuery(query, args)
            val channels  = ArrayList<Channel>()

            while (results.moveToNext()) {
                val channel = Channel.map(results)
                if (channel != null)
                    channels.add(channel)
            }

            results.close()

            DatabaseHelper.closeDatabase()

            it.onNext(channels)
        }

        it.onCompleted()
    }

    private fun getRx2(where: String? = null, args: Array<String>? = null): Flowable<List<Channel>> {
        val query =
                "SELECT * FROM channels_new".plus(
                        if (where != null)
                            " WHERE $where"
                        else
                            ""
                )

        val channels = arrayListOf<Channel>()

        val database = DatabaseHelper.openDatabase()
        database?.let {
            val results = database.rawQuery(query, args)
            while (results.moveToNext()) {
                Channel.map(results)?.let {
                    channels.add(it)
                }
            }

            results.close()
            DatabaseHelper.closeDatabase()
        }

        return Flowable.just(channels)
    }
}
