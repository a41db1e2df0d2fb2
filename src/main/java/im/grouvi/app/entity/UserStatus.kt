/*
 * Enumerates account states. Each entry carries the same wire string twice: once for Gson through
 * SerializedName and once as rawValue for manual lookup.
 */
package im.grouvi.app.entity

import com.google.gson.annotations.SerializedName

enum class UserStatus(val rawValue: String) {
  @SerializedName("active")
  ACTIVE("active"),

  @SerializedName("report_blocked")
  BLOCKED_BY_REPORT("report_blocked"),

  @SerializedName("admin_blocked")
  BLOCKED_BY_ADMIN("admin_blocked");


  companion object {
    /**
     * The lookup map is built once. fromRawValue returns null for any string that is not known.
     */
    private val map = values().associateBy(UserStatus::rawValue)
    fun fromRawValue(rawValue: String) = map[rawValue]
  }

  val isActive: Boolean get() = this == UserStatus.ACTIVE
  val isBlockedByReport: Boolean get() = this == UserStatus.BLOCKED_BY_REPORT
  val isBlockedByAdmin: Boolean get() = this == UserStatus.BLOCKED_BY_ADMIN
}
