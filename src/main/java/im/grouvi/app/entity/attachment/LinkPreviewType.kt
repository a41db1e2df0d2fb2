/*
 * Ties each preview subtype to the raw string stored in attachment details and in JSON.
 */
package im.grouvi.app.entity.attachment

import com.google.gson.annotations.SerializedName

enum class LinkPreviewType(val rawValue: String) {
    @SerializedName("image")
    IMAGE("image"),
    @SerializedName("video")
    VIDEO("video"),
    @SerializedName("link")
    LINK("link"),
    @SerializedName("gif")
    GIF("gif");

    companion object {
        /**
         * Built once from all values; lookup is case-sensitive and returns null for any other
         * string.
         */
        private val map = values().associateBy(LinkPreviewType::rawValue)
        fun fromRawValue(rawValue: String): LinkPreviewType? = map[rawValue]
    }
}
