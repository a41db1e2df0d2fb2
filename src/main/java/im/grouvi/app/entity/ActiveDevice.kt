/*
 * Data holder for one device session, filled from JSON by Gson. The SerializedName annotations map
 * snake_case keys onto the is-prefixed boolean properties, while the other fields are matched by
 * the Gson instance's own naming rules.
 */
package im.grouvi.app.entity

import com.google.gson.annotations.SerializedName

import java.util.Date

class ActiveDevice {
    var id: Long = 0
    var userAgent: String? = null
    var appVersion: String? = null
    var osVersion: String? = null
    var platform: String? = null
    var model: String? = null
    var country: String? = null
    @SerializedName("current_device")
    var isCurrentDevice = false
    @SerializedName("logged_in")
    var isLoggedIn = false
    @SerializedName("online")
    var isOnline = false
    @SerializedName("seen")
    var isSeen = false
    var ipAddress: String? = null
    var lastConnectedAt: Date? = null
    var createdAt: Date? = null
    var updatedAt: Date? = null

    constructor() {}
}
