/*
 * Plain data holder for a user device's session details, filled through Gson; the timestamps and
 * strings are null and the flags false until set.
 */
package im.grouvi.app.entity

import com.google.gson.annotations.SerializedName
import java.util.Date

class Device {
    var accessToken: String? = null
    var appVersion: String? = null
    var country: String? = null
    var createdAt: Date? = null
    var id: Long = 0
    var ipAddress: String? = null
    /**
     * Maps the JSON key current_device onto isCurrentDevice.
     */
    @SerializedName("current_device")
    var isCurrentDevice: Boolean = false
    var lastConnectedAt: Date? = null
    var loggedIn: Boolean = false
    var model: String? = null
    var online: Boolean = false
    var osVersion: String? = null
    var platform: String? = null
    var seen: Boolean = false
    var updatedAt: Date? = null
    var userAgent: String? = null
}
