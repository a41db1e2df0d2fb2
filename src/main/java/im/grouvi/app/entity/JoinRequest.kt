/*
 * A user's request to join, with its time; reading user before it is set throws.
 */
package im.grouvi.app.entity

import java.util.Date

class JoinRequest {
    var id: Long = 0
    lateinit var user: User
    var requestedAt: Date? = null
}
