package im.grouvi.app.helpers

import android.text.format.DateFormat
import android.text.format.DateUtils
import im.grouvi.app.App
import im.grouvi.app.R
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

/**
 * Server dates are ISO-8601 in UTC; the texts shown to the user follow the device's locale and
 * 12/24-hour setting.
 */
object DateHelper {

    /** A new instance on each read, as SimpleDateFormat is not safe across threads. */
    val serverDateFormat: SimpleDateFormat
        get() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }

    /** Null gives null; text not in the server format throws ParseException. */
    fun parseDate(date: String?): Date? = date?.let { serverDateFormat.parse(it) }

    fun formatDateForServer(date: Date): String = serverDateFormat.format(date)

    /** "5 minutes ago", "Yesterday" or a date; null gives "". */
    fun getRelativeDate(date: Date?): String {
        date ?: return ""
        return DateUtils.getRelativeTimeSpanString(date.time, System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS).toString()
    }

    fun getFormattedTime(date: Date): String = DateFormat.getTimeFormat(App.context).format(date)

    fun getFormattedDateWithYear(date: Date): String =
            formatDate(date, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR)

    fun getFormattedDateTime(date: Date): String =
            formatDate(date, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_SHOW_TIME)

    /** The chat's day header: the year is shown only for other years. */
    fun getFormattedShortDateForChat(date: Date): String = formatDate(date, DateUtils.FORMAT_SHOW_DATE)

    /** "5 minutes ago", then "Yesterday, 10:15", then the date with the time. */
    fun getFormattedDateForLastSeen(date: Date): String =
            DateUtils.getRelativeDateTimeString(App.context, date.time, DateUtils.MINUTE_IN_MILLIS,
                    DateUtils.WEEK_IN_MILLIS, 0).toString()

    /** The time for today, else a short date such as "Mar 5". */
    fun getFormattedShortDateForChannelItem(date: Date): String =
            if (DateUtils.isToday(date.time)) getFormattedTime(date)
            else formatDate(date, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_ABBREV_MONTH)

    /**
     * The days left until the date, rounded up, e.g. "3 days", for texts like "blocked for %s";
     * no end date gives "forever".
     */
    fun getPeriod(date: Date?): String {
        date ?: return App.s(R.string.date_forever)
        val day = TimeUnit.DAYS.toMillis(1)
        val days = (date.time - System.currentTimeMillis() + day - 1) / day
        return App.sp(R.plurals.date_n_days, days.toInt().coerceAtLeast(1))
    }

    /** The same for a server date text; text that is no date, such as "null", counts as none. */
    fun getPeriod(date: String): String = getPeriod(try { parseDate(date) } catch (e: ParseException) { null })

    /** e.g. 202403 for March 2024. */
    fun getMonthStamp(date: Date): Int = Calendar.getInstance().run {
        time = date
        get(Calendar.YEAR) * 100 + get(Calendar.MONTH) + 1
    }

    /** e.g. 20240305 for 5 March 2024, so messages of one day share a stamp. */
    fun getDateStamp(date: Date): Int = Calendar.getInstance().run {
        time = date
        get(Calendar.YEAR) * 10000 + (get(Calendar.MONTH) + 1) * 100 + get(Calendar.DAY_OF_MONTH)
    }

    fun getSecondsAgo(date: Date): Long = (System.currentTimeMillis() - date.time) / 1000

    fun withinFiveMinutes(first: Date, second: Date): Boolean =
            Math.abs(first.time - second.time) <= TimeUnit.MINUTES.toMillis(5)

    /** Seconds as "02:05", or "1:02:05" from an hour on. */
    fun getDurationString(seconds: Int): String = durationHumanReadable(seconds * 1000L)

    /** Milliseconds as "02:05", or "1:02:05" from an hour on. */
    fun durationHumanReadable(millis: Long): String {
        val seconds = millis / 1000
        return if (seconds >= 3600) {
            String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
        } else {
            String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60)
        }
    }

    private fun formatDate(date: Date, flags: Int): String = DateUtils.formatDateTime(App.context, date.time, flags)
}
