/*
 * Sends notification preference changes to the server and asks the view to undo them through
 * revert events. toggleMuteForPosts looks up the posts group membership synchronously and updates
 * its mute flag. syncNotificationSettingsWithServer sends only the values passed and, on error,
 * restores their opposites in AppSession.user. Both report problems through errorLiveEvent as a
 * string resource id.
 */
package im.grouvi.app.viewmodels

import im.grouvi.app.AppSession
import im.grouvi.app.R
import im.grouvi.app.backend.ApiClient
import im.grouvi.app.core.MembershipsManager
import im.grouvi.app.core.subscribeAsync
import im.grouvi.app.entity.NotifyOnState
import im.grouvi.app.helpers.AppHelper
import im.grouvi.app.ui.SingleLiveEvent

class SettingsNotificationsViewModel : BaseViewModel() {
    val errorLiveEvent = SingleLiveEvent<Int>()
    val postsMuteRevertLiveEvent = SingleLiveEvent<Boolean>()
    val notificationSettingsRevertLiveEvent = SingleLiveEvent<Unit>()

    fun init() {
        if (inited) return

        inited = true
    }

    fun toggleMuteForPosts(muted: Boolean) {
        // toBlocking().single() waits on the calling thread for exactly one emission. When there
        // is no membership for the posts group, nothing is sent.
        val membership = MembershipsManager.getByChannelId(AppHelper.postsGroupId).toBlocking().single()

        if (membership != null) {
            val id = membership.id

            // The callback emits the opposite of muted, for example false after a request to mute,
            // and picks the matching mute or unmute failure message.
            ApiClient.service.updateMembership(id, muted).subscribeAsync(null, {
                postsMuteRevertLiveEvent.value = !muted
                errorLiveEvent.value = if (muted) R.string.failed_to_mute else R.string.failed_to_unmute
            })
        }
    }

    fun syncNotificationSettingsWithServer(notificationsMuted: Boolean? = null, notifyOn: NotifyOnState? = null) {
        ApiClient.service.updateNotificationSettings(notificationsMuted, notifyOn?.rawValue).subscribeAsync(disposables, {}, {
            // Roll back the locally applied settings
            AppSession.user = AppSession.user?.apply {
                if (notificationsMuted != null) {
                    pushMuted = !notificationsMuted
                }
                if (notifyOn != null) {
                    pushNotifyOn = if (notifyOn.isReplyOnly) NotifyOnState.ALL_MESSAGES else NotifyOnState.REPLY_MESSAGES
                }
            }

            errorLiveEvent.value = R.string.general_error
            notificationSettingsRevertLiveEvent.call()
        })
    }
}
