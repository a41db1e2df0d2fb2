/*
 * Builds the admin settings screen: each setting row opens its own screen when tapped, and some
 * rows are shown or hidden based on whether the current user is the app owner and on app
 * configuration. The reported-groups and reported-users badges are drawn from the current user,
 * first from the session user and then again from each update sent by the view model. The view
 * model must be assigned in onPreCreate before onCreate observes it, because reading the lateinit
 * field while it is unset throws.
 */
package im.grouvi.app.ui.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import im.grouvi.app.AppSession
import im.grouvi.app.R
import im.grouvi.app.entity.User
import im.grouvi.app.helpers.AppHelper
import im.grouvi.app.modules.settings.manageAppAccess.AppAccessModule
import im.grouvi.app.modules.settings.manageAppAdmins.ManageAppAdminsModule
import im.grouvi.app.ui.extensions.SettingItemWithArrowView
import im.grouvi.app.ui.extensions.SettingItemWithIconView
import im.grouvi.app.viewmodels.CurrentUserViewModel

class SettingsAppSettingsActivity : ToolbarActivity() {

    private lateinit var viewModel: CurrentUserViewModel

    override fun onPreCreate() {
        super.onPreCreate()
        // The view model is scoped to this activity, and init() is called before onCreate
        // subscribes to its update event.
        viewModel = ViewModelProviders.of(this).get(CurrentUserViewModel::class.java)
        viewModel.init()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_settings_app_settings)
        setToolbarTitle(R.string.settings_admin_title)

        // This lookup has no safe call, so the layout must contain this row. Only the app owner
        // sees the admins entry; for other users it is GONE, so its click listener below can never
        // fire.
        findViewById<SettingItemWithIconView>(R.id.setting_app_admins).visibility =
            if (AppSession.isCurrentUserAppOwner()) View.VISIBLE else View.GONE
        findViewById<SettingItemWithIconView>(R.id.setting_app_admins)?.setOnClickListener {
            ManageAppAdminsModule.start(this)
        }
        findViewById<SettingItemWithIconView>(R.id.setting_app_access)?.setOnClickListener {
            AppAccessModule.start(this)
        }

        findViewById<SettingItemWithIconView>(R.id.setting_mandatory_group_management)?.setOnClickListener {
            SettingsMandatoryGroupActivity.start(this)
        }

        findViewById<SettingItemWithIconView>(R.id.setting_manage_posts)?.setOnClickListener {
            SettingsManagePostsActivity.start(this)
        }
        findViewById<SettingItemWithIconView>(R.id.setting_manage_groups)?.setOnClickListener {
            SettingsManageGroupsActivity.start(this)
        }
        findViewById<SettingItemWithIconView>(R.id.setting_manage_users)?.setOnClickListener {
            SettingsManageUsersActivity.start(this)
        }

        // The comments group entry is shown only when a numeric comments group id is configured
        getString(R.string.comments_group_id).toLongOrNull()?.also { groupId ->
            findViewById<SettingItemWithIconView>(R.id.setting_manage_comments_group)?.visibility = View.VISIBLE
            // The parsed id is captured in the click handler. For example, a configured value of
            // "42" opens the chat for channel 42. A value that is not a whole number skips this
            // block, so the row keeps whatever visibility the layout gives it.
            findViewById<SettingItemWithIconView>(R.id.setting_manage_comments_group)?.setOnClickListener {
                AbstractChatActivity.start(this, withChannelId = groupId)
            }
        }

        findViewById<SettingItemWithArrowView>(R.id.setting_monetization)?.setOnClickListener {
            SettingsMonetizationActivity.start(this)
        }

        findViewById<SettingItemWithIconView>(R.id.setting_app_stats)?.setOnClickListener {
            startActivity(Intent(this, SettingsAppStatsActivity::class.java))
        }

        // The click listener was attached earlier, but the row is only visible when both
        // conditions hold. When either is false the row is GONE.
        findViewById<SettingItemWithIconView>(R.id.setting_mandatory_group_management)?.visibility =
            if (AppSession.isCurrentUserAppOwner() && AppHelper.isMandatoryGroupAllowed) View.VISIBLE else View.GONE

        // Every user update refreshes both badges. The direct call after it fills them in at once
        // from the session user instead of waiting for the first event.
        viewModel.userUpdatedLiveEvent.observe(this, Observer { setManageGroupsBadgeCounter(it) })
        setManageGroupsBadgeCounter(AppSession.user)
    }

    /**
     * A null user leaves both badges as they are. A null count is shown as 0.
     */
    private fun setManageGroupsBadgeCounter(user: User?) {
        if (user != null) {
            findViewById<SettingItemWithIconView>(R.id.setting_manage_groups)?.setCounterBadge(user.reportedGroupsCount ?: 0)
            findViewById<SettingItemWithIconView>(R.id.setting_manage_users)?.setCounterBadge(user.reportedUsersCount ?: 0)
        }
    }

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, SettingsAppSettingsActivity::class.java))
        }
    }
}
