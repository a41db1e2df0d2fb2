/*
 * Maps the stored post typeface preference to a Typeface: "roboto" gives sans-serif, and any other
 * value, whether "georgia", unknown or unset, gives serif.
 */
package im.grouvi.app.helpers

import android.graphics.Typeface

import im.grouvi.app.core.Preferences

object TypefaceHelper {

    const val typefaceRoboto = "roboto"
    const val typefaceGeorgia = "georgia"

    fun isPostTypefaceRoboto(): Boolean {
        return Preferences.postTypeFace == typefaceRoboto
    }

    fun isPostTypefaceGeorgia(): Boolean {
        return Preferences.postTypeFace == typefaceGeorgia
    }

    fun getPostTypeface(): Typeface? {
        return if (isPostTypefaceRoboto()) {
            Typeface.SANS_SERIF
        } else {
            Typeface.SERIF
        }
    }
}
