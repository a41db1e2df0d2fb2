/*
 * Lists the kinds of text tag. Each constant carries the same wire string in its Gson
 * SerializedName and in rawValue, so JSON parsing and fromRawValue agree.
 */
package im.grouvi.app.entity

import com.google.gson.annotations.SerializedName

enum class TagType(val rawValue: kotlin.String) {
    @SerializedName("link")
    LINK("link"),

    @SerializedName("phone_number")
    PHONE_NUMBER("phone_number"),

    @SerializedName("email")
    EMAIL("email"),

    @SerializedName("color")
    COLOR("color"),

    @SerializedName("strong")
    STRONG("strong"),

    @SerializedName("italic")
    ITALIC("italic"),

    @SerializedName("strong_italic")
    STRONG_ITALIC("strong_italic"),

    /**
     * The constant name differs from its wire string "article".
     */
    @SerializedName("article")
    ARTICLE_LINK("article");

    companion object {
        /**
         * Built once; unknown strings give null.
         */
        private val map = values().associateBy(TagType::rawValue)
        fun fromRawValue(rawValue: String): TagType? {
            return map[rawValue]
        }
    }
}
