/*
 * Stores, reads and deletes chat messages and their attachments in the SQLite tables messages_new
 * and attachments_new, returning results as RxJava 1 Observables or RxJava 2 Flowables. Writes go
 * through rawUpdate or rawUpdateRx2, which replace each message row inside one transaction and
 * rewrite a content message's attachments; the update and delete wrappers then publish the outcome
 * on SyncData subjects. Reads build a SELECT on messages_new and pass it to rawGet, which joins
 * attachments and folds the one-row-per-attachment result back into one Message per uuid.
 * Observable methods and the Rx2 reads built on getRx2 query on each subscription, while the other
 * Rx2 methods do their work when called and wrap the result in Flowable.just. Every method closes
 * the database before emitting, and the Observable methods complete without an item when
 * openDatabase returns null.
 */
package im.grouvi.app.core

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import im.grouvi.app.Constants
import im.grouvi.app.core.database.DatabaseHelper
import im.grouvi.app.entity.ContentMessage
import im.grouvi.app.entity.EventType
import im.grouvi.app.entity.Message
import im.grouvi.app.entity.Status
import im.grouvi.app.entity.SyncData
import im.grouvi.app.entity.attachment.Attachment
import im.grouvi.app.entity.attachment.MediaAttachment

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable

import java.util.Date

import rx.Observable

/**
 * Holds no state of its own; pending, failedByTimeout and uploading are getters that build a fresh
 * query on every access.
 */
object MessagesManager {
    /**
     * Emits only the messages whose insert succeeded and publishes that same list as SyncData, so
     * SyncData subscribers see exactly what was stored.
     */
    fun update(messages: List<Message>): Observable<List<Message>> = rawUpdate(messages)
            .doOnNext { SyncData.subject.onNext(SyncData(messages = it)) }

    /**
     * The write happens as soon as this is called, because rawUpdateRx2 runs eagerly; only the
     * SyncData publish waits for a subscriber.
     */
    fun updateRx2(messages: List<Message>): Flowable<List<Message>> =
            rawUpdateRx2(messages).doOnNext { SyncData.subject.onNext(SyncData(messages = it)) }

    /**
     * Emits null when the insert failed and the stored list is empty, and nothing at all if the
     * database could not be opened.
     */
    fun update(message: Message): Observable<Message?> = update(listOf(message)).map { it.firstOrNull() }

    /**
     * The channel reload signal fires only when a row was removed, since rawDelete emits nothing
     * otherwise.
     */
    fun delete(message: Message): Observable<Message> {
        return rawDelete(message)
                .doOnNext {
                    SyncData.reloadSubject.onNext(it.channelId)
                }
    }

    /**
     * CONFLICT_REPLACE replaces an existing row with the same unique key instead of rejecting it;
     * insertWithOnConflict returns -1 only on failure, and such messages are left out of the
     * emitted list.
     */
    fun rawUpdate(messages: List<Message>): Observable<List<Message>> = Observable.create { subscriber ->
        val db = DatabaseHelper.openDatabase()
        if (db != null) {
            db.beginTransaction()
            val updatedMessages = mutableListOf<Message>()
            messages.forEach { message ->
                val rowId = db.insertWithOnConflict("messages_new", null, message.getUpdateValues(), SQLiteDatabase.CONFLICT_REPLACE)
                if (rowId != -1L) {
                    if (message is ContentMessage) {
                        // Old attachment rows go first so attachments dropped from the message do
                        // not linger: a message saved with three attachments and later with two
                        // ends up with two rows.
                        db.delete("attachments_new", "attachment_message_uuid = ?", arrayOf(message.uuid))
                        rawUpdateAttachments(message, db)
                    }
                    updatedMessages.add(message)
                }
            }
            // All inserts commit together, and the list is emitted only after the database is
            // closed.
            db.setTransactionSuccessful()
            db.endTransaction()
            DatabaseHelper.closeDatabase()
            subscriber.onNext(updatedMessages)
        }
        subscriber.onCompleted()
    }

