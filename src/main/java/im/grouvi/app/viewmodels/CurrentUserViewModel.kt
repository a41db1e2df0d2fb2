package im.grouvi.app.viewmodels

import im.grouvi.app.AppSession
import im.grouvi.app.core.subscribeAsync
import im.grouvi.app.entity.User
import im.grouvi.app.ui.SingleLiveEvent

/**
 * This is a base class that listens to current user's data.
 */
open class CurrentUserViewModel: im.grouvi.app.viewmodels.BaseViewModel() {

    val userUpdatedLiveEvent = SingleLiveEvent<User>()

    fun init() {
        if (inited) {
            return
        }
        inited = true
        // Runs once per view model. Each published user, including null, is forwarded until
        // subscriptions is cleared.
        AppSession.userPublishSubject.subscribeAsync(subscriptions, { user: User? -> userUpdatedLiveEvent.setValue(user) })
    }
}
