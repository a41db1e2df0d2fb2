/*
 * Loads membership and channel rows from the local database as ChannelItems inside Observables.
 * Each public query builds a WHERE clause and passes it to get. get joins memberships_new to
 * channels_new and attaches each channel's last message. It then emits the whole list once and
 * completes.
 */
package im.grouvi.app.core

import im.grouvi.app.core.database.DatabaseHelper
import im.grouvi.app.entity.Channel
import im.grouvi.app.entity.ChannelItem
import im.grouvi.app.entity.Membership
import im.grouvi.app.entity.Privacy
import rx.Observable

object ChannelItemsManager {
    fun getByChannelId(channelId: Long): Observable<ChannelItem?> {
        // Emits the first matching item, or null when no row matches.
        return get("c.channel_id = ?", arrayOf(channelId.toString()))
                .map { it.firstOrNull() }
    }

    fun getByChannelType(channelType: String): Observable<List<ChannelItem>> {
        return get("c.channel_type = ?", arrayOf(channelType))
    }

    fun getByChannelIds(channelIds: List<Long>): Observable<List<ChannelItem>> {
        // The ids are joined into the SQL text, so for example [3, 7] gives IN (3,7) and args
        // stays null.
        return get("c.channel_id IN (${channelIds.joinToString(",")})")
    }

    fun getActiveMandatoryGroup(): Observable<List<ChannelItem>> {
        // The deleted flag is compared with the string "0" because rawQuery arguments are passed
        // as strings.
        return get("c.privacy = ? AND c.channel_deleted = ?", arrayOf(Privacy.MANDATORY.rawValue, "0"))
    }

    fun get(where: String? = null, args: Array<String>? = null): Observable<List<ChannelItem>> {
        return Observable.create<List<ChannelItem>> { subscriber ->
            val query = "SELECT * " +
                    "FROM memberships_new m " +
                    "INNER JOIN channels_new c " +
                    "ON m.membership_channel_id = c.channel_id ${where?.let {
                        "WHERE $it"
                    } ?: "" }"

            val database = DatabaseHelper.openDatabase()

            // If openDatabase returns null, no list is emitted and the subscriber only sees
            // completion.
            database?.let {
                // Last messages are read before the query and keyed by channel id, so each row
                // needs one map lookup, and a channel without a message gets null.
                val lastMessages = MessagesManager.rawGetAllLastByChannels(database).associateBy({ it.channelId }, { it })
                val list = ArrayList<ChannelItem>()
                val cursor = it.rawQuery(query, args)

                while (cursor.moveToNext()) {
                    val channel = Channel.map(cursor)

                    // Rows for which Channel.map returns null are skipped.
                    channel?.let {
                        list.add(ChannelItem(Membership(cursor), channel, lastMessages[channel.id]))
                    }
                }

                cursor.close()
                DatabaseHelper.closeDatabase()
                subscriber.onNext(list)
            }

            subscriber.onCompleted()
        }
    }
}
