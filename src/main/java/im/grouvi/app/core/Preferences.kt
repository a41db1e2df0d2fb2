/*
 * Exposes the app's default SharedPreferences as typed Kotlin properties, each reading and writing
 * one key. Simple values map directly to getString, getBoolean, getInt, getLong or getFloat with a
 * default for a missing key. Structured values (auth data, user, explore counters, recommendation
 * lists, keywords and maps) are stored as JSON text written with toJsonString and read back
 * through GsonFactory.gson with a TypeToken, and malformed JSON is printed and treated as absent.
 * Auth data, user and the sync flag are cached in memory after the first read; the other
 * properties hit the preferences store on every access. Most writes use apply(), a few use
 * commit().
 */
package im.grouvi.app.core

import android.content.SharedPreferences
import android.media.RingtoneManager
import android.preference.PreferenceManager

import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken

import im.grouvi.app.App
import im.grouvi.app.GsonFactory
import im.grouvi.app.entity.AuthData
import im.grouvi.app.entity.ChannelKeyword
import im.grouvi.app.entity.ExploreCounters
import im.grouvi.app.entity.GroupChannel
import im.grouvi.app.entity.User
import im.grouvi.app.helpers.LayoutHelper

import java.util.UUID

/**
 * Purpose of this class is to provide access to the shared preferences
 */
object Preferences {

    /**
     * Created on first access to the object from App.context, so that context must already be set
     * by then; every property below reads and writes this one store.
     */
    val preferences: SharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(App.context)

    /**
     * Key strings under which values are stored; changing one makes values already saved under the
     * old key unreachable.
     */
    private const val ISO_CODE = "iso_code"
    private const val USER = "user"
    private const val AUTH_DATA = "auth_data"
    private const val RECENT_EMOJI_LIST = "recent_emoji_list"
    private const val EMOJI_SELECTED_SKINS_LIST = "emoji_selected_skins_list"
    private const val KEYBOARD_HEIGHT = "keyboard_height"
    private const val NEWER_VERSION = "newer_version"

    private const val SETTINGS_INVITER_ID = "inviter_id"
    private const val SETTINGS_NOTIFICATION_CHANNEL_ID = "notifications_chanel_id"
    private const val SETTINGS_INCOMING_MESSAGE_SOUND = "incoming_message_sound"
    private const val SETTINGS_NOTIFICATION_VIBRATE = "notification_vibrate"
    private const val SETTINGS_NOTIFICATION_LED_COLOR = "notification_led_color"
    private const val SETTINGS_OUTGOING_MESSAGE_SOUND = "outgoing_message_sound"
    private const val SETTINGS_TEXT_ONLY_MODE_ENABLED = "text_only_mode_enabled"
    private const val SETTINGS_USE_IN_APP_BROWSER = "use_in_app_browser"
    private const val SETTINGS_SHOW_DEBUG_INFO = "show_debug_info"
    private const val SETTINGS_AUTO_DOWNLOAD_IMAGES_ALWAYS = "auto_download_images_on_mobile_data"
    private const val SETTINGS_AUTO_DOWNLOAD_IMAGES_ON_WIFI = "auto_download_images_on_wifi"
    private const val SETTINGS_FRESH_INSTALL = "fresh_install"
    private const val SETTINGS_WEBVIEW_USER_AGENT = "webview_user_agent"
    private const val SYNC_OVER_API_COMPLETED = "sync_over_api_completed"
    private const val SELECTED_BACKGROUND = "selected_background"

    private const val EXPLORE_KEYWORDS = "explore_keywords"
    private const val RECOMMENDED_GROUPS = "recommended_groups"
    private const val RECOMMENDED_USERS = "recommended_users"
    private const val EXPLORE_GROUP_COUNTS = "explore_group_counts"
    private const val EXPLORE_USER_COUNTS = "explore_user_counts"

    // In-memory caches of the stored values
    private var _authData: AuthData? = null
    private var _user: User? = null
    /**
     * Null means the flag has not yet been read from storage, which is distinct from a stored
     * false.
     */
    private var syncOverApiCompleted: Boolean? = null

