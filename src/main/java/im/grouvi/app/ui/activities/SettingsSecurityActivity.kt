/*
 * Shows the security settings, with a row that opens the active devices screen and carries a badge
 * counting new devices. The view model is created and initialised in onPreCreate. onCreate relies
 * on that, because reading the lateinit field before it is set throws. The badge is first set from
 * the session user, then updated each time userUpdatedLiveEvent delivers a user.
 */
package im.grouvi.app.ui.activities

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.os.Bundle
import im.grouvi.app.AppSession
import im.grouvi.app.R
import im.grouvi.app.ui.extensions.SettingItemView
import im.grouvi.app.viewmodels.SettingsPrivacyViewModel

class SettingsSecurityActivity : ToolbarActivity() {
    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, SettingsSecurityActivity::class.java))
        }
    }

    private lateinit var viewModel: SettingsPrivacyViewModel

    override fun onPreCreate() {
        super.onPreCreate()
        viewModel = ViewModelProviders.of(this).get(SettingsPrivacyViewModel::class.java)
        viewModel.init()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_settings_security)

        // Observing with the activity as owner ties delivery to its lifecycle, so updates stop
        // once it is destroyed.
        viewModel.userUpdatedLiveEvent.observe(this, Observer { user ->
            setNewDevicesBadgeCounter(user?.newDevicesCount)
        })

        setToolbarTitle(R.string.settings_security_title)

        // SETTING ITEMS
        findViewById<SettingItemView>(R.id.logged_in_devices).setOnClickListener {
            SettingsActiveDevicesActivity.start(this)
        }

        // This sets the starting count before any event arrives.
        setNewDevicesBadgeCounter(AppSession.user?.newDevicesCount)
    }

    private fun setNewDevicesBadgeCounter(newDeviceCount: Int?) {
        // A null count, from a missing user or field, shows as 0.
        findViewById<SettingItemView>(R.id.logged_in_devices).setCounterBadge(newDeviceCount ?: 0)
    }
}
