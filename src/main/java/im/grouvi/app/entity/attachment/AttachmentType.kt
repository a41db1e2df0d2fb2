/*
 * Closed set of attachment kinds. Each rawValue is both the attachment_type column value and,
 * through SerializedName, the JSON name Gson uses, so a new entry needs the same string in both
 * places. fromRawValue looks up a map built once from every entry and returns null for any
 * unmatched string.
 */
package im.grouvi.app.entity.attachment

import com.google.gson.annotations.SerializedName

enum class AttachmentType(val rawValue: String) {
    @SerializedName("image") IMAGE("image"),
    @SerializedName("video") VIDEO("video"),
    @SerializedName("user") USER("user"),
    @SerializedName("group") GROUP("group"),
    @SerializedName("message") MESSAGE("message"),
    @SerializedName("contact") CONTACT("contact"),
    @SerializedName("payment") PAYMENT("payment"),
    @SerializedName("payment_request") PAYMENT_REQUEST("payment_request"),
    @SerializedName("link_preview") LINK_PREVIEW("link_preview"),
    @SerializedName("article") ARTICLE("article"),
    @SerializedName("no_type") NO_TYPE("no_type");

    companion object {

        private val map = AttachmentType.values().associateBy(AttachmentType::rawValue)

        fun fromRawValue(rawValue: String): AttachmentType? {
            return AttachmentType.map[rawValue]
        }
    }
}