    /**
     * Parses the stored JSON at most once per process: after _authData is non-null, later reads
     * skip the preferences. When the key is missing or the JSON is bad the cache stays null, so
     * every later read tries the parse again and returns null.
     */
    var authData: AuthData?
        get() {
            if (_authData == null) {
                val string = preferences.getString(AUTH_DATA, null)
                if (string != null) {
                    try {
                        _authData = GsonFactory.gson.fromJson(
                            string,
                            object : TypeToken<AuthData>() {}.type
                        )
                    } catch (e: JsonParseException) {
                        // A parse failure is only printed; the getter returns null and the bad
                        // string stays stored until the setter overwrites or removes it.
                        e.printStackTrace()
                    }
                }
            }
            return _authData
        }
        set(newValue) {
            // The cache is updated before the write, so a following read returns the new value
            // even while apply() is still persisting it; null clears both the cache and the key,
            // so the old value cannot come back on the next read.
            _authData = newValue
            if (newValue != null) {
                preferences.edit().putString(AUTH_DATA, newValue.toJsonString()).apply()
            } else {
                preferences.edit().remove(AUTH_DATA).apply()
            }
        }

    /**
     * Same lazy, cached read-through pattern as authData, under its own key.
     */
    var user: User?
        get() {
            if (_user == null) {
                val string = preferences.getString(USER, null)
                if (string != null) {
                    try {
                        _user = GsonFactory.gson.fromJson(
                            string,
                            object : TypeToken<User>() {}.type
                        )
                    } catch (e: JsonParseException) {
                        e.printStackTrace()
                    }
                }
            }
            return _user
        }
        set(newValue) {
            _user = newValue
            if (newValue != null) {
                preferences.edit().putString(USER, newValue.toJsonString()).apply()
            } else {
                preferences.edit().remove(USER).apply()
            }
        }

    /**
     * Not cached: each read parses the stored JSON again and returns a new object, or null when
     * the key is missing or unparsable.
     */
    var exploreGroupCounts: ExploreCounters?
        get() {
            val string = preferences.getString(EXPLORE_GROUP_COUNTS, null)
            var exploreCounters: ExploreCounters? = null
            if (string != null) {
                try {
                    exploreCounters = GsonFactory.gson.fromJson(
                        string,
                        object : TypeToken<ExploreCounters>() {}.type
                    )
                } catch (e: JsonParseException) {
                    e.printStackTrace()
                }
            }
            return exploreCounters
        }
        set(newValue) {
            // The elvis branch runs only when newValue is null, because apply() returns Unit, so
            // the let block never yields null.
            newValue?.let {
                preferences.edit().putString(EXPLORE_GROUP_COUNTS, it.toJsonString()).apply()
            } ?: preferences.edit().remove(EXPLORE_GROUP_COUNTS).apply()
        }

    /**
     * Same uncached JSON pattern as exploreGroupCounts, stored under a separate key.
     */
    var exploreUserCounts: ExploreCounters?
        get() {
            val string = preferences.getString(EXPLORE_USER_COUNTS, null)
            var exploreCounters: ExploreCounters? = null
            if (string != null) {
                try {
                    exploreCounters = GsonFactory.gson.fromJson(
                        string,
                        object : TypeToken<ExploreCounters>() {}.type
                    )
                } catch (e: JsonParseException) {
                    e.printStackTrace()
                }
            }
            return exploreCounters
        }
        set(newValue) {
            newValue?.let {
                preferences.edit().putString(EXPLORE_USER_COUNTS, it.toJsonString()).apply()
            } ?: preferences.edit().remove(EXPLORE_USER_COUNTS).apply()
        }

    var newerVersion: String?
        get() = preferences.getString(NEWER_VERSION, null)
        set(version) {
            preferences.edit().putString(NEWER_VERSION, version).apply()
        }

    /**
     * Deletes the key outright, after which the getter returns null.
     */
    fun removeNewerVersion() {
        preferences.edit().remove(NEWER_VERSION).apply()
    }

