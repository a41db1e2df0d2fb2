/*
 * Reads the app's build configuration from string resources through App.s and parses each value
 * into a typed property. Most values are read and parsed once and then kept for the life of the
 * process. Some use Kotlin lazy delegates and others use nullable backing fields that are filled
 * on first access. getSupportedEmailDomains is the only member that reads its resource again on
 * every call.
 */
package im.grouvi.app.helpers

import im.grouvi.app.App
import im.grouvi.app.R

object AppHelper {

    private var _appId: Long? = null

    /**
     * Parsed with toLong, so a non-numeric resource throws NumberFormatException on each access
     * until a value is stored in _appId.
     */
    val appId: Long
        get() {
            _appId?.let { return it }
            val id = App.s(R.string.app_id).toLong()
            _appId = id
            return id
        }

    private val appType: AppType by lazy {
        // toBoolean is true only for "true", ignoring case, so any other text, including an empty
        // value, selects REGULAR.
        if (App.s(R.string.is_organization).toBoolean()) AppType.ORGANIZATION
        else AppType.REGULAR
    }

    val global: Boolean by lazy { App.s(R.string.global).toBoolean() }

    val postAdUnitIds: List<String> by lazy {
        // Blank pieces are filtered out, so an empty resource gives an empty list and "a,,b" gives
        // [a, b].
        App.s(R.string.dfp_ids_secondary).split(",").filter { it.isNotBlank() }
    }

    val postListAdUnitIds: List<String> by lazy {
        App.s(R.string.dfp_ids_main).split(",").filter { it.isNotBlank() }
    }

    /**
     * An unparsable or empty value falls back to 0, which isAppPostsEnabled treats as posts being
     * disabled.
     */
    val postsGroupId: Long by lazy { App.s(R.string.posts_group_id).toLongOrNull() ?: 0L }

    private var anonymousGroupsAvailable: Boolean? = null
    private var appLocalized: Boolean? = null

    private var cachedLoginMethods: List<LoginMethod>? = null

    val isGroupCreationAllowed: Boolean by lazy { App.s(R.string.allow_group_creation).toBoolean() }
    val isAppPostsEnabled: Boolean
        get() = postsGroupId != 0L
    val isMandatoryGroupAllowed: Boolean by lazy { App.s(R.string.allow_mandatory_group).toBoolean() }
    val isOrganizationApp: Boolean by lazy { appType == AppType.ORGANIZATION }

    fun isAnonymousGroupsAvailable(): Boolean {
        if (anonymousGroupsAvailable == null) anonymousGroupsAvailable =
                App.s(R.string.anonymous_groups_allowed).toBoolean()
        return anonymousGroupsAvailable!!
    }

    fun isAppLocalized(): Boolean {
        if (appLocalized == null) appLocalized =
                App.s(R.string.has_groups_default_location).toBoolean()
        return appLocalized!!
    }

    fun getLoginMethods(): List<LoginMethod> {
        cachedLoginMethods?.let { return it }

        // Raw entries that LoginMethod.fromRawValue returns null for are dropped, and the original
        // order of the rest is kept.
        val list = App.s(R.string.login_methods)
                .split(",")
                .mapNotNull { LoginMethod.fromRawValue(it) }
        cachedLoginMethods = list
        return list
    }

    fun getSupportedEmailDomains(): List<String> {
        val domains = mutableListOf<String>()
        if (App.s(R.string.email_domains).isNotBlank()) {
            // Pieces are not trimmed or filtered, so "a.com, b.com" yields "a.com" and " b.com"
            // with a leading space.
            val domainsCandidate = App.s(R.string.email_domains).split(",")
            if (domainsCandidate.isNotEmpty()) domains.addAll(domainsCandidate)
        }
        return domains
    }

    enum class AppType { REGULAR, ORGANIZATION }

}
