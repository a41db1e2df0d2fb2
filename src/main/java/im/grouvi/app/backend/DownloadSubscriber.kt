/*
 * Maps an RxJava 1 Subscriber's events onto download callbacks: each emission becomes a progress
 * value, and both completion and error end with onFinish.
 */
package im.grouvi.app.backend

import rx.Subscriber

import java.io.IOException

abstract class DownloadSubscriber<T> : Subscriber<T>() {

    override fun onCompleted() {
        onSuccess()
        onFinish()
    }

    override fun onError(throwable: Throwable) {
        // Network errors call onNoConnection and then onFailure as well.
        if (throwable is IOException) {
            onNoConnection()
        }
        onFailure()
        onFinish()
    }

    override fun onNext(result: T) {
        // Each emitted item must be a Float at runtime; any other type throws ClassCastException
        // here.
        onProgress(result as Float)
    }

    abstract fun onSuccess()

    abstract fun onNoConnection()

    abstract fun onFailure()

    abstract fun onFinish()

    abstract fun onProgress(progress: Float)
}
