/*
 * Counts of pending requests and spammers, with the time they were last updated.
 */
package im.grouvi.app.entity

import java.util.Date

class Management {
    var updatedAt: Date? = null
    var requestsCount: Int = 0
    var spammersCount: Int = 0
}
