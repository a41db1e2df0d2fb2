/*
 * Turns tags into Android text spans on a SpannableString, choosing the span from each tag's
 * subclass. applyAll passes every non-null tag to apply. apply skips ranges that run past the
 * text, and it logs a failure rather than throwing when a span can't be built or set.
 */
package im.grouvi.app.entity.match

import android.graphics.Color
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.CharacterStyle
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.URLSpan
import android.util.Log

object TagApplier {
    fun applyAll(spannableString: SpannableString, tags: List<Tag>) {
        tags.filterNotNull().forEach {
            apply(spannableString, it)
        }
    }

    fun apply(spannableString: SpannableString, tag: Tag) {
        // Skips a tag whose end lies past the text: location 5 and length 4 on an 8-character
        // string give 9 > 8, so nothing is set.
        if (tag.location + tag.length > spannableString.length) {
            return
        }

        try {
            // A plain Tag or any subclass not listed here maps to null and is skipped.
            val span: CharacterStyle? = when (tag) {
                is ColorTag -> ForegroundColorSpan(Color.parseColor(tag.value))

                is StrongItalicTag -> StyleSpan(Typeface.BOLD_ITALIC)
                is ItalicTag -> StyleSpan(Typeface.ITALIC)
                is StrongTag -> StyleSpan(Typeface.BOLD)

                is LinkTag -> URLSpan(tag.value)
                is PhoneNumberTag -> URLSpan(tag.value)
                is EmailTag -> URLSpan(tag.value)
                is ArticleLinkTag -> URLSpan(tag.value)

                else -> null
            }

            if (span == null) return

            spannableString.setSpan(
                span,
                tag.location,
                tag.location + tag.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        } catch (exception: Exception) {
            // Color.parseColor throws here for an unknown colour string, so one bad tag doesn't
            // stop the rest in applyAll.
            Log.e("Tag", "Incorrect tag: ${tag.type.rawValue}, value: ${tag.value} e: ", exception)
        }
    }
}
