/*
 * Turns settings-screen clicks into one-shot navigation events and relays user and soft-update
 * notifications to the view. init subscribes only once, guarded by inited. Every click handler
 * except login passes its event through performInLoggedInState, while onLoginButtonClick fires
 * loginLiveEvent directly.
 */
package im.grouvi.app.viewmodels

import im.grouvi.app.AppSession
import im.grouvi.app.core.SoftUpdateManager
import im.grouvi.app.core.subscribeAsync
import im.grouvi.app.entity.User
import im.grouvi.app.ui.SingleLiveEvent

open class SettingsViewModel : BaseViewModel() {
    val softUpdateLiveEvent = SingleLiveEvent<Unit>()
    val openWalletLiveEvent = SingleLiveEvent<Unit>()
    val userUpdatedLiveEvent = SingleLiveEvent<User>()
    val openSavesChannel = SingleLiveEvent<Unit>()
    val openPrivacyLiveEvent = SingleLiveEvent<Unit>()
    val openSecurityLiveEvent = SingleLiveEvent<Unit>()
    val openNotificationsLiveEvent = SingleLiveEvent<Unit>()

    fun init() {
        if (inited) {
            return
        }
        inited = true

        AppSession.userPublishSubject.subscribeAsync(subscriptions, {
            userUpdatedLiveEvent.value = it
        })

        // The value emitted by the update subject is ignored; only the fact that an update arrived
        // is signalled.
        SoftUpdateManager.updateSubject.subscribeAsync(subscriptions, {
            softUpdateLiveEvent.call()
        })
    }

    fun onNotificationsItemClick() {
        performInLoggedInState({ openNotificationsLiveEvent.call() })
    }

    /**
     * Not wrapped in performInLoggedInState, unlike the other click handlers.
     */
    fun onLoginButtonClick() {
        loginLiveEvent.call()
    }

    fun onWalletItemClick() {
        performInLoggedInState({ openWalletLiveEvent.call() })
    }

    fun onMySavesClick() {
        performInLoggedInState({ openSavesChannel.call() })
    }

    fun onPrivacyItemClick() {
        performInLoggedInState({ openPrivacyLiveEvent.call() })
    }

    fun onSecurityItemClick() {
        performInLoggedInState({ openSecurityLiveEvent.call() })
    }
}
