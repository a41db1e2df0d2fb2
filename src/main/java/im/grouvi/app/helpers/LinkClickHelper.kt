/*
 * Routes a link to where it should open: the email app, the dialer, in-app profile, channel or
 * article screens, a Custom Tab, or the system browser. handleDeeplink turns an incoming Uri into
 * a link string and passes it to handleInternalLink. handleInternalLink splits the path into
 * segments and opens a profile or channel chat directly, stores a referral inviter id on a fresh
 * install, or asks the backend to resolve the link. openLink handles links in content: it chooses
 * a target by tag and by the shape of the string, can wrap the URL for Skimlinks, and prefers
 * Custom Tabs when the in-app browser preference is on and a provider exists. Email, dialer and
 * browser intents are started from the application context, so each carries the new-task flag.
 */
package im.grouvi.app.helpers

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.support.customtabs.CustomTabsIntent
import android.support.customtabs.CustomTabsSession
import android.support.v4.content.ContextCompat
import android.telephony.PhoneNumberUtils
import android.text.TextUtils
import android.util.Log
import android.widget.Toast

import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.backend.ApiClient
import im.grouvi.app.backend.ApiSubscriberNew
import im.grouvi.app.core.subscribeAsync
import im.grouvi.app.core.LogHelper
import im.grouvi.app.core.Preferences
import im.grouvi.app.entity.Article
import im.grouvi.app.entity.Channel
import im.grouvi.app.entity.GrouviLinkSourceResponse
import im.grouvi.app.entity.Post
import im.grouvi.app.entity.TagType
import im.grouvi.app.entity.match.ArticleLinkTag
import im.grouvi.app.entity.match.Tag
import im.grouvi.app.receivers.CopyLinkBroadcastReceiver
import im.grouvi.app.ui.activities.AbstractChatActivity
import im.grouvi.app.ui.activities.AppActivity
import im.grouvi.app.ui.activities.PostActivity
import im.grouvi.app.ui.activities.ProfileActivity
import im.grouvi.app.ui.activities.ShareOnGrouviReceiverActivity
import im.grouvi.app.ui.extensions.customtabs.CustomTabActivityHelper
import im.grouvi.app.ui.extensions.customtabs.CustomTabsHelper

import java.net.MalformedURLException
import java.net.URL
import java.net.URLEncoder
import java.util.regex.Pattern

object LinkClickHelper {
    private val TAG = LinkClickHelper::class.java.simpleName
    private val skimlinksUrl = "https://go.redirectingat.com"
    /**
     * Read from resources once, when the object is first used. An empty value turns off Skimlinks
     * wrapping in wrapWithSkimlinks.
     */
    private val skimlinksId = App.s(R.string.skimlink_domain_id)
    /** The custom tab's items: each new tab replaces the last one's URL, and the tab fills in its page. */
    private const val pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE


    fun handleDeeplink(activity: AppActivity, data: Uri) {
        val link: String? =
                when {
                    data
                            .toString()
                            .contains("http") -> data
                            .toString()
                    data.pathSegments.isNotEmpty() -> "https:/" + data.encodedPath
                    else                                            -> null
                }
        link?.let {
            LinkClickHelper.handleInternalLink(activity, it)
        }
    }

