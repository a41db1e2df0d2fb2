/*
 * Lists privacy modes whose serialized names equal their raw values, so Gson output and
 * fromRawValue use the same strings.
 */
package im.grouvi.app.entity

import com.google.gson.annotations.SerializedName

/**
 * This class represents available privacy modes
 *
 */

enum class Privacy constructor(val rawValue: String) {
    @SerializedName("_public")
    PUBLIC("_public"),

    @SerializedName("_private")
    PRIVATE("_private"),

    @SerializedName("_anonymous")
    ANONYMOUS("_anonymous"),

    @SerializedName("_personal")
    PERSONAL("_personal"),

    @SerializedName("_post")
    POST("_post"),

    @SerializedName("_comments")
    COMMENTS("_comments"),

    @SerializedName("_posts")
    POSTS("_posts"),

    @SerializedName("_mandatory")
    MANDATORY("_mandatory");

    val isPrivate: Boolean
        get() = this === PRIVATE

    val isAnonymous: Boolean
        get() = this === ANONYMOUS

    val isPersonal: Boolean
        get() = this === PERSONAL

    val isMandatory: Boolean
        get() = this === MANDATORY

    companion object {

        /**
         * Built once from all constants; lookups match the raw value exactly and case-sensitively,
         * and fromRawValue returns null for any string not listed, such as "public" without the
         * underscore.
         */
        private val map = values().associateBy(Privacy::rawValue)

        fun fromRawValue(rawValue: String): Privacy? = map[rawValue]
    }

}
