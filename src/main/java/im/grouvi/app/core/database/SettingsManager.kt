/*
 * Keeps app settings as name/value text rows in the settings_new SQLite table, with the current
 * user stored as Gson JSON. Every read goes through get, an Observable that opens the database,
 * queries and closes it again. getUser and getNotificationsResetTime block on that Observable in
 * the calling thread, while isDevicePushTokenSent hands it back to the caller. Writes through set
 * and remove are fire-and-forget on the io scheduler, so a read issued right after a write can
 * still see the old value.
 */
package im.grouvi.app.core.database

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.util.Log

import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken

import im.grouvi.app.GsonFactory
import im.grouvi.app.core.toJsonString
import im.grouvi.app.entity.User

import java.io.IOException

import rx.Observable
import rx.Subscriber
import rx.schedulers.Schedulers

object SettingsManager {
    private const val KEY_USER = "user"
    private const val KEY_NOTIFICATIONS_RESET_TIME = "notifications_reset_time"

    private const val keyDeviceInfo = "device_info"
    private const val KEY_DEVICE_PUSH_TOKEN_SYNCED = "device_push_token_synced"

    // ---------- user -------------

    fun getUser(): User? {
        get(KEY_USER).toBlocking().single()?.let {
            try {
                // malformed JSON yields no user
                return try {
                    // A missing row skips parsing and returns null, as does JSON that Gson
                    // rejects.
                    GsonFactory.gson.fromJson<User>(it, object : TypeToken<User>() {}.type)
                } catch (e: JsonParseException) {
                    e.printStackTrace()
                    null
                }
            } catch (e: IOException) {
                Log.e("GRV", e.message)
            }
        }
        return null
    }

    /**
     * When the JSON conversion gives null, an empty value is written instead of deleting the row;
     * removeUser is the call that deletes it.
     */
    fun setUser(user: User?) = set(KEY_USER, user.toJsonString() ?: "")

    fun removeUser() = remove(KEY_USER)

    fun getNotificationsResetTime(): Long? {
        // A missing row reads as 0, never null; a stored value that is not a number makes toLong
        // throw.
        return get(KEY_NOTIFICATIONS_RESET_TIME)
                .map { it?.toLong() ?: 0L }
                .toBlocking()
                .single()
    }

    fun isDevicePushTokenSent(): Observable<Boolean> {
        // Only a stored "true", in any letter case, gives true; a missing row or any other text
        // gives false.
        return get(KEY_DEVICE_PUSH_TOKEN_SYNCED)
                .map { it?.toBoolean() ?: false }
    }

    fun setNotificationsResetTime(resetTime: Long?) {
        // A null time leaves the stored value as it was.
        if (resetTime != null)
            set(KEY_NOTIFICATIONS_RESET_TIME,
                    resetTime.toString())
    }

    fun setDevicePushTokenSent(synced: Boolean) {
        set(KEY_DEVICE_PUSH_TOKEN_SYNCED, synced.toString())
    }

    // --------------- generic logic ---------------

    private fun get(name: String): Observable<String?> {
        // No scheduler is set here, so the query runs on whichever thread subscribes; it emits
        // exactly one value, null when no row matches, then completes.
        return Observable.create<String?> {
            subscriber: Subscriber<in String?> ->
            val db = DatabaseHelper.openDatabase()!!
            val cursor = db.rawQuery("SELECT * FROM settings_new WHERE channel_name = ?", arrayOf(name))
            var value: String? = null

            // If several rows share the name, the last one read wins.
            while (cursor.moveToNext()) {
                value = cursor.getString(cursor.getColumnIndex("channel_value"))
            }
            cursor.close()
            DatabaseHelper.closeDatabase()

            subscriber.onNext(value)
            subscriber.onCompleted()
        }
    }

    private fun set(name: String, value: String): Unit {
        Observable.create<Any> {
            val values = ContentValues();
            values.put("channel_name", name)
            values.put("channel_value", value)
            val db = DatabaseHelper.openDatabase()!!
            db.insertWithOnConflict("settings_new", "null", values, SQLiteDatabase.CONFLICT_REPLACE)
            DatabaseHelper.closeDatabase()

            it.onCompleted()
        }
        .subscribeOn(Schedulers.io())
        .subscribe()
    }

    private fun remove(name: String) {
        Observable.create<Any> {
            val db = DatabaseHelper.openDatabase()!!
            db.delete("settings_new", "channel_name = ?", arrayOf(name))
            DatabaseHelper.closeDatabase()

            it.onCompleted()
        }
        .subscribeOn(Schedulers.io())
        .subscribe()
    }
}
