/*
 * Builds a map of device, screen, locale and app details and uploads it when it differs from the
 * last map the server accepted. getDeviceInfo recomputes the map on each call.
 * syncDeviceInfoToServer compares it with the copy kept in Preferences and sends only on change,
 * while a flag blocks overlapping uploads.
 */
package im.grouvi.app.helpers

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.WindowManager
import im.grouvi.app.App
import im.grouvi.app.AppSession
import im.grouvi.app.backend.ApiClient
import im.grouvi.app.core.Preferences
import im.grouvi.app.core.subscribeInBackground
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone

object DeviceHelper {
    /**
     * Set when an upload starts and cleared in onFinished, so calls made in between send nothing.
     */
    private var deviceInfoSyncInProgress = false

    val androidUid: String
        get() = Settings.Secure.getString(App.context.contentResolver, Settings.Secure.ANDROID_ID) + "_" + App.context.packageName

    fun getDeviceInfo(): HashMap<String, String> {
        val uid = androidUid
        val model = Build.MODEL
        val osVersion = "Android SDK " + Build.VERSION.SDK_INT
        val userAgent = Preferences.webviewUserAgent
        val wm = App.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = wm.defaultDisplay
        val metrics = DisplayMetrics()
        display.getMetrics(metrics)

        val screenSize = metrics.widthPixels.toString() + "x" + metrics.heightPixels

        val lang = Locale.getDefault().language
        val tz = TimeZone.getDefault()
        val currentTime = GregorianCalendar.getInstance(tz).timeInMillis
        val offset = tz.getOffset(currentTime)
        // Integer division truncates toward zero, so an offset of -19800000 ms (-5:30) gives hour
        // = abs(-5) = 5 and min = abs(-330 % 60) = 30. With the separately computed sign, that
        // yields "GMT-05:30".
        val hour = Math.abs(offset / (60 * 60 * 1000))
        val min = Math.abs(offset / (60 * 1000) % 60)
        val sign = if (offset >= 0) "+" else "-"
        // e.g. "GMT+03:00"
        val timezone = "GMT" + sign + String.format("%02d:%02d", hour, min)

        val map = HashMap<String, String>()
        map.put("uid", uid)
        map.put("platform", "android")
        map.put("model", model)
        map.put("os_version", osVersion)
        if (userAgent != null) {
            map.put("user_agent", userAgent)
        }
        map.put("screen_size", screenSize)
        map.put("lang", lang)
        map.put("timezone", timezone)
        map.put("app_version", "3.22.3")
        return map
    }

    fun syncDeviceInfoToServer() {
        if (!AppSession.isLoggedIn()) {
            return
        }
        val deviceInfo = getDeviceInfo()
        // Map equality compares all keys and values, so a change in, say, timezone or screen size
        // triggers an upload.
        if (!deviceInfoSyncInProgress && deviceInfo != Preferences.deviceInfo) {
            deviceInfoSyncInProgress = true
            val observable = ApiClient.service.sendDeviceInfo(deviceInfo)
            observable.subscribeInBackground(
                    onNext = { Preferences.deviceInfo = deviceInfo },
                    onFinished = { deviceInfoSyncInProgress = false })
        }
    }
}
