/*
 * Stateless text utilities for display: title-casing, dropping nulls from lists, formatting
 * amounts with or without a currency mark, coloring a search match, copying to the clipboard,
 * building avatar initials, and counting or cutting text by lines. The methods are independent of
 * each other except that generateLetters passes the first-name initial through getLTRText and
 * getPaymentTextWithCurrency delegates to getFormattedNumber. Localized strings and colors come
 * from App.
 */
package im.grouvi.app.helpers

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.text.Spannable
import android.text.TextUtils
import android.text.style.ForegroundColorSpan

import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.entity.User

import java.text.DecimalFormat

object TextHelper {

    val MAX_TEXT_SIZE = 32768

    fun toTitleCase(givenString: String): String {
        // Splitting on single spaces leaves empty pieces for runs of spaces; each one adds only a
        // space, so "ab  cd" becomes "Ab  Cd" with inner spacing kept and only the outer spaces
        // trimmed.
        val arr = givenString.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val buffer = StringBuffer()

        for (s in arr) {
            if (s.isNotEmpty()) buffer.append(Character.toUpperCase(s[0])).append(s.substring(1))
            buffer.append(" ")
        }

        return buffer.toString().trim { it <= ' ' }
    }

    fun removeNulls(strings: List<String?>): List<String> {
        val realStrings = ArrayList<String>()
        for (s in strings)
            if (s != null)
                realStrings.add(s)
        return realStrings
    }

    fun getStrippedNumber(amount: Float?): String {
        val formatter = DecimalFormat()
        formatter.isDecimalSeparatorAlwaysShown = false
        // DecimalFormat() takes the default locale's pattern, so grouping separators and rounding
        // to a few fraction digits apply; a null amount is not a Number and format throws.
        return formatter.format(amount)
    }

    fun getPaymentTextWithCurrency(currency: String?, amount: Float?): String {
        // Kotlin's equals on a nullable String returns false for null, so a null or unknown
        // currency yields the bare number; "USD" with 12.5 gives "$12.5".
        if (currency.equals("KGS"))
            return getFormattedNumber(amount) + " " + App.s(R.string.payment_currency_KGS)
        else if (currency.equals("USD"))
            return "$" + getFormattedNumber(amount)
        else
            return getFormattedNumber(amount)
    }

    private fun getFormattedNumber(amount: Float?): String {
        val formatter = DecimalFormat()
        formatter.isDecimalSeparatorAlwaysShown = false
        return formatter.format(amount)
    }

    fun getHighlightedSearchTerm(text: Spannable, searchTerm: String?): Spannable {
        if (searchTerm != null && !TextUtils.isEmpty(searchTerm)) {
            val fcs = ForegroundColorSpan(App.c(R.color.blue))
            // Both strings are lowercased so the match ignores case, and the span positions assume
            // lowercasing keeps the length. Only the first occurrence is colored, and the passed
            // Spannable itself is modified as well as returned.
            val hText = text.toString().toLowerCase()
            val hSearchTerm = searchTerm.toLowerCase()
            val index = hText.indexOf(hSearchTerm)
            val endIndex = index + searchTerm.length
            if (index >= 0)
                text.setSpan(fcs, index, endIndex, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        }
        return text
    }

    fun copyTextToClipboard(text: String) {
        val clipboard = App.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("text", text)
        // Replaces whatever the system clipboard held with a plain-text clip.
        clipboard.primaryClip = clip
    }

    fun generateLetters(user: User?): String {
        var text = ""
        // A null user yields an empty string. Names "anna" and "lee" give the LTR-marked "A"
        // followed by "L"; the last-name initial gets no mark.
        if (user != null && user.isAnonymousSystemUser)
            return "A"
        if (!TextUtils.isEmpty(user?.firstName))
            text += getLTRText(user?.firstName?.substring(0, 1)?.toUpperCase())
        if (!TextUtils.isEmpty(user?.lastName))
            text += user?.lastName?.substring(0, 1)?.toUpperCase()
        return text
    }

    fun generateGroupLetters(name: String?): String? {
        if (name != null && name.isNotEmpty()) {
            // trimStart keeps an empty first part out of the split, and dropLastWhile keeps the
            // last part non-empty, so "book club" gives "BC". With a single part, the first
            // character of the untrimmed name is used.
            val parts = name.trimStart().split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

            val letters: String
            if (parts.size >= 2) {
                letters = parts[0].substring(0, 1).toUpperCase() + parts[parts.size - 1].substring(0, 1).toUpperCase()
            } else {
                letters = name.substring(0, 1).toUpperCase()
            }

            return letters
        }
        return null
    }

    // prefixes a left-to-right mark so the text is laid out left-to-right
    fun getLTRText(textString: String?): String {
        return "\u200E" + textString
    }

    fun getQuotedText(text: String): String {
        return "\"\u2026 " + text + " \u2026\""
    }

    fun linesCount(text: String): Int {
        // Trailing empty lines are dropped, so "a\nb\n" counts 2 and an empty string counts 0.
        val lines = text.split("\r\n|\r|\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        return lines.size
    }

    fun substringWithLines(text: String, linesCount: Int): String {
        val lines = text.split("\r\n|\r|\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val builder = StringBuilder()
        // Takes at most linesCount lines and ends each with "\n" whatever the original separator
        // was; a count of zero or less gives an empty string.
        for (i in 0..Math.min(linesCount, lines.size) - 1) {
            builder.append(lines[i]).append("\n")
        }
        return builder.toString()
    }
}
