package im.grouvi.app.ui.fragments

import android.arch.lifecycle.Observer
import android.os.Bundle
import android.support.annotation.CallSuper
import android.support.v4.app.Fragment
import android.view.View

import im.grouvi.app.helpers.LoginHelper
import im.grouvi.app.viewmodels.BaseViewModel

import rx.Observable
import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription

/**
 * Base fragment, the counterpart of AppActivity: onCreate calls onPreCreate before it reads
 * getBaseViewModel, so a subclass can create its view model there. Subscriptions made through
 * subscribe, or added to subscriptions, end with the fragment.
 */
open class AppFragment : Fragment() {

    val subscriptions = CompositeSubscription()

    /**
     * Returns null unless a subclass overrides it. A non-null model's loginLiveEvent opens the
     * login screen.
     */
    open fun getBaseViewModel(): BaseViewModel? = null

    // Runs right after super.onCreate, before the base view model is observed.
    @CallSuper
    protected open fun onPreCreate() {}

    @CallSuper
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        onPreCreate()
        getBaseViewModel()?.loginLiveEvent?.observe(this, Observer {
            activity?.let { LoginHelper.showLogin(it) }
        })
    }

    /**
     * Work runs on the io scheduler and the subscriber is called on the main thread.
     */
    fun <T> subscribe(observable: Observable<T>, subscriber: Subscriber<T>) {
        subscriptions.add(observable.subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber))
    }

    /**
     * The root view; throws when there is none, i.e. before onCreateView or after onDestroyView.
     */
    fun requireView(): View = view ?: throw IllegalStateException("Fragment $this did not return a View from onCreateView() or this was called before onCreateView().")

    @CallSuper
    override fun onDestroy() {
        super.onDestroy()
        subscriptions.clear()
    }
}
