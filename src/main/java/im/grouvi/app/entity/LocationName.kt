/*
 * Maps a place suggestion from JSON, with place_id, main_text and secondary_text read into id,
 * title and subtitle fields.
 */
package im.grouvi.app.entity

import com.google.gson.annotations.SerializedName

class LocationName {
    @SerializedName("place_id")
    var locationId: String? = null

    @SerializedName("main_text")
    var locationTitle: String? = null

    @SerializedName("secondary_text")
    var locationSubtitle: String? = null
}
