/*
 * Mutable holder of location details, with every field starting as null.
 */
package im.grouvi.app.entity

class Place {
    var countryCode: String? = null
    var countryName: String? = null
    var city: String? = null
    var locationName: String? = null
    var latitude: Float? = null
    var longitude: Float? = null
}
