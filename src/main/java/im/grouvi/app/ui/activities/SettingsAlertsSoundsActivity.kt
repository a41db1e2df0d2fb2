/*
 * A settings screen for message and post alerts, vibration, notification sounds and LED colour.
 * Switch changes write to the shared AppSession.user and go to SettingsNotificationsViewModel,
 * whose error and revert events, observed in onPreCreate, show a dialog or reset the switches.
 * Sounds and LED colour stay on the device in Preferences, set through the system ringtone picker
 * (results handled in onActivityResult) or a single-choice dialog. onPreCreate must run before
 * onCreate, because the switch listeners call viewModel, and onDestroy updates the high-priority
 * notification channel from whatever was changed here.
 */
package im.grouvi.app.ui.activities

import android.app.Activity
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import android.os.Vibrator
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.LinearLayout

import im.grouvi.app.App
import im.grouvi.app.AppSession
import im.grouvi.app.R
import im.grouvi.app.core.MembershipsManager
import im.grouvi.app.core.NotificationsManager
import im.grouvi.app.core.Preferences
import im.grouvi.app.entity.Membership
import im.grouvi.app.entity.NotifyOnState
import im.grouvi.app.helpers.AppHelper
import im.grouvi.app.helpers.SoundHelper
import im.grouvi.app.ui.dialogs.AlertDialogFragment
import im.grouvi.app.ui.extensions.SettingItemView
import im.grouvi.app.viewmodels.SettingsNotificationsViewModel

class SettingsAlertsSoundsActivity : ToolbarActivity(), View.OnClickListener {

    companion object {

        fun start(context: Context) {
            context.startActivity(Intent(context, SettingsAlertsSoundsActivity::class.java))
        }
    }

    /**
     * Request codes passed to startActivityForResult, so that onActivityResult can tell which
     * picker returned.
     */
    private val TONE_PICKER_INCOMING = 1
    private val TONE_PICKER_OUTGOING = 2
    private lateinit var viewModel: SettingsNotificationsViewModel
    /**
     * Parallel lists loaded from resources: a colour's name and its stored value share an index.
     */
    private lateinit var ledColorNames: List<String>
    private lateinit var ledColorValues: List<String>

    override fun onPreCreate() {
        super.onPreCreate()
        viewModel = ViewModelProviders.of(this).get(SettingsNotificationsViewModel::class.java)

        viewModel.init()

        // Each error event is shown as an alert dialog; null events are ignored.
        viewModel.errorLiveEvent.observe(this, Observer { res ->
            res?.let {
                AlertDialogFragment.newAlertMessage(res).show(supportFragmentManager, "alert_message")
            }
        })

        viewModel.postsMuteRevertLiveEvent.observe(this, Observer { mute ->
            mute?.let { setPostsAlertSwitch(mute) }
        })

        // On this event both message switches are reset from the current AppSession.user, which
        // the switch listeners have already changed.
        viewModel.notificationSettingsRevertLiveEvent.observe(this, Observer {
            AppSession.user?.let { user ->
                setMessagesPushAlertSwitch(user.pushMuted)
                setRepliesOnlyPushAlertSwitch(user.pushNotifyOn.isReplyOnly)
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings_alerts_sounds)

        setToolbarTitle(R.string.settings_chat_settings_alerts_sounds_title)
        ledColorNames = App.context.resources.getStringArray(R.array.ledcolornames).toList()
        ledColorValues = App.context.resources.getStringArray(R.array.ledcolorvalues).toList()


        // With no user, message alerts show as on and reply-only as on.
        setMessagesPushAlertSwitch(AppSession.user?.pushMuted ?: false)
        setRepliesOnlyPushAlertSwitch(AppSession.user?.pushNotifyOn?.isReplyOnly ?: true)
        findViewById<SettingItemView>(R.id.messages_alert_switch).setOnClickListener(this)
        findViewById<SettingItemView>(R.id.reply_alert_switch).setOnClickListener(this)
        findViewById<SettingItemView>(R.id.vibrate_switch).setOnClickListener(this)
        findViewById<SettingItemView>(R.id.vibrate_switch).setSwitchChecked(Preferences.isNotificationVibrate)

        // Turning vibration on plays a 400 ms vibration as a sample; turning it off only saves the
        // preference.
        findViewById<SettingItemView>(R.id.vibrate_switch).itemSwitch.setOnCheckedChangeListener { _, isChecked ->
            Preferences.isNotificationVibrate = isChecked
            if (isChecked) {
                (getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).vibrate(400)
            }
        }

        findViewById<SettingItemView>(R.id.incoming_ringtone).setOnClickListener {
            val intent = Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION)
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, App.s(R.string.settings_chat_settings_alerts_sounds_incoming_messages_sound_title))
            // A preselected sound is passed only when one is stored, so an empty preference opens
            // the picker with no existing choice.
            if (Preferences.incomingMessageSound.isNotEmpty()) {
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(Preferences.incomingMessageSound))
            }
            startActivityForResult(intent, TONE_PICKER_INCOMING)
        }

