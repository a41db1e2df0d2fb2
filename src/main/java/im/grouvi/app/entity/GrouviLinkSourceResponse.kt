/*
 * Holds what a link points to, a user, a channel or a message serial, each of which may be null.
 */
package im.grouvi.app.entity

class GrouviLinkSourceResponse {

    val user: User? = null
    val channel: Channel? = null
    val messageSerial: Long? = null

}
