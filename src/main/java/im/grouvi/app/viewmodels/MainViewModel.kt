/*
 * Backs the main screen by holding tab badge strings and a search query, and sends a one-shot
 * warning, socket rate-app prompts and badge changes to the UI as single-fire events. init runs
 * only once per instance: it posts the warning when a resource id is given and subscribes to the
 * rate-app stream. Deeplinks are handled in two ways: a one-time query for a clicked link on a
 * fresh install, and direct handling of a redirect URI.
 */
package im.grouvi.app.viewmodels

import android.net.Uri
import android.webkit.WebView
import im.grouvi.app.App
import im.grouvi.app.AppSession
import im.grouvi.app.backend.ApiAppSubscriber
import im.grouvi.app.backend.DeeplinkApiClient
import im.grouvi.app.core.Preferences
import im.grouvi.app.core.SocketDispatcher
import im.grouvi.app.entity.ClickedLink
import im.grouvi.app.helpers.AppHelper
import im.grouvi.app.helpers.LinkClickHelper
import im.grouvi.app.ui.SingleLiveEvent
import im.grouvi.app.ui.activities.AppActivity
import rx.functions.Action1

class MainViewModel : BaseViewModel() {

    var query: String? = null
    var badges: HashMap<Int, String> = hashMapOf()

    val warningLiveEvent = SingleLiveEvent<String>()
    val rateAppLiveEvent = SingleLiveEvent<Boolean>()
    val badgesLiveEvent = SingleLiveEvent<Void>()

    val postsVisible get() = AppHelper.isAppPostsEnabled

    fun init(warningTextId: Int) {
        if (inited) return
        inited = true

        // Zero means no warning text was passed.
        if (warningTextId != 0) {
            warningLiveEvent.value = App.s(warningTextId)
        }

        subscribe(SocketDispatcher.showRateApp, Action1<Boolean> { show ->
            rateAppLiveEvent.value = show
        })

        if (!AppSession.isLoggedIn()) {
            // Saves the default WebView user agent only while no session is logged in.
            Preferences.webviewUserAgent = WebView(App.context).settings.userAgentString
        }
    }

    fun setBadge(position: Int, count: Int) {
        // For example, 5 gives "5", 150 gives "99+", and 0 or a negative count gives "", which
        // clears the badge.
        badges[position] = when {
            count > 0 -> if (count < 100) "$count" else "99+"
            else -> ""
        }
        badgesLiveEvent.call()
    }

    fun checkDeeplinkOnFreshInstall(activity: AppActivity) {
        if (!Preferences.freshInstall) return
        // Cleared before the request, so the lookup runs at most once even if it fails.
        Preferences.freshInstall = false
        subscribe(DeeplinkApiClient.getService().clickedLink(), object : ApiAppSubscriber<ClickedLink>() {
            override fun onSuccess(result: ClickedLink) {
                result.link?.let { link ->
                    LinkClickHelper.handleInternalLink(activity, link, true)
                }
            }
        })
    }

    fun checkForRedirect(activity: AppActivity, uri: Uri?) {
        uri?.let { LinkClickHelper.handleDeeplink(activity, it) }
    }
}
