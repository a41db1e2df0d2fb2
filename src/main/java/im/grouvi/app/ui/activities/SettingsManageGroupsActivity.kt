/*
 * Admin settings screen listing group-management rows, each opening another screen, with a counter
 * badge on the reported-groups row. The badge reads the reported-groups count from the session
 * user. It is drawn once at creation and again whenever the view model emits a user-updated event.
 */
package im.grouvi.app.ui.activities

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.os.Bundle

import im.grouvi.app.AppSession
import im.grouvi.app.R
import im.grouvi.app.modules.settings.manageGroups.ManageGroupsModule
import im.grouvi.app.modules.settings.reportedGroups.ReportedGroupsModule
import im.grouvi.app.ui.extensions.SettingItemWithArrowView
import im.grouvi.app.viewmodels.CurrentUserViewModel

class SettingsManageGroupsActivity : ToolbarActivity() {

    private lateinit var viewModel: CurrentUserViewModel

    /**
     * The view model is set here because onCreate subscribes to its userUpdatedLiveEvent, and that
     * would throw if this lateinit field were still unset.
     */
    override fun onPreCreate() {
        super.onPreCreate()

        viewModel = ViewModelProviders.of(this).get(CurrentUserViewModel::class.java)
        viewModel.init()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_settings_manage_groups)

        setToolbarTitle(R.string.settings_admin_groups_title)

        findViewById<SettingItemWithArrowView>(R.id.setting_manage_groups).setOnClickListener {
            ManageGroupsModule.start(this, false)
        }

        findViewById<SettingItemWithArrowView>(R.id.setting_manage_reported_groups).setOnClickListener {
            ReportedGroupsModule.start(this)
        }

        findViewById<SettingItemWithArrowView>(R.id.setting_recommended_groups).setOnClickListener {
            val intent = Intent(this, ManageAppGroupsActivity::class.java)
            startActivity(intent)
        }

        // Observing with this activity as lifecycle owner ties the subscription to the screen; the
        // direct call below draws the badge without waiting for an event.
        viewModel.userUpdatedLiveEvent.observe(this, Observer { setReportedGroupsBadgeCounter() })

        setReportedGroupsBadgeCounter()
    }

    private fun setReportedGroupsBadgeCounter() {
        // Returns quietly if the row is absent; a missing session user shows a count of 0.
        val masterItem = findViewById<SettingItemWithArrowView?>(R.id.setting_manage_reported_groups) ?: return
        val count = AppSession.user?.reportedGroupsCount ?: 0

        masterItem.setCounterBadge(count)
    }

    companion object {
        fun start(context: Context) {
            val intent = Intent(context, SettingsManageGroupsActivity::class.java)
            context.startActivity(intent)
        }
    }

}
