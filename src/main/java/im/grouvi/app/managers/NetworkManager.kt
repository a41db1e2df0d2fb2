/*
 * Singleton that reports connectivity changes. On first access it registers a receiver for the
 * system connectivity broadcast. Each time that broadcast arrives, it emits through stateSubject
 * whether the active network is connected. Callers can also poll isNetworkAvailable directly.
 */
package im.grouvi.app.managers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkInfo
import im.grouvi.app.App
import rx.subjects.PublishSubject

object NetworkManager {
    /**
     * A PublishSubject replays nothing, so a subscriber sees only changes after it subscribes and
     * should call isNetworkAvailable for the current state.
     */
    val stateSubject = PublishSubject.create<Boolean>()!!

    private val connectivityManager = App.instance
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    init {
        App.instance.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                stateSubject.onNext(isNetworkAvailable())
            }
        }, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    val activeNetworkInfo: NetworkInfo?
        get() = connectivityManager.activeNetworkInfo

    fun isNetworkAvailable(): Boolean {
        // Having no active network counts as unavailable.
        return activeNetworkInfo?.isConnected ?: false
    }
}
