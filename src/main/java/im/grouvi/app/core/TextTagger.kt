/*
 * Finds phone numbers, email addresses, web links and map addresses in a text with Android's
 * Linkify. It then turns each resulting URLSpan into a Tag that holds the matched text, its start
 * offset and its length.
 */
package im.grouvi.app.core

import android.telephony.PhoneNumberUtils
import android.text.SpannableString
import android.text.style.URLSpan
import android.text.util.Linkify
import android.util.Patterns
import im.grouvi.app.entity.match.EmailTag
import im.grouvi.app.entity.match.LinkTag
import im.grouvi.app.entity.match.PhoneNumberTag
import im.grouvi.app.entity.match.Tag

object TextTagger {
    fun tagsForText(sourceText: String): List<Tag> {
        val str = SpannableString(sourceText)

        val tags: MutableList<Tag> = mutableListOf()

        Linkify.addLinks(str, Linkify.PHONE_NUMBERS or Linkify.EMAIL_ADDRESSES or Linkify.WEB_URLS or Linkify.MAP_ADDRESSES)
        val urlSpans = str.getSpans(0, str.length, URLSpan::class.java)
        for (span in urlSpans) {
            val start = str.getSpanStart(span)
            val end = str.getSpanEnd(span)
            val ss = str.subSequence(start, end)

            val tag = if (ss.toString().contains("@") && isValidEmail(ss.toString())) EmailTag()
                    else if (PhoneNumberUtils.isGlobalPhoneNumber(ss.toString())) PhoneNumberTag()
                    else LinkTag()

            tag.value = ss.toString()
            tag.location = start
            tag.length = end - start
            tags.add(tag)
        }

        return tags
    }

    private fun isValidEmail(email: CharSequence): Boolean {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }
}
