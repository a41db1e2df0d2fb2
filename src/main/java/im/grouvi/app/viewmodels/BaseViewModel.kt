/*
 * Base view model that reacts to network and socket state, gates actions behind login and owns the
 * Rx subscriptions its subclasses create. The init block registers a network listener that calls
 * onConnectionRestored on each true emission, and a socket-state listener that recomputes the
 * toolbar subtitle, which is also set once straight away. Subscriptions made through the subscribe
 * helpers are collected in one CompositeSubscription, and onCleared ends them all. Subclasses
 * should register through these helpers so their work stops when the view model is cleared.
 */
package im.grouvi.app.viewmodels

import android.arch.lifecycle.ViewModel
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

import im.grouvi.app.App
import im.grouvi.app.AppSession
import im.grouvi.app.R
import im.grouvi.app.core.subscribeAsync
import im.grouvi.app.core.mqtt.SocketManager
import im.grouvi.app.managers.NetworkManager
import im.grouvi.app.ui.SingleLiveEvent

import io.reactivex.disposables.CompositeDisposable

import rx.Observable
import rx.Subscriber
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription

abstract class BaseViewModel : ViewModel() {

    /**
     * Subclasses set this to make their init run only once, as BrowseViewModel.init does.
     */
    protected var inited = false
    val subscriptions = CompositeSubscription()
    protected val disposables = CompositeDisposable()
    val loginLiveEvent = SingleLiveEvent<Unit>()
    val toolbarSubtitleLiveEvent = SingleLiveEvent<Pair<String, Boolean>>()




    init {
        subscribe(NetworkManager.stateSubject, Action1 {
            // False emissions are ignored, so the hook runs only when the network comes back.
            if (it) {
                onConnectionRestored()
            }
        })
        SocketManager.stateSubject.subscribeAsync(subscriptions, {
            syncToolbarState()
        })
        syncToolbarState()
    }



    protected open fun onConnectionRestored() {

    }

    protected fun performInLoggedInState(action: () -> Unit) {
        if (AppSession.isLoggedIn()) {
            action()
        } else {
            loginLiveEvent.call()
        }
    }

    /**
     * The work runs on the io scheduler and results arrive on the main thread. The returned
     * Subscription lets a caller cancel early, and it is also tracked so onCleared cancels it.
     */
    fun <T> subscribe(observable: Observable<T>, subscriber: Subscriber<T>): Subscription {
        val subscription = observable
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber)
        subscriptions.add(subscription)
        return subscription
    }

    /**
     * Same scheduling as the overload above, but only onNext is handled and no handle is returned.
     */
    fun <T> subscribe(observable: Observable<T>, onSuccessAction: Action1<T>) {
        subscriptions.add(observable
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onSuccessAction))
    }

    // Subscribe on the calling thread, without switching schedulers
    fun <T> subscribeSync(observable: Observable<T>, onSuccessAction: Action1<T>) {
        subscriptions.add(observable
                .subscribe(onSuccessAction))
    }

    fun copyTextToClipboard(text: String?) {
        val clipboard = App.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
        val clip = ClipData.newPlainText("text", text)
        clipboard!!.primaryClip = clip
    }

    override fun onCleared() {
        super.onCleared()
        // In RxJava 1, an unsubscribed CompositeSubscription unsubscribes anything added to it
        // later, whereas clear leaves the disposables reusable.
        subscriptions.unsubscribe()
        disposables.clear()
    }

    private fun syncToolbarState() {
        // The subtitle is shown only when logged in with the socket down, and the flag true marks
        // that waiting state; otherwise an empty string with false is posted.
        if (AppSession.isLoggedIn() && !SocketManager.isConnected) {
            toolbarSubtitleLiveEvent.value = Pair(App.s(R.string.main_waiting_for_network), true)
        } else {
            toolbarSubtitleLiveEvent.value = Pair("", false)
        }
    }
}
