/*
 * Lets the user choose who may contact them directly, shows that choice as the subtitle of the
 * who_can_contact_you row, and sends it to the server. Two values are kept: currentDirectPrivacy
 * is what the screen shows, and oldDirectPrivacyValue is the last value the server accepted. On OK
 * the choice goes into the session user at once and is then sent. Success makes it the new saved
 * value, and failure restores the saved value to the session and the subtitle.
 */
package im.grouvi.app.ui.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import im.grouvi.app.App
import im.grouvi.app.AppSession
import im.grouvi.app.R
import im.grouvi.app.backend.ApiClient
import im.grouvi.app.backend.ApiSubscriberNew
import im.grouvi.app.core.subscribeAsync
import im.grouvi.app.entity.DirectPrivacy
import im.grouvi.app.ui.extensions.SettingItemView
import java.util.Locale

class SettingsPrivacyActivity : ToolbarActivity() {
    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, SettingsPrivacyActivity::class.java))
        }
    }

    private var currentDirectPrivacy: DirectPrivacy? = null
    private var oldDirectPrivacyValue: DirectPrivacy? = null
    private lateinit var directPrivacyTypeNames: List<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_settings_privacy)

        setToolbarTitle(R.string.settings_privacy_title)

        // The names are matched to DirectPrivacy.values() by position, both here and in the
        // dialog, so this array must list the types in the enum's order.
        directPrivacyTypeNames = App.context.resources.getStringArray(R.array.direct_privacy_types).asList()
        // Both fields start as the session user's value, or null when there is no user.
        currentDirectPrivacy = AppSession.user?.directPrivacy
        oldDirectPrivacyValue = AppSession.user?.directPrivacy

        // SETTING ITEMS
        findViewById<SettingItemView>(R.id.who_can_contact_you).setOnClickListener {
            showLedColorSelectDialog()
        }
        setSubtitle()
    }

    /** A value this app doesn't know (index -1) shows no name. */
    private fun setSubtitle() {
        findViewById<SettingItemView>(R.id.who_can_contact_you)
                .setSubtitle(directPrivacyTypeNames.getOrElse(DirectPrivacy.values().indexOf(currentDirectPrivacy)) { "" })
    }

    private fun showLedColorSelectDialog() {
        // The choice is kept in a local copy so that Cancel leaves currentDirectPrivacy unchanged.
        // A null current value gives index -1, so no item starts checked. Pressing OK without
        // picking then saves null, and nothing is sent.
        var selectedDirectPrivacy = currentDirectPrivacy
        AlertDialog.Builder(this)
                .setTitle(R.string.settings_privacy_contact)
                .setSingleChoiceItems(R.array.direct_privacy_types, DirectPrivacy.values().asList().indexOf(currentDirectPrivacy), { _, which -> selectedDirectPrivacy = DirectPrivacy.values().asList()[which] })
                .setPositiveButton(R.string.alert_ok) { _, _ ->
                    currentDirectPrivacy = selectedDirectPrivacy
                    saveDirectPrivacyValue()
                }
                .setNegativeButton(R.string.alert_cancel, null)
                .show()
    }

    private fun saveDirectPrivacyValue() {
        // The subtitle is refreshed before the null check, so a null choice still clears it.
        setSubtitle()

        val value = currentDirectPrivacy ?: return

        // The session is updated before the request ends. If the request fails, onError puts the
        // old value back.
        AppSession.user = AppSession.user?.apply { directPrivacy = value }

        // The enum name is lowercased with a fixed English locale so that locale case rules cannot
        // alter the string sent.
        ApiClient.service.updateDirectPrivacy(value.toString().lowercase(Locale.ENGLISH)).subscribeAsync(subscriptions, object: ApiSubscriberNew<Void>() {
            override fun onSuccess() {
                // From here on, any later failure rolls back to this value.
                oldDirectPrivacyValue = value
            }

            override fun onError(throwable: Throwable) {
                // On failure the session and the subtitle go back to the value last saved.
                val oldDirectPrivacy = oldDirectPrivacyValue ?: return
                AppSession.user = AppSession.user?.apply { directPrivacy = oldDirectPrivacy }
                // Resetting the current value as well means the next dialog checks the restored
                // item.
                currentDirectPrivacy = oldDirectPrivacy
                setSubtitle()
            }
        })
    }
}
