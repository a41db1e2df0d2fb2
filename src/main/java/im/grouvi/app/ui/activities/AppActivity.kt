/*
 * Base activity that applies the locale from LocaleHelper to its context, sends a login event from
 * an optional view model to the login screen, and keeps a Custom Tabs service bound while started.
 * RxJava work runs on the io scheduler and is delivered on the main thread. Subscriptions and
 * disposables collect in shared containers that onDestroy releases. Permission-gated work is held
 * in two pending runnables until onRequestPermissionsResult reports the outcome for the one shared
 * request code.
 */
package im.grouvi.app.ui.activities

import android.arch.lifecycle.Observer
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.annotation.CallSuper
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.inputmethod.InputMethodManager
import im.grouvi.app.Constants
import im.grouvi.app.R
import im.grouvi.app.backend.ActionSubscriber
import im.grouvi.app.helpers.LocaleHelper
import im.grouvi.app.helpers.LoginHelper
import im.grouvi.app.ui.dialogs.AlertDialogFragment
import im.grouvi.app.ui.extensions.customtabs.CustomTabActivityHelper
import im.grouvi.app.viewmodels.BaseViewModel
import io.reactivex.disposables.CompositeDisposable
import rx.Observable
import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription

@Suppress("LeakingThis")
abstract class AppActivity : AppCompatActivity() {
    /**
     * Set by performWithPermission when a request is sent, and run once the grant arrives.
     */
    private var pendingRunnable: Runnable? = null
    /**
     * Null means a denial shows the default alert instead of a callback.
     */
    private var pendingRunnableOnDeny: Runnable? = null
    private var baseViewModel: BaseViewModel? = null
    protected lateinit var customTabActivityHelper: CustomTabActivityHelper

    /**
     * Open so subclasses can supply their own view model; a null result skips the login observer
     * in onCreate.
     */
    open fun getBaseViewModel(): BaseViewModel? {
        return baseViewModel
    }

    @CallSuper
    override fun attachBaseContext(newBase: Context?) {
        // A null context is passed to super unchanged.
        super.attachBaseContext(newBase?.let { LocaleHelper.onAttach(it) })
    }

    @CallSuper
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        onPreCreate()
        // Observed with this activity as lifecycle owner, so login events only reach it while
        // active.
        getBaseViewModel()?.loginLiveEvent?.observe(this, Observer {
            LoginHelper.showLogin(this)
        })
        // Created here, before onStart binds it, so the lateinit field is set when first used.
        customTabActivityHelper = CustomTabActivityHelper()
    }

    @CallSuper
    override fun onStart() {
        super.onStart()
        // Bound for the visible span only; onStop undoes it.
        customTabActivityHelper.bindCustomTabsService(this)
    }

    @CallSuper
    override fun onStop() {
        super.onStop()
        customTabActivityHelper.unbindCustomTabsService(this)
    }

    @CallSuper
    override fun onDestroy() {
        super.onDestroy()
        subscriptions.unsubscribe()
        // clear, unlike dispose, leaves the container usable.
        disposables.clear()
    }

    @CallSuper
    override fun onBackPressed() {
        // Done before super so the keyboard does not outlast the activity as it closes.
        hideSoftKeyboard()
        super.onBackPressed()
    }

    @CallSuper
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == Constants.REQUEST_CODE_PERMISSION) {
            // Only the first result is read, matching the single permission requested; an empty
            // array, as when the request is cancelled, counts as a denial.
            if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                if (pendingRunnableOnDeny != null) {
                    pendingRunnableOnDeny?.run()
                } else {
                    AlertDialogFragment.newAlertMessage(R.string.you_need_to_allow_this_permission).show(supportFragmentManager, "alert_message")
                }
            } else {
                pendingRunnable?.run()
            }
        }
    }

    /**
     * Once unsubscribed in onDestroy, RxJava 1 unsubscribes anything added later straight away.
     */
    val subscriptions = CompositeSubscription()
    /**
     * Work runs and is torn down on io, and the subscriber is called on the main thread.
     */
    fun <T> subscribe(observable: Observable<T>, subscriber: Subscriber<T>) {
        subscriptions.add(observable.subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber))
    }

    fun <T> subscribe(observable: Observable<T>, onSuccessAction: Action1<T>) {
        subscriptions.add(observable.subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ActionSubscriber<T>() {
                    // Only onNext is overridden; errors and completion are left to
                    // ActionSubscriber.
                    override fun onNext(t: T) {
                        onSuccessAction.call(t)
                    }
                })
        )
    }

    protected val disposables = CompositeDisposable()

    fun hideSoftKeyboard() {
        try {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            val view = currentFocus
            // With no focused view there is no window token, so nothing is hidden.
            if (view != null) {
                imm.hideSoftInputFromWindow(view.windowToken, 0)
            }
        } catch (ignore: Exception) {
        }

    }

    fun showSoftKeyboard() {
        try {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // Toggles the keyboard, so it can hide one that is already showing.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1)
        } catch (ignore: Exception) {
        }

    }

    fun showSoftKeyboard(view: View) {
        try {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(view, InputMethodManager.SHOW_FORCED)
        } catch (ignore: Exception) {
        }

    }

    fun performWithPermission(permission: String, runnable: Runnable) {
        if (permissionNotGranted(permission)) {
            // The runnable is stored after the request is sent, and the result comes back later
            // through onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, arrayOf(permission), Constants.REQUEST_CODE_PERMISSION)
            pendingRunnable = runnable
            // Clearing the deny callback stops one from an earlier request being run for this one.
            pendingRunnableOnDeny = null
        } else {
            runnable.run()
        }
    }

    fun performWithPermission(permission: String, onGrant: Runnable, onDeny: Runnable) {
        if (permissionNotGranted(permission)) {
            ActivityCompat.requestPermissions(this, arrayOf(permission), Constants.REQUEST_CODE_PERMISSION)
            pendingRunnable = onGrant
            pendingRunnableOnDeny = onDeny
        } else {
            onGrant.run()
        }
    }

    fun permissionNotGranted(permission: String): Boolean {
        return ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED
    }

    // Runs right after super.onCreate, before the base view model is observed.
    @CallSuper
    protected open fun onPreCreate() {}
}
