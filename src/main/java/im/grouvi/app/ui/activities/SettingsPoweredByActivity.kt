/*
 * Shows the powered-by settings screen, whose link row opens the contact link from string
 * resources and has its title centred.
 */
package im.grouvi.app.ui.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.helpers.LinkClickHelper
import im.grouvi.app.ui.extensions.SettingItemView

class SettingsPoweredByActivity : ToolbarActivity() {

    companion object {
        fun start(context: Context) {
            val intent = Intent(context, SettingsPoweredByActivity::class.java)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings_powered_by)
        setToolbarTitle(R.string.settings_powered_by_title)

        // The same view is looked up twice, as a plain View for the click and as a SettingItemView
        // to centre the title; the safe calls skip both if the layout lacks it.
        findViewById<View>(R.id.powered_by_link)?.setOnClickListener {
            LinkClickHelper.openLink(
                this,
                App.s(R.string.settings_powered_by_contact_link),
                null,
                null
            )
        }

        findViewById<SettingItemView>(R.id.powered_by_link)?.centerTitle()
    }
}
