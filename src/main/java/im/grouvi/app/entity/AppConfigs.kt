/*
 * Holds app-wide configuration that Gson fills from JSON, mapping the snake_case keys named in the
 * annotations onto camelCase properties.
 */
package im.grouvi.app.entity

import com.google.gson.annotations.SerializedName

class AppConfigs {
    var id: Long = 0
    var name: String? = null
    var label: String? = null
    var description: String? = null
    var url: String? = null

    @SerializedName("app_name")
    var appName: String? = null
    var organization: String? = null

    /**
     * Gson builds this class through its no-argument constructor, so a key missing from the
     * response leaves the flag false.
     */
    @SerializedName("only_authorized_users")
    var onlyAuthorizedUsers = false

    @SerializedName("allow_anonymous_groups")
    var allowAnonymousGroups = false

    @SerializedName("allow_mandatory_group")
    var allowMandatoryGroup = false

    @SerializedName("allow_group_creation")
    var allowGroupCreation = false

    @SerializedName("android_icon")
    var androidIcon: String? = null
}