    /**
     * Stored as strings because SharedPreferences has no set of longs; entries that do not parse
     * are dropped, e.g. {"12", "x"} reads back as {12}, and a missing key gives an empty set.
     */
    var membershipIdsToSync: Set<Long>
        get() {
            val stringSet = preferences.getStringSet("membership_ids_to_sync", setOf())
            return stringSet.orEmpty().mapNotNull { it.toLongOrNull() }.toSet()
        }
        set(value) {
            val editor = preferences.edit()
            // Builds a new string set for the write rather than changing any set returned by
            // getStringSet.
            val stringValue = value.map { it.toString() }.toSet()
            editor.putStringSet("membership_ids_to_sync", stringValue).apply()
        }

    /**
     * Never null: a missing key or bad JSON gives a new empty map. The returned map is a fresh
     * parse, so changes to it are kept only once it is assigned back.
     */
    var deviceInfo: HashMap<String, String>
        get() {
            var map: HashMap<String, String>? = null
            preferences.getString("device_info", null)?.let {
                try {
                    map = GsonFactory.gson.fromJson(
                        it,
                        object : TypeToken<HashMap<String, String>>() {}.type
                    )
                } catch (e: JsonParseException) {
                    e.printStackTrace()
                }
            }
            return map ?: HashMap()
        }
        set(value) {
            preferences.edit().putString("device_info", value.toJsonString()).apply()
        }

    var lastPhoneNumber: String?
        get() = preferences.getString("last_phone_number", null)
        set(value) {
            preferences.edit().putString("last_phone_number", value).apply()
        }

    var isoCode: String?
        get() = preferences.getString(ISO_CODE, null)
        set(isoCode) {
            preferences.edit().putString(ISO_CODE, isoCode).apply()
        }

    var recentEmojiList: String?
        get() = preferences.getString(RECENT_EMOJI_LIST, null)
        set(emojis) {
            preferences.edit().putString(RECENT_EMOJI_LIST, emojis).apply()
        }

    var selectedEmojiSkinTones: String?
        get() = preferences.getString(EMOJI_SELECTED_SKINS_LIST, null)
        set(emojis) {
            preferences.edit().putString(EMOJI_SELECTED_SKINS_LIST, emojis).apply()
        }

    /**
     * With nothing stored, the default is computed by LayoutHelper.dp(200f) on every read.
     */
    var keyboardHeight: Int
        get() = preferences.getInt(KEYBOARD_HEIGHT, LayoutHelper.dp(200f))
        set(height) {
            preferences.edit().putInt(KEYBOARD_HEIGHT, height).apply()
        }

    /**
     * Reads 0 while no inviter id has been stored.
     */
    var inviterId: Long
        get() = preferences.getLong(SETTINGS_INVITER_ID, 0)
        set(inviterId) {
            preferences.edit().putLong(SETTINGS_INVITER_ID, inviterId).apply()
        }

    /**
     * Not stored: every read produces a different random UUID string.
     */
    val newChannelId: String
        get() = UUID.randomUUID().toString()

    /**
     * Returns the stored id; the first call with none stored generates a UUID and persists it, so
     * later calls return that same value.
     */
    val highPriorityChannelId: String
        get() = highPriorityNotificationChannelId ?: newChannelId.also {
            highPriorityNotificationChannelId = it
        }

    var highPriorityNotificationChannelId: String?
        get() = preferences.getString(SETTINGS_NOTIFICATION_CHANNEL_ID, null)
        set(value) {
            preferences.edit().putString(SETTINGS_NOTIFICATION_CHANNEL_ID, value).apply()
        }

    /**
     * The default is the system's default notification sound URI as a string, so a missing key
     * still yields a non-null value, which the !! relies on.
     */
    var incomingMessageSound: String
        get() = preferences.getString(
            SETTINGS_INCOMING_MESSAGE_SOUND, RingtoneManager.getDefaultUri(
                RingtoneManager.TYPE_NOTIFICATION
            ).toString()
        )!!
        set(value) {
            preferences.edit().putString(SETTINGS_INCOMING_MESSAGE_SOUND, value).apply()
        }

    var isNotificationVibrate: Boolean
        get() = preferences.getBoolean(SETTINGS_NOTIFICATION_VIBRATE, false)
        set(value) {
            preferences.edit().putBoolean(SETTINGS_NOTIFICATION_VIBRATE, value).apply()
        }

