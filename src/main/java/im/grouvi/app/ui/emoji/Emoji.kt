/*
 * Models one emoji as its Unicode code points plus an optional skin-tone modifier, and derives
 * from them both the text to insert and the drawable to display. Equality and hashing look at the
 * code points alone, so a toned copy made by getSkinnedEmoji matches its base emoji in lists and
 * maps. The drawable id and the two strings are built lazily on first read and then reused.
 */
package im.grouvi.app.ui.emoji

import android.text.TextUtils
import im.grouvi.app.App
import java.util.Arrays

class Emoji private constructor(
    val codes: IntArray,
    var color: Int = 0
) {

    /**
     * Set only through the secondary constructors; getSkinnedEmoji always sets it to true,
     * whatever the position.
     */
    var isSkinned: Boolean = false

    // Resolved from a drawable named "emoji_" followed by the hex code points joined by "_"
    var resourceId: Int? = null
        get() {
            // An empty codes array leaves code empty, so the field stays null and the lookup is
            // retried on each read; getIdentifier returns 0 when no drawable matches, and that 0
            // is cached like any other id.
            if (field == null) {
                var code = ""
                val length = codes.size
                if (length != 0) {
                    val codeStrings = ArrayList<String>()
                    for (c in codes) {
                        codeStrings.add(Integer.toString(c, 16))
                    }
                    if (color != 0) {
                        // Example: codes 261D, FE0F with color 1F3FB give the list 261d, 1f3fb,
                        // fe0f; the fe0f is dropped, so the resource name becomes
                        // emoji_261d_1f3fb.
                        codeStrings.add(1, Integer.toString(color, 16))
                        if (codeStrings.size > 2) {
                            val string = codeStrings[2].toLowerCase()
                            if (string == "fe0f") {
                                codeStrings.removeAt(2)
                            }
                        }
                    }
                    code = TextUtils.join("_", codeStrings)
                }
                if (!TextUtils.isEmpty(code)) {
                    field = App.context.resources
                        .getIdentifier("emoji_" + code, "drawable", App.context.packageName)
                }
            }
            return field
        }

    private var unicodeStringCache: String? = null
    private var unicodeStringWithColorCache: String? = null

    val unicodeString: String
        get() {
            if (unicodeStringCache == null) {
                val builder = StringBuilder()
                for (i in codes) {
                    builder.append(Character.toChars(i))
                }
                unicodeStringCache = builder.toString()
            }
            return unicodeStringCache!!
        }

    val unicodeStringWithColor: String
        get() {
            if (unicodeStringWithColorCache == null) {
                // Without a color the plain string is returned and the color cache stays null.
                if (color == 0) {
                    return unicodeString
                }
                // The skin tone modifier follows the first code point and replaces a following U+FE0F
                val builder = StringBuilder()
                var skinApplied = false
                var i = 0
                while (i < codes.size) {
                    builder.append(Character.toChars(codes[i]))
                    if (!skinApplied) {
                        builder.append(Character.toChars(color))
                        skinApplied = true
                        if (i + 1 < codes.size && codes[i + 1] == 65039) {
                            i++
                        }
                    }
                    i++
                }
                unicodeStringWithColorCache = builder.toString()
            }
            return unicodeStringWithColorCache!!
        }

    constructor() : this(IntArray(0), 0)

    private constructor(codes: IntArray, isSkinned: Boolean, color: Int = 0) : this(codes, color) {
        this.isSkinned = isSkinned
    }

    constructor(code: Int, isSkinned: Boolean = false) : this(intArrayOf(code), isSkinned, 0)

    constructor(codes: IntArray, isSkinned: Boolean = false) : this(codes, isSkinned, 0)

    override fun equals(other: Any?): Boolean {
        return if (other is Emoji) {
            Arrays.equals(codes, other.codes)
        } else false
    }

    override fun hashCode(): Int {
        return Arrays.hashCode(codes)
    }

    // Positions 2..6 map to the skin tone modifiers U+1F3FB..U+1F3FF
    fun getSkinnedEmoji(position: Int): Emoji {
        // Any position outside 2..6 leaves color 0, giving a copy marked skinned but with no
        // modifier in its text or drawable name.
        var color = 0
        when (position) {
            2 -> color = 0x1F3FB
            3 -> color = 0x1F3FC
            4 -> color = 0x1F3FD
            5 -> color = 0x1F3FE
            6 -> color = 0x1F3FF
        }
        // Codes are cloned so the copy shares no array with this emoji.
        return Emoji(codes.clone(), true, color)
    }
}
