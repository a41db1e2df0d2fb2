/*
 * Model pairing a device id, zero by default, with an access token.
 */
package im.grouvi.app.entity

class AuthData : Model() {
    var deviceId: Long = 0
    /**
     * Reading this before assignment throws.
     */
    lateinit var accessToken: String
}