        findViewById<SettingItemView>(R.id.outgoing_ringtone).setOnClickListener {
            val intent = Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION)
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, App.s(R.string.settings_chat_settings_alerts_sounds_outgoing_messages_window_title))
            // Unlike the incoming picker, this one lists the system default sound as a choice.
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true)
            Preferences.outgoingMessageSound?.let {
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(it))
            }
            startActivityForResult(intent, TONE_PICKER_OUTGOING)
        }

        findViewById<SettingItemView>(R.id.led_color).setOnClickListener { showLedColorSelectDialog() }

        setIncomingRingtoneName()
        setOutgoingRingtoneName()
        setLedColorName()
        setNewPostNotifications()
    }

    /**
     * The listener is detached before the state is set, so the programmatic change does not fire
     * it and send a muted flag back to the server; it is attached again afterwards. The switch
     * shows the opposite of muted: pushMuted true leaves it off and hides the related rows.
     */
    private fun setMessagesPushAlertSwitch(muted: Boolean) {
        findViewById<SettingItemView>(R.id.messages_alert_switch).itemSwitch.setOnCheckedChangeListener(null)
        findViewById<SettingItemView>(R.id.messages_alert_switch).setSwitchChecked(muted.not())
        setVisibilityForRelatedItems(muted.not())

        // A user toggle updates the session user in place, sends the new muted flag to the server
        // and shows or hides the dependent rows to match.
        findViewById<SettingItemView>(R.id.messages_alert_switch).itemSwitch.setOnCheckedChangeListener { _, isChecked ->
            AppSession.user = AppSession.user?.apply { pushMuted = isChecked.not() }
            viewModel.syncNotificationSettingsWithServer(notificationsMuted = isChecked.not())
            setVisibilityForRelatedItems(isChecked)
        }
    }

    /**
     * Same detach, set and reattach order as the messages switch, so a revert event does not
     * resync the server.
     */
    private fun setRepliesOnlyPushAlertSwitch(repliesOnly: Boolean) {
        findViewById<SettingItemView>(R.id.reply_alert_switch).itemSwitch.setOnCheckedChangeListener(null)
        findViewById<SettingItemView>(R.id.reply_alert_switch).setSwitchChecked(repliesOnly)

        findViewById<SettingItemView>(R.id.reply_alert_switch).itemSwitch.setOnCheckedChangeListener { _, isChecked ->
            val state = if (isChecked) NotifyOnState.REPLY_MESSAGES else NotifyOnState.ALL_MESSAGES
            AppSession.user = AppSession.user?.apply { pushNotifyOn = state }
            viewModel.syncNotificationSettingsWithServer(notifyOn = state)
        }
    }

    /**
     * Vibration, reply-only, incoming sound and LED colour are shown only while message alerts are
     * on; the outgoing sound row is not affected.
     */
    private fun setVisibilityForRelatedItems(visible: Boolean) {
        findViewById<SettingItemView>(R.id.vibrate_switch).visibility = if (visible) View.VISIBLE else View.GONE
        findViewById<SettingItemView>(R.id.reply_alert_switch).visibility = if (visible) View.VISIBLE else View.GONE
        findViewById<SettingItemView>(R.id.incoming_ringtone).visibility = if (visible) View.VISIBLE else View.GONE
        findViewById<SettingItemView>(R.id.led_color).visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Runs after the user has left the screen, so the channel update sees every change made here.
     */
    override fun onDestroy() {
        super.onDestroy()
        NotificationsManager.updateHighPriorityNotificationChannelId()
    }

    /**
     * The posts row is shown only when posts are enabled. The membership for the posts group is
     * then read by blocking until the lookup emits, and a missing membership counts as not muted.
     */
    private fun setNewPostNotifications() {
        findViewById<LinearLayout>(R.id.post_alert_switch_wrapper).visibility = if (AppHelper.isAppPostsEnabled) View.VISIBLE else View.GONE
        if (AppHelper.isAppPostsEnabled) {
            val membership: Membership? = MembershipsManager.getByChannelId(AppHelper.postsGroupId)
                    .toBlocking().single()
            setPostsAlertSwitch(membership?.muted ?: false)
            findViewById<SettingItemView>(R.id.posts_alert_switch).setOnClickListener(this)
        }
    }

    /**
     * Detached and reattached like the other switches; a toggle sends muted as the reverse of the
     * checked state.
     */
    private fun setPostsAlertSwitch(muted: Boolean) {
        findViewById<SettingItemView>(R.id.posts_alert_switch).itemSwitch.setOnCheckedChangeListener(null)
        findViewById<SettingItemView>(R.id.posts_alert_switch).setSwitchChecked(muted.not())

        findViewById<SettingItemView>(R.id.posts_alert_switch).itemSwitch.setOnCheckedChangeListener { _, isChecked ->
            viewModel.toggleMuteForPosts(isChecked.not())
        }
    }

    /**
     * The index starts at the stored colour's position, or -1 if it is not in the list, so no item
     * is preselected. Picking an item only updates the local index; the colour is saved on OK. If
     * nothing was picked from -1, OK saves nothing and just refreshes the subtitle.
     */
    private fun showLedColorSelectDialog() {
        val ledColor = Preferences.notificationLedColor
        var index = ledColorValues.indexOf(ledColor)
        AlertDialog.Builder(this)
                .setTitle(R.string.settings_chat_settings_alerts_sounds_led_color_window_title)
                .setSingleChoiceItems(R.array.ledcolornames, index) { _, which -> index = which }
                .setPositiveButton(R.string.alert_ok) { _, _ ->
                    if (index >= 0) Preferences.notificationLedColor = ledColorValues[index]
                    setLedColorName()
                }
                .setNegativeButton(R.string.alert_cancel, null)
                .show()
    }

    /**
     * The subtitle comes from SoundHelper's notification URI, not directly from the stored
     * preference.
     */
    private fun setIncomingRingtoneName() {
        val soundUri = SoundHelper.notificationSoundUri
        val ringtoneName = SoundHelper.getRingtoneName(soundUri)
        findViewById<SettingItemView>(R.id.incoming_ringtone).setSubtitle(ringtoneName)
    }

    /**
     * The subtitle is left unchanged while no outgoing sound is stored.
     */
    private fun setOutgoingRingtoneName() {
        Preferences.outgoingMessageSound
                ?.let {
                    findViewById<SettingItemView>(R.id.outgoing_ringtone).setSubtitle(
                            SoundHelper.getRingtoneName(Uri.parse(it)))
                }
    }

    /**
     * The stored colour value is looked up in the values list, and the name at the same index is
     * shown.
     */
    private fun setLedColorName() {
        val ledColor = Preferences.notificationLedColor
        val index = ledColorValues.indexOf(ledColor)
        findViewById<SettingItemView>(R.id.led_color).setSubtitle(ledColorNames[index])
    }

    /**
     * Clicking a row flips its switch, which fires that switch's checked-change listener as if the
     * switch had been tapped.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.messages_alert_switch -> findViewById<SettingItemView>(R.id.messages_alert_switch).toggleSwitch()
            R.id.posts_alert_switch -> findViewById<SettingItemView>(R.id.posts_alert_switch).toggleSwitch()
            R.id.reply_alert_switch -> findViewById<SettingItemView>(R.id.reply_alert_switch).toggleSwitch()
            R.id.vibrate_switch -> findViewById<SettingItemView>(R.id.vibrate_switch).toggleSwitch()
        }
    }


    /**
     * Results other than RESULT_OK, such as a cancelled picker, change nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == TONE_PICKER_INCOMING) {
                val pickedUri = data?.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
                // A null pick is stored as an empty string, which clears the incoming choice for
                // the next picker launch.
                Preferences.incomingMessageSound = pickedUri?.toString() ?: ""
                setIncomingRingtoneName()
            } else if (requestCode == TONE_PICKER_OUTGOING) {
                val pickedUri = data?.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
                // For the outgoing sound a null pick is ignored, so the previous choice is kept.
                pickedUri?.let {
                    Preferences.outgoingMessageSound = it.toString()
                    setOutgoingRingtoneName()
                }
            }
        }
    }
}
