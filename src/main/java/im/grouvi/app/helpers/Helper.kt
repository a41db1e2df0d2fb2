package im.grouvi.app.helpers

import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.net.ConnectivityManager
import android.util.Patterns
import android.view.Gravity
import android.widget.ImageView
import android.widget.Toast
import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.core.Preferences
import im.grouvi.app.entity.payment.PaymentService
import im.grouvi.app.entity.payment.braintree.BraintreePaymentService
import im.grouvi.app.entity.payment.mobilnik.MobilnikPaymentService
import im.grouvi.app.managers.NetworkManager
import im.grouvi.app.ui.activities.HardUpdateActivity
import java.util.Locale
import java.util.regex.Pattern

object Helper {

    /** Finds web links in message text. */
    val urlPattern: Pattern = Patterns.WEB_URL

    /** A short toast with a white check mark on a dark square; call on the main thread. */
    fun showSuccessCheckMark() {
        val padding = LayoutHelper.dp(24f)
        val checkMark = ImageView(App.context).apply {
            setImageResource(R.drawable.ic_done_white_24dp)
            setPadding(padding, padding, padding, padding)
            background = GradientDrawable().apply {
                setColor(0xB3000000.toInt())
                cornerRadius = LayoutHelper.dp(8f).toFloat()
            }
        }
        Toast(App.context).apply {
            view = checkMark
            duration = Toast.LENGTH_SHORT
            setGravity(Gravity.CENTER, 0, 0)
        }.show()
    }

    /** Blurred thumbnails load unless text-only mode is on. */
    fun isThumbnailDownloadAllowed(): Boolean = !Preferences.isTextOnlyModeEnabled

    /**
     * Full images load by themselves unless text-only mode is on: always when chosen so, else only
     * on Wi-Fi when that setting is on.
     */
    fun isImageDownloadAllowed(): Boolean {
        if (Preferences.isTextOnlyModeEnabled) return false
        return Preferences.isAutoDownloadImagesAlways || (Preferences.isAutoDownloadImagesOnWifi &&
                NetworkManager.activeNetworkInfo?.type == ConnectivityManager.TYPE_WIFI)
    }

    /** The payment services this app build supports. */
    fun getAvailablePaymentServices(): List<PaymentService> =
            listOf(MobilnikPaymentService(), BraintreePaymentService())

    fun getAvailablePaymentServicesNames(): List<String> = getAvailablePaymentServices().map { it.name }

    fun getAvailablePaymentServicesForRegularAccount(): List<PaymentService> =
            getAvailablePaymentServices().filter { it.canAddRegularAccount }

    /**
     * Ids in user and group links are written in base 36 ("2n9c" is 123456); links are read in
     * lower case. Text that is no such id gives 0, which the link handling treats as invalid.
     */
    fun decodeLinkId(linkId: String): Long = linkId.toLongOrNull(36) ?: 0

    /** The server no longer accepts this version: only the update screen is left. */
    fun processHardUpdateError() {
        App.context.startActivity(Intent(App.context, HardUpdateActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    }

    /** "android" gives "Android". */
    fun capitalizeFirstLetter(text: String): String =
            text.replaceFirstChar { it.titlecase(Locale.getDefault()) }
}