    fun openLink(
            activity: AppActivity,
            link: String,
            customTabsSession: CustomTabsSession?,
            tag: Tag?,
            isMonetized: Boolean = false,
    ) {
        when {
            isEmailAddress(link) or (tag?.type == TagType.EMAIL) -> openEmailApp(link)

            (tag?.type == TagType.PHONE_NUMBER)                  -> openDialActivity(link)

            else                                                 -> getWellFormedLink(link)?.let { wellFormedLink ->
                when {
                    (tag?.internal == true) -> handleInternalLink(activity, wellFormedLink)

                    (tag is ArticleLinkTag) -> tag.getArticleId()?.let { openArticle(activity, it) }

                    else                    -> {
                        val url: String =
                                if (isMonetized) {
                                    wrapWithSkimlinks(wellFormedLink)
                                } else {
                                    wellFormedLink
                                }


                        when {
                            (url.contains(App.s(R.string.youtube_com)) || url.contains(
                                    App.s(R.string.youtu_be)
                            ))                                                                                                                                                                                               -> {
                                val uri = Uri.parse(url)
                                openLinkInDefaultBrowser(uri)
                            }

                            // This tests the raw link with spaces removed, not the http-prefixed
                            // url. Text typed as a spaced-out number therefore reaches the dialer
                            // even though it arrived without a phone tag.
                            PhoneNumberUtils.isGlobalPhoneNumber(link.replace(" ", ""))                                                                                                                                      -> openDialActivity(link)

                            canOpenInCustomTabs()                                                                                                                                                                            -> openLinkInCustomTabs(
                                    activity,
                                    customTabsSession,
                                    url
                            )

                            else                                                                                                                                                                                             -> {
                                val uri = Uri.parse(url)
                                openLinkInDefaultBrowser(uri)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * If Skimlinks ID set then the given url will be wrapped by Skimlinks redirection URL, otherwise original url will be returned.
     *
     * @param url- any url
     * @return wrapped url based on Skimlinks technology
     */
    fun wrapWithSkimlinks(url: String) = when {
        !TextUtils.isEmpty(skimlinksId) -> "$skimlinksUrl?id=$skimlinksId&url=${URLEncoder.encode(url, "UTF-8")}"
        else                            -> url
    }

    private fun isEmailAddress(link: String) = Pattern
            .compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}")
            .matcher(link)
            .matches()

    private fun openEmailApp(emailAddress: String) {
        val uri = Uri.parse("mailto:$emailAddress")
        // ACTION_SENDTO with a mailto Uri limits the chooser to email apps. The new-task flag is
        // needed because the start comes from the application context, not an Activity.
        val intent = Intent(Intent.ACTION_SENDTO, uri).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        App.context.startActivity(intent)
    }

    private fun canOpenInCustomTabs(): Boolean {
        // Both must hold: the user preference, and a browser package on the device that supports
        // Custom Tabs.
        return Preferences.isUseInAppBrowser && CustomTabsHelper.getPackageNameToUse(App.context) != null
    }

    private fun getWellFormedLink(link: String): String? {
        // Links without a scheme get one prepended and are returned as is
        if (!link.toLowerCase()
                        .startsWith("https://") && !link.toLowerCase()
                        .startsWith("http://")
        ) {
            return "http://$link"
        }
        return try {
            // Parsing through URL only validates the link; a MalformedURLException is logged and
            // turned into null, so the caller skips the link.
            URL(link).toString()
        } catch (e: MalformedURLException) {
            LogHelper.e(e)
            null
        }
    }

    private fun openLinkInCustomTabs(
            activity: AppActivity,
            customTabsSession: CustomTabsSession?,
            url: String,
    ) {
        val builder = getCustomTabsBuilder(url, customTabsSession)

        // If no Custom Tabs provider can take the intent, the fallback sends the same Uri to the
        // default browser.
        CustomTabActivityHelper.openCustomTab(activity, builder.build(), Uri.parse(url), object : CustomTabActivityHelper.CustomTabFallback {
            override fun openUri(activity: Activity, uri: Uri) {
                openLinkInDefaultBrowser(uri)
            }
        })
    }

    fun openDialActivity(
            phoneNumber: String,
    ) {
        // ACTION_DIAL only fills in the number in the dialer and does not place the call.
        val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phoneNumber")).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        App.context.startActivity(intent)
    }

    fun handleInternalLink(activity: AppActivity, link: String, freshInstall: Boolean = false) {
        // Only the scheme is matched without case: the ids keep theirs for decodeLinkId.
        val path = link.replaceFirst(Regex("^https?://", RegexOption.IGNORE_CASE), "")
                .split("/")
                .dropLastWhile { it.isEmpty() }
                .toTypedArray()

        if (path.size > 1) {
            when {
                path.size >= 3 && path[1] == "u" -> openUserProfile(
                        activity,
                        Helper.decodeLinkId(path[2])
                )

                path.size >= 3 && path[1] == "g" -> openChannelChat(
                        activity,
                        channelId = Helper.decodeLinkId(path[2]),
                        targetSerial = getMessageSerial(path)
                )

                // A referral link is only acted on when freshInstall is set. Otherwise an "r" link
                // falls through to fetchLinkData. A segment that is not numeric is logged and
                // ignored.
                freshInstall && (path.size >= 3 && path[1] == "r") -> try {
                    Preferences.inviterId = path[2].toLong()
                } catch (e: Throwable) {
                    Log.e(TAG, "checkForReferenceInLink: ", e)
                }

                else -> fetchLinkData(activity, link)
            }
        }
    }

    /**
     * The full link is sent to the backend, not just the path segments. The subscription is added
     * to the activity's subscriptions.
     */
    private fun fetchLinkData(activity: AppActivity, path: String) {
        ApiClient
                .service
                .getGrouviLinkSource(path)
                .subscribeAsync(activity.subscriptions, object : ApiSubscriberNew<GrouviLinkSourceResponse>() {
                    override fun onSuccess(result: GrouviLinkSourceResponse) {
                        // A channel wins over a user when both are present; a response with
                        // neither opens nothing.
                        when {
                            result.channel != null -> {
                                openChannelChat(
                                        activity,
                                        channel = result.channel,
                                        targetSerial = result.messageSerial
                                )
                            }

                            result.user != null    -> {
                                openUserProfile(activity, result.user!!.id)
                            }
                        }
                    }

                    override fun onFailure(code: Int, errorKeys: List<String>, errorData: Map<String, Any?>?) {
                        // Only a 404 shows the invalid-link toast here; other error codes get no
                        // message from this method.
                        when (code) {
                            404  -> {
                                Toast.makeText(App.context, App.s(R.string.app_invalid_link, App.s(R.string.app_name)), Toast.LENGTH_SHORT)
                                        .show()
                            }
                        }

                    }
                })

    }

    private fun openUserProfile(activity: AppActivity, userId: Long) {
        when {
            // A zero or negative id, for example from a segment decodeLinkId could not read, shows
            // the invalid-link toast instead of opening a profile.
            userId <= 0L -> showError()
            else         -> ProfileActivity.start(activity, userId = userId)
        }
    }

    private fun openArticle(activity: AppActivity, articleId: Long) {
        // The post carries only the article id; PostActivity receives it with no other fields set
        // here.
        val post = Post()
        post.article = Article().apply { id = articleId }
        PostActivity.start(activity, post)
    }

    private fun openChannelChat(
            activity: AppActivity,
            channel: Channel? = null,
            channelId: Long? = null,
            targetSerial: Long? = null
    ) {
        // Callers pass either a loaded channel, from the backend, or only its id, from the link
        // path, and leave the other null.
        AbstractChatActivity.start(
                activity,
                withChannel = channel,
                withChannelId = channelId,
                targetSerial = targetSerial
        )
    }

    private fun openLinkInDefaultBrowser(uri: Uri) {
        Intent(Intent.ACTION_VIEW, uri).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }.also {
            // When no app can handle the Uri, nothing happens. This avoids the exception that
            // startActivity would throw.
            if (it.resolveActivity(App.context.packageManager) != null) {
                App.context.startActivity(it)
            }
        }
    }

    private fun showError() {
        Toast.makeText(App.context, App.s(R.string.app_invalid_link, App.s(R.string.app_name)), Toast.LENGTH_SHORT)
                .show()
    }

    private fun getMessageSerial(path: Array<String>): Long? {
        var targetMessageSerial: Long? = null
        // A serial is read only when there are exactly four segments (host, g, id, serial); a
        // non-numeric fourth segment is logged and gives null.
        if (path.size == 4) {
            try {
                targetMessageSerial = java.lang.Long.valueOf(path[3])
            } catch (e: NumberFormatException) {
                Log.e(TAG, "getMessageSerial: ", e)
            }

        }
        return targetMessageSerial
    }

    private fun getCustomTabsBuilder(url: String, customTabsSession: CustomTabsSession?): CustomTabsIntent.Builder {
        val builder: CustomTabsIntent.Builder

        // A session from a warmed-up Custom Tabs connection is reused when given; otherwise a
        // plain builder is used.
        if (customTabsSession != null) {
            builder = CustomTabsIntent.Builder(customTabsSession)
        } else {
            builder = CustomTabsIntent.Builder()
        }

        builder.setToolbarColor(ContextCompat.getColor(App.context, R.color.blue))
        builder.setStartAnimations(App.context, R.anim.slide_in_right, R.anim.slide_out_left)
        builder.setExitAnimations(App.context, android.R.anim.slide_in_left, android.R.anim.slide_out_right)

        run {
            // Add share action to menu list
            val title = App.s(R.string.share_on, App.s(R.string.app_name))
            // All three menu items use request code 0. The two activity intents differ in target
            // and action, so they stay separate PendingIntents.
            val pendingIntent = PendingIntent.getActivity(
                    App.context,
                    0,
                    ShareOnGrouviReceiverActivity.getIntent(url),
                    pendingIntentFlags
            )

            builder.addMenuItem(title, pendingIntent)
        }

        run {
            // Add share action to menu list
            val title = App.s(R.string.share_via)

            // The plain-text send intent puts the link in EXTRA_TEXT so any sharing app can take
            // it.
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, url)
            }

            val pendingIntent = PendingIntent.getActivity(
                    App.context,
                    0,
                    intent,
                    pendingIntentFlags
            )

            builder.addMenuItem(title, pendingIntent)
        }

        run {
            // Add copy action to menu list
            val title = App.s(R.string.chat_copy_link)

            // This intent carries no URL of its own, so the receiver depends on the page URL the
            // tab supplies.
            val intent = Intent(App.context, CopyLinkBroadcastReceiver::class.java)

            val pendingIntent = PendingIntent.getBroadcast(
                    App.context,
                    0,
                    intent,
                    pendingIntentFlags
            )

            builder.addMenuItem(title, pendingIntent)
        }
        return builder
    }
}
