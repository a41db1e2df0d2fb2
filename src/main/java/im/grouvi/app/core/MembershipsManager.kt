/*
 * Stores and reads channel memberships in the local SQLite table memberships_new, exposing each
 * operation as a cold RxJava 1 Observable that does its database work on subscription. Writes go
 * through rawUpdate, which upserts every row in one transaction and emits the rows that were
 * written. If any of those rows is not joined, it triggers database cleanup. On completion it
 * rebuilds the session's channel-to-membership map from the joined rows. update does the same and
 * also announces the written rows through SyncData's subject. Every read goes through get, which
 * emits one list and completes, or only completes when the database cannot be opened.
 */
package im.grouvi.app.core

import android.database.sqlite.SQLiteDatabase
import android.util.LongSparseArray
import im.grouvi.app.AppSession
import im.grouvi.app.core.database.DatabaseHelper
import im.grouvi.app.entity.Membership
import im.grouvi.app.entity.MembershipBanType
import im.grouvi.app.entity.MembershipRole
import im.grouvi.app.entity.SyncData
import im.grouvi.app.jobs.Syncer
import rx.Observable

object MembershipsManager {

  /**
   * Emits the same list as rawUpdate and also pushes it, wrapped in SyncData, to SyncData.subject,
   * but only once something subscribes.
   */
  fun update(memberships: List<Membership>): Observable<List<Membership>> {
    return rawUpdate(memberships)
        .doOnNext { SyncData.subject.onNext(SyncData(it)) }
  }

  fun rawUpdate(memberships: List<Membership>): Observable<List<Membership>> {
    return Observable
        .create<List<Membership>> {
          val db = DatabaseHelper.openDatabase()
          if (db != null) {
            db.beginTransaction()

            val insertedMemberships = ArrayList<Membership>()

            memberships.forEach {
              // CONFLICT_REPLACE overwrites a row that clashes on a unique key instead of failing.
              // A result of -1 marks a failed insert, and that row is left out of the emitted
              // list.
              val result = db.insertWithOnConflict("memberships_new", null, it.getUpdateValues(), SQLiteDatabase.CONFLICT_REPLACE)
              if (result != -1L) {
                insertedMemberships.add(it)
              }
            }

            // Without setTransactionSuccessful, endTransaction would roll back every insert made
            // in the loop.
            db.setTransactionSuccessful()
            db.endTransaction()

            DatabaseHelper.closeDatabase()

            it.onNext(insertedMemberships)
          }
          // Completion is signalled even when no database was opened, so the doOnCompleted step
          // below still refreshes the id map.
          it.onCompleted()
        }
        .doOnNext {
          // Clean up when any stored membership is no longer joined.
          if (it.any { !it.role.isJoined }) {
            Syncer.cleanUpDatabase()
          }
        }
        .doOnCompleted {
          // This runs after completion, so the separate query in get already sees the rows written
          // above.
          syncMembershipChannelIds()
        }
  }

  /**
   * Builds a fresh map rather than editing the old one, so channels that are no longer joined drop
   * out. If two joined rows share a channel id, the one read later wins.
   */
  fun syncMembershipChannelIds() {
    get()
        .map { it.filter { it.role.isJoined } }
        .subscribeInBackground(onNext = {
          AppSession.membershipIds = LongSparseArray()
          it.forEach { AppSession.membershipIds.put(it.channelId, it.id) }
        })
  }

  fun getByChannelId(channelId: Long): Observable<Membership?> {
    // Emits null when no row matches, and the first row when several match.
    return get("membership_channel_id = ?", arrayOf(channelId.toString())).map { it.firstOrNull() }
  }

  fun getByChannelIds(channelIds: List<Long>): Observable<List<Membership>> {
    return get("membership_channel_id IN (${channelIds.joinToString(separator = ",")})")
  }

  fun getByIds(ids: Collection<Long>): Observable<List<Membership>> {
    // An empty collection emits an empty list at once, without opening the database.
    if (ids.isEmpty()) {
      return Observable.just(emptyList())
    }
    return get("membership_id IN (${ids.joinToString(separator = ",")})")
  }

  /**
   * Matches rows that have both no role and no ban.
   */
  fun getNonRequired(): Observable<List<Membership>> {
    return get("role = ? AND ban_type = ?",
        arrayOf(MembershipRole.NO_ROLE.rawValue, MembershipBanType.NO_BAN.rawValue))
  }

  /**
   * The where text is appended after WHERE, and args fill its ? placeholders in order. For
   * example, getNonRequired yields SELECT * FROM memberships_new WHERE role = ? AND ban_type = ?
   * with two args. Each cursor row becomes one Membership.
   */
  fun get(where: String? = null, args: Array<String>? = null): Observable<List<Membership>> {
    return Observable
        .create<List<Membership>> {
          val query = "SELECT * FROM memberships_new${if (where != null) " WHERE $where" else ""}"

          val db = DatabaseHelper.openDatabase()
          if (db != null) {
            val memberships = ArrayList<Membership>()
            val cursor = db.rawQuery(query, args)
            while (cursor.moveToNext()) {
              memberships.add(Membership(cursor))
            }
            cursor.close()

            DatabaseHelper.closeDatabase()
            it.onNext(memberships)
          }
          it.onCompleted()
        }
  }
}
