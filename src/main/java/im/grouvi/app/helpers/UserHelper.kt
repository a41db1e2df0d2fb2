/*
 * Builds user-facing labels: an external app label that is hidden for this app's own id, and a
 * full-name spannable that may start with a verified badge drawn as an image.
 */
package im.grouvi.app.helpers

import android.text.Spannable
import android.text.SpannableString
import android.text.style.ImageSpan

import im.grouvi.app.App
import im.grouvi.app.R

object UserHelper {

    fun getExternalAppLabel(appId: Long?, appLabel: String?): String? {
        val thisAppId = AppHelper.appId
        // && binds before ||, so the result is null when the ids match or the label is null; a
        // null appId with a label returns the label.
        return if (appId != null && thisAppId == appId || appLabel == null)
            null
        else
            appLabel
    }

    fun getUsernameSpannable(fullName: String, verified: Boolean, useBigIcon: Boolean = false): Spannable {
        val icon = getVerifiedBadge(verified, useBigIcon)
        // With a badge, two spaces are prepended: the image span replaces the first one and the
        // second is left as a gap before the name.
        val spannable = SpannableString("${if (icon != null) "  " else ""}$fullName")
        if (icon != null) {
            val imageSpan = ImageSpan(App.context, icon, ImageSpan.ALIGN_BASELINE)
            spannable.setSpan(imageSpan, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        }
        return spannable
    }

    /**
     * The 18dp icon is used only when the user is verified and a big icon is asked for.
     */
    private fun getVerifiedBadge(verified: Boolean, useBigIcon: Boolean): Int? {
        val icon: Int?
        if (verified && useBigIcon)
            icon = R.drawable.verified_18dp
        else if (verified)
            icon = R.drawable.verified_icon_small
        else
            icon = null
        return icon
    }
}
