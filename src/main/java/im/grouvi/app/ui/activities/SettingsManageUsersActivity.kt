/*
 * Admin settings screen with four user-management rows, each opening its own screen, and a badge
 * on the reported-users row. Rows are looked up as nullable, so one absent from the layout is
 * skipped. The badge shows the session user's reported-users count, drawn at creation and redrawn
 * on each user-updated event from the view model.
 */
package im.grouvi.app.ui.activities

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.os.Bundle

import im.grouvi.app.AppSession
import im.grouvi.app.R
import im.grouvi.app.modules.settings.blockedUsers.BlockedUsersModule
import im.grouvi.app.modules.settings.manageUsers.ManageUsersModule
import im.grouvi.app.modules.settings.reportedUsers.ReportedUsersModule
import im.grouvi.app.ui.extensions.SettingItemWithArrowView
import im.grouvi.app.viewmodels.CurrentUserViewModel

class SettingsManageUsersActivity : ToolbarActivity() {

    private lateinit var viewModel: CurrentUserViewModel

    /**
     * Set up before onCreate, which subscribes to this view model's event.
     */
    override fun onPreCreate() {
        super.onPreCreate()

        viewModel = ViewModelProviders.of(this).get(CurrentUserViewModel::class.java)
        viewModel.init()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_settings_manage_users)

        setToolbarTitle(R.string.settings_admin_users_title)

        findViewById<SettingItemWithArrowView?>(R.id.setting_manage_users)?.setOnClickListener {
            ManageUsersModule.start(this, false)
        }

        findViewById<SettingItemWithArrowView?>(R.id.setting_manage_reported)?.setOnClickListener {
            ReportedUsersModule.start(this)
        }

        findViewById<SettingItemWithArrowView?>(R.id.setting_manage_blocked)?.setOnClickListener {
            BlockedUsersModule.start(this)
        }

        findViewById<SettingItemWithArrowView?>(R.id.setting_recommended_users)?.setOnClickListener {
            val intent = Intent(this, ManageAppContactsActivity::class.java)
            startActivity(intent)
        }

        // Redraws the badge on each user update while this activity is the lifecycle owner; the
        // call below covers the first draw.
        viewModel.userUpdatedLiveEvent.observe(this, Observer { setReportedUsersBadgeCounter() })

        setReportedUsersBadgeCounter()
    }

    private fun setReportedUsersBadgeCounter() {
        // Skips silently when the row is absent; with no session user the badge gets 0.
        val masterItem = findViewById<SettingItemWithArrowView?>(R.id.setting_manage_reported) ?: return
        val count = AppSession.user?.reportedUsersCount ?: 0

        masterItem.setCounterBadge(count)
    }

    companion object {
        fun start(context: Context) {
            val intent = Intent(context, SettingsManageUsersActivity::class.java)
            context.startActivity(intent)
        }
    }

}
