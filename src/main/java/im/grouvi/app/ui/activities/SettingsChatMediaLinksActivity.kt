/*
 * Shows four chat media and link settings as switch rows, each bound to a flag in Preferences.
 * Stored values are loaded first. Then each switch's checked-change listener writes its flag back,
 * and a click on a row only toggles that row's switch, so it goes through the same listener.
 * Visibility follows the stored flags: text-only mode hides the always-download row, and either
 * text-only mode or always-download hides the Wi-Fi row.
 */
package im.grouvi.app.ui.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.core.Preferences
import im.grouvi.app.ui.extensions.SettingItemView

class SettingsChatMediaLinksActivity : ToolbarActivity(), View.OnClickListener {

    private lateinit var textOnlySwitch: SettingItemView
    private lateinit var alwaysDownloadSwitch: SettingItemView
    private lateinit var wifiSwitch: SettingItemView
    private lateinit var inappBrowserSwitch: SettingItemView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_settings_chat_media)

        setToolbarTitle(R.string.settings_chat_settings_media_links_title)

        textOnlySwitch = findViewById(R.id.text_only_switch)
        alwaysDownloadSwitch = findViewById(R.id.always_download_switch)
        wifiSwitch = findViewById(R.id.wifi_switch)
        inappBrowserSwitch = findViewById(R.id.inapp_browser_switch)
        // The in-app browser title is a format string with the app name inserted into it.
        inappBrowserSwitch.setTitle(App.s(R.string.settings_chat_settings_media_links_open_links_in_grouvi, App.s(R.string.app_name)))

        // setting values

        textOnlySwitch.setSwitchChecked(Preferences.isTextOnlyModeEnabled)
        // No checked-change listeners are attached yet, so loading the stored values here writes
        // nothing back to Preferences.
        alwaysDownloadSwitch.setSwitchChecked(Preferences.isAutoDownloadImagesAlways)
        wifiSwitch.setSwitchChecked(Preferences.isAutoDownloadImagesOnWifi)
        inappBrowserSwitch.setSwitchChecked(Preferences.isUseInAppBrowser)

        // This also refreshes the Wi-Fi row, so both dependent rows match the stored flags before
        // any interaction.
        setVisibilityByTextOnlySwitchState(Preferences.isTextOnlyModeEnabled)
        setWifiSwitchVisibility()

        inappBrowserSwitch.itemSwitch.setOnCheckedChangeListener { _, isChecked -> Preferences.isUseInAppBrowser = isChecked }

        textOnlySwitch.setOnClickListener(this)
        alwaysDownloadSwitch.setOnClickListener(this)
        wifiSwitch.setOnClickListener(this)
        inappBrowserSwitch.setOnClickListener(this)

        // The flag is stored before the visibility update because setWifiSwitchVisibility reads
        // Preferences rather than the switch; for example, turning text-only on with
        // always-download off hides both dependent rows.
        textOnlySwitch.itemSwitch.setOnCheckedChangeListener { _, isChecked ->
            Preferences.isTextOnlyModeEnabled = isChecked
            setVisibilityByTextOnlySwitchState(isChecked)
        }
        // Same ordering applies here: the Wi-Fi row reads the just-saved flag, so turning
        // always-download off while text-only is off shows the Wi-Fi row again.
        alwaysDownloadSwitch.itemSwitch.setOnCheckedChangeListener { _, isChecked ->
            Preferences.isAutoDownloadImagesAlways = isChecked
            setWifiSwitchVisibility()
        }
        wifiSwitch.itemSwitch.setOnCheckedChangeListener { _, isChecked -> Preferences.isAutoDownloadImagesOnWifi = isChecked }
    }

    private fun setVisibilityByTextOnlySwitchState(textOnlyChecked: Boolean) {
        alwaysDownloadSwitch.visibility = if (textOnlyChecked) View.GONE else View.VISIBLE
        setWifiSwitchVisibility()
    }

    private fun setWifiSwitchVisibility() {
        // The row is hidden when either flag is true; only with both false is the Wi-Fi row shown.
        val invisibilityCondition = Preferences.isAutoDownloadImagesAlways || Preferences.isTextOnlyModeEnabled
        wifiSwitch.visibility = if (invisibilityCondition) View.GONE else View.VISIBLE
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.text_only_switch -> textOnlySwitch.toggleSwitch()
            R.id.always_download_switch -> alwaysDownloadSwitch.toggleSwitch()
            R.id.wifi_switch -> wifiSwitch.toggleSwitch()
            R.id.inapp_browser_switch -> inappBrowserSwitch.toggleSwitch()
        }
    }

    companion object {
        fun start(context: Context) {
            val intent = Intent(context, SettingsChatMediaLinksActivity::class.java)
            context.startActivity(intent)
        }
    }

}
