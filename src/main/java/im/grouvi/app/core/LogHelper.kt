/*
 * Logging helpers that take their tag from the simple class name of a caller object. e writes to
 * the Android error log. log writes nothing to Logcat and only keeps lines whose tag is in
 * allowedLogs, in memory. t logs the milliseconds between successive calls under the tag "TIME".
 */
package im.grouvi.app.core

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

object LogHelper {

    private var lastLoggedTime: Long? = null

    private val allowedLogs = arrayOf("SocketManager", "PushDispatcher", "Sync Performance", "Chat Messages", "Database CleanUp", "CustomLinearLayoutManager", "")

    fun <T : Any> e(namespace: T, logString: String? = "", e: Throwable? = null) {
        Log.e(getClassName(namespace), "$logString", e)
    }

    fun <T : Any> log(namespace: T, logString: String, logObject: Any? = null) {
        logWithTag(getClassName(namespace), logString, logObject)
    }

    private fun <T : Any> getClassName(namespace: T): String {
        val typeWithPackage = namespace.javaClass.name
        // Keeps the text after the last dot, so "im.grouvi.app.core.Downloader" becomes
        // "Downloader".
        return typeWithPackage.split(".").last()
    }

    /**
     * The first call, or one with reset, only records the time. Calls at 1000 and 1250 ms log
     * "label: 250".
     */
    fun t(label: String = "", reset: Boolean = false) {
        if (reset) {
            lastLoggedTime = null
        }

        val currentTime = System.currentTimeMillis()
        val lastTime = lastLoggedTime
        if (lastTime != null) {
            Log.e("TIME", label + ": " + (currentTime - lastTime))
        }

        lastLoggedTime = currentTime
    }

    /**
     * A copy-on-write list, so readers can iterate it while other threads add items.
     */
    var items = CopyOnWriteArrayList<LogItem>()

    /** Keeps the lines of the allowed tags for the dev-logs screen (DevLogsActivity). */
    fun logWithTag(logTag: String, logString: String, logObject: Any? = null) {
        if (logTag in allowedLogs) {
            items.add(LogItem(logTag, logObject?.let { "$logString $it" } ?: logString))
        }
    }

    class LogItem(val logTag: String, val content: String) {
        /**
         * Set when the item is created, so this is the time of logging, not of formatting.
         */
        val date: Date = Date()

        fun getFormattedLog(): String {
            return SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(date) + ": " + content
        }
    }
}
