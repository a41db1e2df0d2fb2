/*
 * Relays user updates to userUpdatedLiveEvent after init. Repeated init calls return early, so the
 * subscription is made only once.
 */
package im.grouvi.app.viewmodels

import im.grouvi.app.AppSession
import im.grouvi.app.core.subscribeAsync
import im.grouvi.app.entity.User
import im.grouvi.app.ui.SingleLiveEvent

open class SettingsPrivacyViewModel : BaseViewModel() {
    val userUpdatedLiveEvent = SingleLiveEvent<User>()

    fun init() {
        if (inited) {
            return
        }
        inited = true

        AppSession.userPublishSubject.subscribeAsync(subscriptions, {
            userUpdatedLiveEvent.value = it
        })
    }
}