    /**
     * If the database cannot be opened, the returned Flowable emits an empty list.
     */
    fun rawUpdateRx2(messages: List<Message>): Flowable<List<Message>> {
        val updatedMessages = mutableListOf<Message>()
        val db = DatabaseHelper.openDatabase()
        if (db != null) {
            db.beginTransaction()
            messages.forEach { message ->
                val rowId = db.insertWithOnConflict("messages_new", null, message.getUpdateValues(), SQLiteDatabase.CONFLICT_REPLACE)
                if (rowId != -1L) {
                    if (message is ContentMessage) {
                        db.delete("attachments_new", "attachment_message_uuid = ?", arrayOf(message.uuid))
                        rawUpdateAttachments(message, db)
                    }
                    updatedMessages.add(message)
                }
            }
            db.setTransactionSuccessful()
            db.endTransaction()
            DatabaseHelper.closeDatabase()
        }
        return Flowable.just(updatedMessages)
    }

    fun rawUpdate(message: Message): Observable<Message?> = rawUpdate(listOf(message)).map { it.firstOrNull() }

    /**
     * Links each attachment to its message through messageUuid and numbers media in list order:
     * attachments [image, file, video] give the image mediaOrder 0 and the video 1, while the file
     * is not numbered. The caller owns the transaction and removes the old rows first.
     */
    internal fun rawUpdateAttachments(message: ContentMessage, db: SQLiteDatabase) {
        // Only media attachments are counted for the media order
        var mediaOrder = 0
        message.attachments
                .forEach { attachment ->
                    attachment.messageUuid = message.uuid
                    if (attachment is MediaAttachment) {
                        attachment.mediaOrder = mediaOrder
                        mediaOrder++
                    }
                    db.insertWithOnConflict("attachments_new", null, attachment.getUpdateValues(), SQLiteDatabase.CONFLICT_REPLACE)
                }
    }

    fun getBySerial(channelId: Long, serial: Long): Observable<List<Message>> = get(
            "message_channel_id = ? AND message_serial = ?",
            arrayOf(channelId.toString(), serial.toString())
    )

    /**
     * Builds one placeholder per uuid: three uuids give "message_uuid IN (?, ?, ?)", bound in the
     * same order.
     */
    fun getByUuids(uuids: Array<String>): Observable<List<Message>> = get(
            "message_uuid IN (${uuids.map { "?" }.joinToString()})",
            uuids
    )

    /**
     * Relies on get's default order by message_serial descending, so limit 1 yields the channel's
     * highest serial.
     */
    fun getLast(channelId: Long, limit: Int = 1): Observable<List<Message>> = get(
            "message_channel_id = ?",
            arrayOf(channelId.toString()),
            limit = limit
    )

    fun getMessageByServerId(serverId: Long): Observable<Message?> = get(
            "message_server_id = ? ",
            arrayOf(serverId.toString()),
            limit = 1
    ).map { it.firstOrNull() }

    /**
     * Both bounds are inclusive: 10 to 20 returns counted serials 10 through 20.
     */
    fun get(
            channelId: Long,
            fromCountedSerial: Long,
            toCountedSerial: Long
    ): Observable<List<Message>> = get(
            "message_channel_id = ? AND message_counted_serial >= ? AND message_counted_serial <= ?",
            arrayOf(channelId.toString(), fromCountedSerial.toString(), toCountedSerial.toString())
    )

    fun getAllLastByChannels(): Observable<List<Message>> = Observable.create { subscriber ->
        val db = DatabaseHelper.openDatabase()
        if (db != null) {
            val messages = rawGetAllLastByChannels(db)
            DatabaseHelper.closeDatabase()
            subscriber.onNext(messages)
        }
        subscriber.onCompleted()
    }

    /**
     * For example, where "status = ?" with limit 1 produces SELECT * FROM messages_new WHERE
     * status = ? ORDER BY message_serial DESC, created_at DESC LIMIT 1. The where text is inserted
     * as is, so values belong in args.
     */
    fun get(
            where: String? = null,
            args: Array<String>? = null,
            orderBy: String? = null,
            limit: Int? = null
    ): Observable<List<Message>> = Observable.create { subscriber ->
        val listWhere = where?.let { "WHERE $it" } ?: ""
        val listOrderBy = orderBy ?: "message_serial DESC, created_at DESC"
        val listLimit = limit?.let { "LIMIT $it" } ?: ""
        val query = "SELECT * FROM messages_new $listWhere ORDER BY $listOrderBy $listLimit"
        val db = DatabaseHelper.openDatabase()
        if (db != null) {
            val messages = rawGet(db, query, args)
            DatabaseHelper.closeDatabase()
            subscriber.onNext(messages)
        }
        subscriber.onCompleted()
    }

