/*
 * Carries one day's usage counts filled by Gson, each nullable so a missing key stays null rather
 * than zero, plus the day as a yyyy-MM-dd string turned into a Date and display text on demand.
 */
package im.grouvi.app.entity

import com.google.gson.annotations.SerializedName

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class AppDailyStat {
    var usersCount: Int? = null
    var activeUsersCount: Int? = null
    var onlineUsersCount: Int? = null
    var spamsCount: Int? = null
    var bookmarksCount: Int? = null
    var likesCount: Int? = null
    var messagesCount: Int? = null

    var androidDevicesCount: Int? = null
    var iosDevicesCount: Int? = null
    var webDevicesCount: Int? = null

    var activeAndroidDevicesCount: Int? = null
    var activeIosDevicesCount: Int? = null
    var activeWebDevicesCount: Int? = null

    var onlineAndroidDevicesCount: Int? = null
    var onlineIosDevicesCount: Int? = null
    var onlineWebDevicesCount: Int? = null

    @SerializedName("generated_date")
    var generatedDateStr: String? = null

    /**
     * Parsed once on first read and then cached, so changing generatedDateStr afterwards does not
     * change this value.
     */
    val generatedDate: Date? by lazy {
        DATE_FORMAT.parse(generatedDateStr)
    }

    /**
     * Recomputed on every read from the cached Date in the dd MMM, yyyy pattern, with the US
     * locale giving English month abbreviations.
     */
    val dateStr: String get() = OUTPUT_DATE_FORMAT.format(generatedDate)

    companion object {
        private val OUTPUT_DATE_FORMAT = SimpleDateFormat("dd MMM, yyyy", Locale.US)
        private val DATE_FORMAT = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    }
}
