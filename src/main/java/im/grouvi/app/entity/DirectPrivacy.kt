/*
 * Enum of direct-message privacy levels. Each constant's @SerializedName equals its rawValue, so
 * Gson and fromRawValue use the same strings; fromRawValue returns null for an unknown string.
 */
package im.grouvi.app.entity

import com.google.gson.annotations.SerializedName

enum class DirectPrivacy(val rawValue: String) {
    @SerializedName("no_limit") NO_LIMIT("no_limit"),
    @SerializedName("non_starter") NON_STARTER("non_starter"),
    @SerializedName("existing_contact") EXISTING_CONTACT("existing_contact");

    companion object {
        private val map = values().associateBy(DirectPrivacy::rawValue)
        fun fromRawValue(rawValue: String) = map[rawValue]
    }
}
