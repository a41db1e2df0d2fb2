/*
 * Shows the monetization settings screen; it only inflates its layout and sets the toolbar title.
 */
package im.grouvi.app.ui.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle

import im.grouvi.app.R

class SettingsMonetizationActivity : ToolbarActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings_monetization)
        setToolbarTitle(R.string.settings_admin_monetazation_title)
    }

    companion object {
        /**
         * Opens this screen from any Context with an Intent that carries no extras.
         */
        fun start(context: Context) {
            val intent = Intent(context, SettingsMonetizationActivity::class.java)
            context.startActivity(intent)
        }
    }
}
