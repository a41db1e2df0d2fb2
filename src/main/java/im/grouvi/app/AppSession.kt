/*
 * Holds process-wide session state as a singleton: user and auth data read through Preferences,
 * channel membership lookups, keyboard height and subtitle hint flags. Each user change is pushed
 * to userPublishSubject, and logout clears auth, memberships, database, notifications and badge
 * before restarting MainActivity as a new task. The init block runs on first access and starts a
 * membership channel id sync.
 */
package im.grouvi.app

import android.util.LongSparseArray
import android.widget.Toast
import im.grouvi.app.backend.ApiClient
import im.grouvi.app.backend.ApiSubscriberNew
import im.grouvi.app.core.MembershipsManager
import im.grouvi.app.core.NotificationsManager
import im.grouvi.app.core.Preferences
import im.grouvi.app.core.mqtt.SocketManager
import im.grouvi.app.core.subscribeAsync
import im.grouvi.app.entity.User
import im.grouvi.app.helpers.CounterBadgeHelper
import im.grouvi.app.helpers.StateKeeper
import im.grouvi.app.jobs.Syncer
import im.grouvi.app.ui.activities.MainActivity
import im.grouvi.app.viewmodels.ChatTarget
import okhttp3.OkHttpClient
import rx.subjects.PublishSubject

object AppSession {

    var isKeepConnection = false

    /**
     * 0 means not yet loaded, so reads fetch Preferences.keyboardHeight while the field holds 0;
     * the setter writes to Preferences only when the height changes.
     */
    var keyboardHeight: Int = 0
        get() {
            if (field == 0)
                field = Preferences.keyboardHeight
            return field
        }
        set(height) {
            if (field != height)
                Preferences.keyboardHeight = height
            field = height
        }

    var userPublishSubject = PublishSubject.create<User>()
    var unregisteredUserUpdated = PublishSubject.create<User>()

    var httpClient = OkHttpClient()

    /**
     * Computed once when the object is first initialized; later changes to
     * Preferences.newerVersion do not update it unless it is set.
     */
    var newerVersionAvailable = Preferences.newerVersion != null

    val accessToken: String?
        get() {
            val authData = Preferences.authData
            return authData?.accessToken
        }

    val deviceId: Long?
        get() {
            val authData = Preferences.authData
            return authData?.deviceId
        }

    /**
     * Stored in Preferences and emitted on userPublishSubject on every set, including the null
     * that logout assigns.
     */
    var user: User?
        get() = Preferences.user
        set(user) {
            Preferences.user = user
            userPublishSubject.onNext(user)
        }

    fun isCurrentUserAppOwner(): Boolean {
        return user?.appRole?.isOwner ?: false
    }

    val isCurrentUserAppAdmin: Boolean
        get() = user?.appRole?.isAdmin ?: false

    fun isLoggedIn(): Boolean {
        return user != null
    }

    /**
     * Maps channel id to membership id; a channel with no entry counts as not joined.
     */
    var membershipIds = LongSparseArray<Long>()
    var chatTargets = LongSparseArray<ChatTarget>()
    var selectedChannelIds: List<Long> = mutableListOf()

    fun getMembershipIdByChannelId(channelId: Long): Long? = membershipIds.get(channelId)

    fun isUserJoinedTo(channelId: Long) = getMembershipIdByChannelId(channelId) != null

    init {
        MembershipsManager.syncMembershipChannelIds()
    }

    fun logoutWithResponse() {
        // Local logout runs only after the server confirms the device logout; with no connection
        // the user just sees a toast and stays logged in.
        ApiClient.service.logoutDevice().subscribeAsync(object : ApiSubscriberNew<Void>() {
            override fun onSuccess() {
                AppSession.logout()
            }

            override fun onNoConnection() {
                Toast.makeText(App.context, R.string.no_internet_connection, Toast.LENGTH_LONG).show()
            }
        })
    }

    fun logout() {
        Preferences.authData = null
        Preferences.membershipIdsToSync = emptySet()
        user = null
        SocketManager.resetClient()
        Syncer.cleanDatabase()
        selectedChannelIds = mutableListOf()
        membershipIds = LongSparseArray()
        NotificationsManager.clear()
        StateKeeper.reset()
        CounterBadgeHelper.setBadge(0)
        MainActivity.startAsNewTask(App.context)
    }

    /**
     * Held in memory only, so the flags last for the life of the process.
     */
    private val subtitleHintShownChannelIds = HashSet<Long>()
    fun setSubtitleHintShown(channelId: Long) {
        subtitleHintShownChannelIds.add(channelId)
    }
    fun isSubtitleHintShown(channelId: Long) = subtitleHintShownChannelIds.contains(channelId)
}
