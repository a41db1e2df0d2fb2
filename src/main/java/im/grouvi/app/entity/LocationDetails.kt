/*
 * Holds a named place with coordinates and can turn it into a string-keyed map using snake_case
 * keys.
 */
package im.grouvi.app.entity

import android.text.TextUtils

class LocationDetails {
    var name: String? = null
    var countryCode: String? = null
    var latitude: Double? = null
    var longitude: Double? = null

    /**
     * True only when name is non-empty and both coordinates are set; countryCode is optional.
     */
    fun dataIsConsistent(): Boolean {
        return !TextUtils.isEmpty(name) &&
                longitude != null &&
                latitude != null
    }

    val mappedLocation: Map<String, Any>
        get() {
            // Null fields are skipped, not stored, so an entry with no country code gives a map of
            // three keys.
            val map = HashMap<String, Any>()
            this.name?.let { map.put("name", it) }
            this.countryCode?.let { map.put("country_code", it) }
            this.latitude?.let { map.put("latitude", it) }
            this.longitude?.let { map.put("longitude", it) }
            return map
        }
}