    /**
     * Stored as a hex string with no leading '#'; reads "2196F3" when nothing is stored.
     */
    var notificationLedColor: String
        get() = preferences.getString(SETTINGS_NOTIFICATION_LED_COLOR, "2196F3")!!
        set(value) {
            preferences.edit().putString(SETTINGS_NOTIFICATION_LED_COLOR, value).apply()
        }

    var outgoingMessageSound: String?
        get() = preferences.getString(SETTINGS_OUTGOING_MESSAGE_SOUND, null)
        set(value) {
            preferences.edit().putString(SETTINGS_OUTGOING_MESSAGE_SOUND, value).apply()
        }

    var isUseInAppBrowser: Boolean
        get() = preferences.getBoolean(SETTINGS_USE_IN_APP_BROWSER, true)
        set(value) {
            preferences.edit().putBoolean(SETTINGS_USE_IN_APP_BROWSER, value).apply()
        }

    /**
     * Defaults to true, so debug info shows until it is explicitly turned off.
     */
    var isShowDebugInfo: Boolean
        get() = preferences.getBoolean(SETTINGS_SHOW_DEBUG_INFO, true)
        set(value) {
            preferences.edit().putBoolean(SETTINGS_SHOW_DEBUG_INFO, value).apply()
        }

    var isTextOnlyModeEnabled: Boolean
        get() = preferences.getBoolean(SETTINGS_TEXT_ONLY_MODE_ENABLED, false)
        set(value) {
            preferences.edit().putBoolean(SETTINGS_TEXT_ONLY_MODE_ENABLED, value).apply()
        }

    /**
     * Defaults to false, whereas the Wi-Fi variant below defaults to true.
     */
    var isAutoDownloadImagesAlways: Boolean
        get() = preferences.getBoolean(SETTINGS_AUTO_DOWNLOAD_IMAGES_ALWAYS, false)
        set(value) {
            preferences.edit().putBoolean(SETTINGS_AUTO_DOWNLOAD_IMAGES_ALWAYS, value).apply()
        }

    var isAutoDownloadImagesOnWifi: Boolean
        get() = preferences.getBoolean(SETTINGS_AUTO_DOWNLOAD_IMAGES_ON_WIFI, true)
        set(value) {
            preferences.edit().putBoolean(SETTINGS_AUTO_DOWNLOAD_IMAGES_ON_WIFI, value).apply()
        }

    /**
     * Reads true until something stores false.
     */
    var freshInstall: Boolean
        get() = preferences.getBoolean(SETTINGS_FRESH_INSTALL, true)
        set(value) {
            preferences.edit().putBoolean(SETTINGS_FRESH_INSTALL, value).apply()
        }

    var webviewUserAgent: String?
        get() = preferences.getString(SETTINGS_WEBVIEW_USER_AGENT, null)
        set(value) {
            preferences.edit().putString(SETTINGS_WEBVIEW_USER_AGENT, value).apply()
        }

    /**
     * Read from storage once and then served from syncOverApiCompleted; the !! holds because the
     * branch above has just assigned it.
     */
    var isSyncOverApiCompleted: Boolean
        get() {
            if (syncOverApiCompleted == null)
                syncOverApiCompleted = preferences.getBoolean(SYNC_OVER_API_COMPLETED, false)
            return syncOverApiCompleted!!
        }
        set(value) {
            // Cache first, then storage, so reads in this process reflect the change at once.
            syncOverApiCompleted = value
            preferences.edit().putBoolean(SYNC_OVER_API_COMPLETED, value).apply()
        }

    /**
     * Reads -3 while no background has been stored.
     */
    var selectedBackground: Int
        get() = preferences.getInt(
            SELECTED_BACKGROUND,
            -3
        )
        set(selectedBackground) {
            // commit() writes synchronously on the calling thread; its success result is ignored
            // here.
            preferences.edit()
                .putInt(SELECTED_BACKGROUND, selectedBackground)
                .commit()
        }


