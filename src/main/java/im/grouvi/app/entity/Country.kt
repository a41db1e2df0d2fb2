/*
 * Country record; name and isoCode throw if read before being set, and dialCode is 0 until
 * assigned.
 */
package im.grouvi.app.entity

class Country : Model() {
    lateinit var name: String
    lateinit var isoCode: String
    var dialCode: Int = 0
}