    /**
     * The caller's query becomes a subquery LEFT JOINed to attachments_new, so a message without
     * attachments yields one row with null attachment columns and a message with three attachments
     * yields three rows.
     */
    internal fun rawGet(
            db: SQLiteDatabase,
            query: String,
            args: Array<String>?
    ): List<Message> {
        // One row per attachment; messages are collected once and their attachments added
        val messages = mutableMapOf<String, Message>()
        val cursor = db.rawQuery("SELECT * FROM ($query) as m LEFT JOIN attachments_new as c ON (m.message_uuid = c.attachment_message_uuid)", args)
        while (cursor.moveToNext()) {
            val messageUuidString = cursor.getString((cursor.getColumnIndexOrThrow("message_uuid")))
            // Only the first row of each uuid is mapped; rows Message.map cannot turn into a
            // message are skipped along with their attachments.
            if (!messages.containsKey(messageUuidString)) {
                val message = Message.map(cursor)
                if (message != null) {
                    messages[message.uuid!!] = message
                }
            }
            // A null attachment_message_uuid is the LEFT JOIN's mark of a message without
            // attachments.
            if (messages.containsKey(messageUuidString) && cursor.getString((cursor.getColumnIndexOrThrow("attachment_message_uuid"))) != null) {
                val attachment = Attachment.parseAttachment(cursor)
                attachment?.let {
                    (messages[messageUuidString] as ContentMessage).addAttachment(it)
                }
            }
        }
        cursor.close()
        // mutableMapOf keeps insertion order, so messages come out in the order their first row
        // appeared.
        return messages.values.toList()
    }

    /**
     * The subquery takes, per channel, the highest message_serial among messages that are not
     * EventMessage or whose event type is none of the four bound event types; joining back on
     * serial and channel returns full rows, more than one if several messages share that serial.
     */
    fun rawGetAllLastByChannels(db: SQLiteDatabase): List<Message> {
        val query = "SELECT m.* FROM messages_new as m INNER JOIN (" +
                "SELECT MAX(message_serial) as serial, message_channel_id as channel_id FROM messages_new WHERE message_type != ? OR " +
                "(event_type != ? AND event_type != ? AND event_type != ? AND event_type != ?) " +
                "GROUP BY message_channel_id" +
                ") as b " +
                "ON (m.message_serial = b.serial AND m.message_channel_id = b.channel_id)"
        val args = arrayOf("EventMessage", EventType.USER_CHANGED.rawValue, EventType.USER_JOINED.rawValue, EventType.USER_LEFT.rawValue, EventType.MEMBERS_REMOVED.rawValue)
        return rawGet(db, query, args)
    }

    /**
     * Removes only the message row, and emits nothing when no row matched the uuid.
     */
    private fun rawDelete(message: Message): Observable<Message> = Observable.create { subscriber ->
        val db = DatabaseHelper.openDatabase()
        if (db != null) {
            val removedRows = db.delete("messages_new", "message_uuid = ?", arrayOf(message.uuid!!))
            DatabaseHelper.closeDatabase()
            if (removedRows > 0) {
                subscriber.onNext(message)
            }
        }
        subscriber.onCompleted()
    }

    /**
     * Emits the number of deleted rows, or 0 if the database could not be opened.
     */
    fun rawDeleteAllByChannelRx2(channelId: Long): Flowable<Int> {
        val deletedRows = DatabaseHelper.openDatabase()?.let { db ->
            db.delete(
                    "messages_new",
                    "message_channel_id = ?",
                    arrayOf(channelId.toString())
            ).also { DatabaseHelper.closeDatabase() }
        } ?: 0
        return Flowable.just(deletedRows)
    }

    /**
     * Inclusive bound: 50 removes counted serial 50 and everything lower in the channel.
     */
    fun rawDeleteBeforeByChannelRx2(channelId: Long, beforeCountedSerial: Long): Flowable<Int> {
        val deletedRows = DatabaseHelper.openDatabase()?.let { db ->
            db.delete(
                    "messages_new",
                    "message_channel_id = ? AND message_counted_serial <= ?",
                    arrayOf(channelId.toString(), beforeCountedSerial.toString())
            ).also { DatabaseHelper.closeDatabase() }
        } ?: 0
        return Flowable.just(deletedRows)
    }

