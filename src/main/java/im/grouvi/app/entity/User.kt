/*
 * A user record whose fields Gson fills from JSON, using the SerializedName keys where given.
 * Display values such as name, color, phone, deeplink and last-seen text are computed on each read
 * from these fields, string resources and the signed-in AppSession user, except color, which is
 * cached. Two users are equal when their ids match, and hashCode uses the id to stay consistent
 * with that. userToData exports a small subset of fields as a key/value map.
 */
package im.grouvi.app.entity

import com.google.gson.annotations.SerializedName

import im.grouvi.app.App.Companion.s
import im.grouvi.app.AppSession
import im.grouvi.app.R
import im.grouvi.app.entity.payment.BasePaymentAccount
import im.grouvi.app.helpers.ColorHelper
import im.grouvi.app.helpers.DateHelper

import java.util.Date

open class User : Model() {

  var id: Long = 0

  var firstName: String? = null

  var lastName: String? = null

  @SerializedName("phone")
  var contactPhone: String? = null

  @SerializedName("app_id")
  var appId: Long? = null

  @SerializedName("app_label")
  var appLabel: String? = null

  var avatar: String? = null
  var avatarThumb: String? = null

  var local: Boolean = false

  var isDeleted: Boolean = false

  var verified: Boolean = false

  var bansCount: Int? = null

  @SerializedName("app_role")
  var appRole: AppRole = AppRole.MEMBER

  var starter: Boolean = false

  var pid: String? = null

  @SerializedName("others_bookmarks_count")
  var bookmarksCount: Int? = null

  @SerializedName("others_likes_count")
  var likesCount: Int? = null

  var groupsCount: Int = 0
  var messagesCount: Int = 0
  var reportedGroupsCount: Int? = null
  var reportedUsersCount: Int? = null

  var status: UserStatus = UserStatus.ACTIVE

  @SerializedName("muted")
  var pushMuted: Boolean = false

  @SerializedName("push_notify_on")
  var pushNotifyOn: NotifyOnState = NotifyOnState.REPLY_MESSAGES

  @SerializedName("contactable_user_property")
  var directPrivacy: DirectPrivacy = DirectPrivacy.NO_LIMIT

  @SerializedName("online")
  private var online: Boolean = false

  fun setOnline(isOnline: Boolean) {
    online = isOnline
  }

  /**
   * The raw online flag only counts when id is positive, so a user left at the default id 0 is
   * never shown as online.
   */
  val isOnline: Boolean get() = this.id > 0 && online

  var description: String? = null

  var newDeviceIds: List<Long>? = null

  var location: LocationDetails? = null

  var badges: List<ProfileBadge>? = null

  var deeplinkPath: String? = null

  var unregistered: Boolean = false

  var paymentAccounts: List<BasePaymentAccount> = ArrayList()

  @SerializedName("last_disconnected_at")
  var lastSignInAt: Date? = null

  /**
   * The color is computed once on first read and then cached, so later changes to unregistered or
   * id do not change it. The Transient delegate keeps the cache out of Gson.
   */
  @delegate:Transient
  val color: Int by lazy {
    if (unregistered) {
      return@lazy ColorHelper.unregisteredUserColor
    } else {
      return@lazy ColorHelper.colorForId(id)
    }
  }

  val deeplinkUrl: String
    get() {
      if (deeplinkPath != null) {
        return "https://${s(R.string.deeplink_host)}/$deeplinkPath"
      }
      return ""
    }

  val merchantAccounts: List<BasePaymentAccount>
    get() {
      // Builds a new list on each read, keeping only accounts whose type is MERCHANT.
      val merchantAccounts = ArrayList<BasePaymentAccount>()
      if (!paymentAccounts.isEmpty()) {
        for (account in paymentAccounts) {
          if (account.accountType.equals(BasePaymentAccount.Type.MERCHANT)) {
            merchantAccounts.add(account)
          }
        }
      }
      return merchantAccounts
    }

  val shortName: String
    get() {
      AppSession.user?.let {
        // Matching the signed-in user's id shows the localized "you" text instead of the first
        // name.
        if (id == it.id) {
          return s(R.string.significant_change_you)
        }
      }
      return firstName ?: ""
    }

  val fullName: String
    get() {
      var str = firstName ?: ""
      // The space and last name are added only when the last name is non-empty, so firstName null
      // with lastName "Lee" gives " Lee".
      if (lastName != null && lastName?.length!! > 0) {
        str += " " + lastName
      }
      return str.toString()
    }
  
  val formattedPhoneNumber: String?
    get() {
      contactPhone?.let {
        // Removes every plus sign and then puts a single one in front, so "15551234" and
        // "+15551234" both become "+15551234".
        return "+" + it.replace("+", "")
      }

      return null
    }
  
  val isAnonymousSystemUser: Boolean
    get() {
      // The resource string must parse as a Long; if it does not, toLong throws.
      return id == s(R.string.system_user_anonymous_id).toLong()
    }

  val lastSeenString: String?
    get() {
      if (isOnline) {
        return s(R.string.profile_online)
      } else {
        // When the user is not online, this uses the time stored from "last_disconnected_at". It
        // returns null when there is no such time.
        lastSignInAt?.let { ldAt ->
          return DateHelper.getFormattedDateForLastSeen(ldAt)
        }
      }

      return null
    }

  override fun equals(other: Any?): Boolean {
    if (other is User) {
      return other.id == id
    }
    return super.equals(other)
  }

  /**
   * id, is_deleted and groups_count are always written. The name, avatar and deeplink keys are
   * added only when their values are non-null.
   */
  fun userToData(): Map<String, Any> {
    val data = HashMap<String, Any>()

    data["id"] = this.id

    this.firstName?.let { data["first_name"] = it }
      this.lastName?.let { data["last_name"] = it }

      data["is_deleted"] = this.isDeleted

      this.avatarThumb?.let { data["avatar_thumb"] = it }

      this.deeplinkPath?.let { data["deeplink_path"] = it }

      data["groups_count"] = this.groupsCount

      return data
  }

  val newDevicesCount : Int get() {
    // Counts the device ids that differ from this session's device id. A null list gives 0.
    return newDeviceIds?.filter {
      it != AppSession.deviceId
    }?.count() ?: 0
  }

  override fun hashCode(): Int {
    return this.id.hashCode()
  }

  /**
   * Transient keeps this locally set path out of Gson serialization.
   */
  @Transient
  var avatarMediaPath: String? = null

}
