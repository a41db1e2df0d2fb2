/*
 * Block kinds keyed by short tag strings. Gson maps JSON values onto constants through
 * SerializedName, while fromRawValue does the same lookup by hand through a map built from
 * rawValue and returns null for an unknown string.
 */
package im.grouvi.app.entity.post

import com.google.gson.annotations.SerializedName

enum class PostBlockType(val rawValue: String) {

    @SerializedName("p")
    TEXT("p"),

    @SerializedName("code")
    TEXT_CODE("code"),

    @SerializedName("blockquote")
    TEXT_QUOTE("blockquote"),

    @SerializedName("h1")
    TEXT_H1("h1"),

    @SerializedName("h2")
    TEXT_H2("h2"),

    @SerializedName("h3")
    TEXT_H3("h3"),

    @SerializedName("ul")
    TEXT_UNORDERED_LIST("ul"),

    @SerializedName("ol")
    TEXT_ORDERED_LIST("ol"),

    @SerializedName("img")
    IMAGE("img"),

    @SerializedName("attachment")
    ATTACHMENT("attachment");

    companion object {
        private val map = values().associateBy(PostBlockType::rawValue)

        fun fromRawValue(rawValue: String) = map[rawValue]
    }

}
