/*
 * Tracks whether the app has any started activity by counting start and stop callbacks. It
 * publishes false on subject when the count leaves zero and true when it returns to zero. init
 * must register it with the Application before the count or either flag means anything.
 */
package im.grouvi.app.core

import android.app.Activity
import android.app.Application
import android.os.Bundle
import rx.subjects.PublishSubject

object BackgroundManager : Application.ActivityLifecycleCallbacks {
    /**
     * PublishSubject replays nothing, so late subscribers should read inBackground for the
     * current state.
     */
    val subject = PublishSubject.create<Boolean>()
    /**
     * Activities currently between onStart and onStop.
     */
    private var refs = 0

    val inBackground get() = refs == 0
    val inForeground get() = refs > 0

    fun init(application: Application) {
        application.registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityPaused(activity: Activity?) {
    }

    override fun onActivityResumed(activity: Activity?) {
    }

    override fun onActivityStarted(activity: Activity?) {
        // When moving between activities, the next one starts before the previous one stops, so
        // the count stays above zero and no event is sent.
        refs++

        if (refs == 1) {
            subject.onNext(false)
        }
    }

    override fun onActivityDestroyed(activity: Activity?) {
    }

    override fun onActivitySaveInstanceState(activity: Activity?, bundle: Bundle?) {
    }

    override fun onActivityStopped(activity: Activity?) {
        refs--

        if (refs == 0) {
            subject.onNext(true)
        }
    }

    override fun onActivityCreated(activity: Activity?, bundle: Bundle?) {
    }
}