    /**
     * Parsed on every read; null when the key is missing or the JSON does not parse as a list of
     * GroupChannel.
     */
    var recommendedGroups: List<GroupChannel>?
        get() {
            var recommendations: List<GroupChannel>? = null
            preferences.getString(RECOMMENDED_GROUPS, null)?.let {
                try {
                    recommendations = GsonFactory.gson.fromJson(
                        it,
                        object : TypeToken<List<GroupChannel>>() {}.type
                    )
                } catch (e: JsonParseException) {
                    e.printStackTrace()
                }
            }
            return recommendations
        }
        set(newValue) {
            // As with the counters, the elvis removal runs only for a null newValue.
            newValue?.let {
                preferences.edit().putString(RECOMMENDED_GROUPS, it.toJsonString()).apply()
            } ?: preferences.edit().remove(RECOMMENDED_GROUPS).apply()
        }

    /**
     * Same uncached list pattern as recommendedGroups, for User items.
     */
    var recommendedUsers: List<User>?
        get() {
            var recommendations: List<User>? = null
            preferences.getString(RECOMMENDED_USERS, null)?.let {
                try {
                    recommendations = GsonFactory.gson.fromJson(
                        it,
                        object : TypeToken<List<User>>() {}.type
                    )
                } catch (e: JsonParseException) {
                    e.printStackTrace()
                }
            }
            return recommendations
        }
        set(newValue) {
            newValue?.let {
                preferences.edit().putString(RECOMMENDED_USERS, it.toJsonString()).apply()
            } ?: preferences.edit().remove(RECOMMENDED_USERS).apply()
        }


    /**
     * Same uncached list pattern, for ChannelKeyword items; null when absent or unparsable.
     */
    var exploreKeywords: List<ChannelKeyword>?
        get() {
            var keywords: List<ChannelKeyword>? = null
            preferences.getString(EXPLORE_KEYWORDS, null)?.let {
                try {
                    keywords = GsonFactory.gson.fromJson(
                        it,
                        object : TypeToken<List<ChannelKeyword>>() {}.type
                    )
                } catch (e: JsonParseException) {
                    e.printStackTrace()
                }
            }
            return keywords
        }
        set(newValue) {
            newValue?.let {
                preferences.edit().putString(EXPLORE_KEYWORDS, it.toJsonString()).apply()
            } ?: preferences.edit().remove(EXPLORE_KEYWORDS).apply()
        }

    /**
     * Defaults to false when nothing is stored.
     */
    var isPostsNightModeEnabled: Boolean
        get() = preferences.getBoolean(
            "posts_night_mode_enabled",
            false
        )
        set(value) {
            preferences.edit().putBoolean("posts_night_mode_enabled", value).apply()
        }

    /**
     * Defaults to 0; the setter uses commit(), so the write finishes before it returns.
     */
    var postTextSizeIncrement: Float
        get() = preferences.getFloat("post_view_font_size_increment", 0F)
        set(value) {
            preferences.edit().putFloat("post_view_font_size_increment", value).commit()
        }

    /**
     * Reads "roboto" when nothing is stored; the !! relies on that non-null default.
     */
    var postTypeFace: String
        get() = preferences.getString("post_view_type_face", "roboto")!!
        set(value) {
            preferences.edit().putString("post_view_type_face", value).commit()
        }

    /**
     * Maps a channel id to its counted serial; never null, since a missing key or bad JSON gives
     * an empty map.
     */
    var lastReadCountedSerials: HashMap<Long, Long>
        get() {
            var map: HashMap<Long, Long>? = null
            preferences.getString("last_read_counted_serials", null)?.let {
                try {
                    map = GsonFactory.gson.fromJson(
                        it,
                        object : TypeToken<HashMap<Long, Long>>() {}.type
                    )
                } catch (e: JsonParseException) {
                    e.printStackTrace()
                }
            }
            return map ?: HashMap()
        }
        set(value) {
            preferences.edit().putString("last_read_counted_serials", value.toJsonString()).apply()
        }

    /**
     * Read, modify, write: loads the whole map, sets one entry and stores the whole map again.
     * Example: starting from {5: 10}, calling (5, 12) gives {5: 12}, and then calling (7, 3) gives
     * {5: 12, 7: 3}.
     */
    fun addLastReadCountedSerial(channelId: Long, countedSerial: Long) {
        val map = lastReadCountedSerials
        map[channelId] = countedSerial
        lastReadCountedSerials = map
    }

    fun resetLastReadCountedSerials() {
        // Stores an empty map rather than removing the key; the getter returns an empty map in
        // both cases.
        lastReadCountedSerials = HashMap()
    }

}
