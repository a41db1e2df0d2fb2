package im.grouvi.app.backend

import im.grouvi.app.core.LogHelper

import rx.Subscriber

/**
 * Leaves only onNext to subclasses: completion is ignored and errors are logged.
 */
abstract class ActionSubscriber<T> : Subscriber<T>() {

    override fun onCompleted() {
    }

    override fun onError(e: Throwable) {
        LogHelper.e(this, "ActionSubscriber error", e)
    }
}
