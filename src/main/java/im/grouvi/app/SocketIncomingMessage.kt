/*
 * Mutable socket message holder, decoded by its registered GsonFactory deserializer, fields
 * default null.
 */
package im.grouvi.app

import im.grouvi.app.entity.User

class SocketIncomingMessage {
    var type: String? = null
    var data: String? = null
    var softUpdateNewerVersion: String? = null
    var rateAppLastTime: Boolean? = null
    var syncDataUser: User? = null
}