    /**
     * Only user messages in unmuted memberships count; a null resetTime becomes 0, so every such
     * message qualifies.
     */
    fun getAllUnreadSinceResetTime(resetTime: Long?): Observable<List<Message>> = Observable.create { subscriber ->
        val args = arrayOf("UserMessage", (resetTime ?: 0L).toString())
        DatabaseHelper.openDatabase()?.let { db ->
            val messages = rawGet(db, """ SELECT * FROM messages_new m INNER JOIN memberships_new g ON m.message_channel_id = g.membership_channel_id WHERE m.message_type = ? AND m.created_at > ? AND g.muted = 0 ORDER BY created_at DESC""", args)
            DatabaseHelper.closeDatabase()
            // rawGet's join drops the subquery's ORDER BY, so the newest-first order is made here.
            subscriber.onNext(messages.sortedByDescending { it.createdAt })
        }
        subscriber.onCompleted()
    }

    /**
     * Counting image and video attachments in strictly older messages of the channel gives the
     * zero-based position of this message's first media item: two earlier messages with one image
     * each give 2.
     */
    fun getChannelMediaAttachmentPosition(channelId: Long, messageUuid: String): Observable<Int> = Observable.create { subscriber ->
        DatabaseHelper.openDatabase()?.let { db ->
            val query = """
                SELECT count(*) FROM attachments_new c
                INNER JOIN messages_new m ON c.attachment_message_uuid = m.message_uuid
                WHERE m.message_channel_id = ?
                AND c.attachment_type in ('video', 'image')
                AND m.created_at <  (SELECT created_at FROM messages_new WHERE message_uuid =?)
            """.trimIndent()
            val whereArgs = arrayOf(channelId.toString(), messageUuid)
            var position = 0
            val cursor = db.rawQuery(query, whereArgs)
            // count(*) returns one row; position stays 0 if none is read.
            while (cursor.moveToNext()) {
                position = cursor.getInt(0)
            }
            cursor.close()
            DatabaseHelper.closeDatabase()
            subscriber.onNext(position)
        }
        subscriber.onCompleted()
    }

    val pending: Observable<List<Message>> get() = get(
            "status = ?",
            arrayOf(Status.PENDING.rawValue)
    )

    /**
     * The cutoff is recomputed on each access by scaling MESSAGE_FAILURE_TIMEOUT by 60 and 1000,
     * so a value of 5 would select messages pending or uploading whose last_sent_at is more than
     * 300000 ms old. Only ContentMessage results are kept.
     */
    val failedByTimeout: Observable<List<ContentMessage>> get() = get(
            "(status = ? OR status = ? ) AND last_sent_at < ?",
            arrayOf(Status.PENDING.rawValue, Status.UPLOADING.rawValue, (Date().time - Constants.MESSAGE_FAILURE_TIMEOUT * 60 * 1000).toString())
    ).map {
        val uploadingMessages = mutableListOf<ContentMessage>()
        it.forEach {
            val uploadingMessage = it as? ContentMessage
            if (uploadingMessage != null) {
                uploadingMessages += uploadingMessage
            }
        }
        uploadingMessages
    }

    val uploading: Observable<List<Message>> get() = get(
            "status = ?",
            arrayOf(Status.UPLOADING.rawValue)
    )

    fun getMessageByUuid(uuid: String): Observable<Message?> = get(
            "message_uuid = ? ",
            arrayOf(uuid)
    ).map { it.firstOrNull() }

    /**
     * The ASC order does not affect the row count.
     */
    fun getGroupMediasCount(channelId: Long): Observable<Int> = Observable.create {
        DatabaseHelper.openDatabase()?.let { db ->
            val cursor = getChannelMediaAttachmentsCursor(db, channelId, "ASC")
            val count = cursor?.count ?: 0
            cursor?.close()
            DatabaseHelper.closeDatabase()
            it.onNext(count)
        }
        it.onCompleted()
    }

    /**
     * order is pasted into the SQL and must be ASC or DESC; attachment_order breaks ties within
     * one message.
     */
    fun getChannelMediaAttachmentsCursor(db: SQLiteDatabase, channelId: Long, order: String): Cursor? {
        val query = """
            SELECT * FROM attachments_new c
            INNER JOIN messages_new m ON c.attachment_message_uuid = m.message_uuid
            WHERE m.message_channel_id = ?
            AND c.attachment_type in ('video', 'image')
            ORDER BY m.message_serial $order, m.created_at $order, c.attachment_order $order
        """.trimIndent()
        val whereArgs = arrayOf(channelId.toString())
        return db.rawQuery(query, whereArgs)
    }

    /**
     * A row with no status counts as sent; the newest by created_at across all channels wins.
     */
    fun getLastSent(): Observable<Message?> = get(
            "status = ? OR status IS NULL",
            arrayOf(Status.SENT.rawValue),
            orderBy = "created_at DESC",
            limit = 1
    ).map { it.firstOrNull() }

    /**
     * A null toCountedSerial loads the newest page of the channel; otherwise the page ends at that
     * counted serial inclusive.
     */
    fun getBeforeRx2(channelId: Long, toCountedSerial: Long?, limit: Int): Flowable<List<Message>> {
        return if (toCountedSerial == null) {
            getRx2(
                    "message_channel_id = ?",
                    arrayOf(channelId.toString()),
                    limit = limit
            )
        } else {
            getRx2(
                    "message_channel_id = ? AND message_counted_serial <= ?",
                    arrayOf(channelId.toString(), toCountedSerial.toString()),
                    limit = limit
            )
        }
    }

    /**
     * Completes without an item when no message has that server id, where getMessageByServerId
     * emits null.
     */
    fun getMessageByServerIdRx2(serverId: Long): Flowable<Message> = getRx2(
            "message_server_id = ? ",
            arrayOf(serverId.toString()),
            limit = 1
    ).flatMap { if (it.isEmpty()) Flowable.empty() else Flowable.just(it.first()) }

    /**
     * Reads the lowest counted serial and latest updated_at among the channel's messages up to
     * toCountedSerial; both stay 0, giving Date(0), if the database cannot be opened.
     */
    fun getUpdateInfoForPostMessagesRx2(channelId: Long, toCountedSerial: Long): Flowable<Pair<Long, Date>> {
        var messageEventSerial = 0L
        var messageEventUpdatedAt = 0L
        val whereArgs = arrayOf(channelId.toString(), toCountedSerial.toString())
        val where = "message_channel_id = ? AND message_counted_serial <= ?"
        val query = "SELECT MIN(message_counted_serial), MAX(updated_at) FROM messages_new ${where.let { "WHERE $it" } ?: ""}"
        DatabaseHelper.openDatabase()?.let { db ->
            val cursor = db.rawQuery(query, whereArgs)
            while (cursor.moveToNext()) {
                messageEventSerial = cursor.getLong(0)
                messageEventUpdatedAt = cursor.getLong(1)
            }
            cursor.close()
            DatabaseHelper.closeDatabase()
        }
        val pair = Pair(messageEventSerial, Date(messageEventUpdatedAt))
        return Flowable.just(pair)
    }

    /**
     * Builds the same statement and default order as get; BUFFER holds the single list until the
     * subscriber requests it.
     */
    private fun getRx2(
            where: String? = null,
            args: Array<String>? = null,
            orderBy: String? = null,
            limit: Int? = null
    ): Flowable<List<Message>> = Flowable.create({ subscriber ->
        val listWhere = where?.let { "WHERE $it" } ?: ""
        val listOrderBy = orderBy ?: "message_serial DESC, created_at DESC"
        val listLimit = limit?.let { "LIMIT $it" } ?: ""
        val query = "SELECT * FROM messages_new $listWhere ORDER BY $listOrderBy $listLimit"
        val db = DatabaseHelper.openDatabase()
        if (db != null) {
            val messages = rawGet(db, query, args)
            DatabaseHelper.closeDatabase()
            subscriber.onNext(messages)
        }
        subscriber.onComplete()
    }, BackpressureStrategy.BUFFER)

    /**
     * Attachment rows are removed only for content messages whose row was deleted; the input list
     * is emitted as given, whether or not each row existed.
     */
    fun rawDeleteRx2(messages: List<Message>): Flowable<List<Message>> {
        DatabaseHelper.openDatabase()?.let { db ->
            db.beginTransaction()
            messages.forEach { message ->
                val removedRows = db.delete("messages_new", "message_uuid = ?", arrayOf(message.uuid))
                if (removedRows != 0 && message is ContentMessage) {
                    db.delete("attachments_new", "attachment_message_uuid = ?", arrayOf(message.uuid))
                }
            }
            db.setTransactionSuccessful()
            db.endTransaction()
            DatabaseHelper.closeDatabase()
        }
        return Flowable.just(messages)
    }
}
