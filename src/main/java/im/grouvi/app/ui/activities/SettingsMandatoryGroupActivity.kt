/*
 * Lets an admin turn a mandatory group on or off with a single switch. On creation it reads the
 * active mandatory group from ChannelItemsManager and, if one exists, shows it and checks the
 * switch. Each tap on the switch asks for confirmation. Confirming either creates a group with
 * mandatory privacy or deletes the current one through ApiClient, and setMandatoryMembership keeps
 * mandatoryChannel and the group row in step. Cancelling, or a failed request, calls toggleSwitch
 * to flip the switch back.
 */
package im.grouvi.app.ui.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import im.grouvi.app.R
import im.grouvi.app.backend.ApiAppSubscriber
import im.grouvi.app.backend.ApiClient
import im.grouvi.app.backend.ApiSubscriberNew
import im.grouvi.app.core.ChannelItemsManager
import im.grouvi.app.core.subscribeAsync
import im.grouvi.app.entity.ChannelMembership
import im.grouvi.app.entity.GroupChannel
import im.grouvi.app.entity.Privacy
import im.grouvi.app.ui.extensions.GroupAvatarView
import im.grouvi.app.ui.extensions.SettingItemView

class SettingsMandatoryGroupActivity : ToolbarActivity(), View.OnClickListener {
    private lateinit var mandatorySwitch: SettingItemView
    private lateinit var groupHolder: LinearLayout
    /**
     * The current mandatory group, or null when there is none; whether it is set decides if a tap
     * offers to turn the feature on or off.
     */
    private var mandatoryChannel: GroupChannel? = null

    companion object {
        fun start(context: Context) {
            val intent = Intent(context, SettingsMandatoryGroupActivity::class.java)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings_management_mandatory_group)
        setToolbarTitle(R.string.settings_admin_mandatory_group_title)

        mandatorySwitch = findViewById(R.id.mandatory_group_switch)
        groupHolder = findViewById(R.id.group_holder)

        mandatorySwitch.itemSwitch.setOnClickListener(this)

        // This runs after the views are bound, because a group found here is written straight into
        // groupHolder and mandatorySwitch.
        fetchMandatoryGroupFromLocalDb()
    }

    private fun fetchMandatoryGroupFromLocalDb() {
        ChannelItemsManager.getActiveMandatoryGroup()
            .subscribe { channels ->
                channels.getOrNull(0)?.let {
                    setMandatoryMembership(it.channel as GroupChannel)
                    mandatorySwitch.setSwitchChecked(true)
                }
            }
    }

    override fun onClick(v: View?) {
        onSwitchChange()
    }

    /**
     * For example, with a group loaded a tap shows the turn-off warning, and with mandatoryChannel
     * null it shows the turn-on warning.
     */
    private fun onSwitchChange() {
        mandatoryChannel?.let {
            showSwitchOffWarning()
        } ?: run {
            showSwitchOnWarning()
        }
    }

    private fun showSwitchOnWarning() {
        AlertDialog.Builder(this)
            .setMessage(getString(R.string.settings_admin_mandatory_group_turn_on_message))
            .setCancelable(false)
            .setPositiveButton(R.string.alert_turn_on) { _, _ ->
                switchOnMandatoryGroup()
            }
            .setNegativeButton(R.string.alert_cancel) { _, _ ->
                mandatorySwitch.toggleSwitch()
            }
            .show()
    }

    private fun showSwitchOffWarning() {
        AlertDialog.Builder(this)
            .setMessage(getString(R.string.settings_admin_mandatory_group_turn_off_message))
            .setCancelable(false)
            .setPositiveButton(R.string.alert_turn_off) { _, _ ->
                switchOffMandatoryGroup()
            }
            .setNegativeButton(R.string.alert_cancel) { _, _ ->
                mandatorySwitch.toggleSwitch()
            }
            .show()
    }

    /**
     * The created membership's channel becomes the mandatory group; on failure the switch is
     * flipped back because nothing was created.
     */
    private fun switchOnMandatoryGroup() {
        subscribe(ApiClient.service.createGroup(getGroupParams()), object : ApiAppSubscriber<ChannelMembership>() {
            override fun onSuccess(result: ChannelMembership) {
                setMandatoryMembership(result.channel as GroupChannel)
            }

            override fun onFailure() {
                super.onFailure()
                mandatorySwitch.toggleSwitch()
            }
        })
    }

    /**
     * On success the stored group is cleared, which also hides the group row.
     */
    private fun switchOffMandatoryGroup() {
        ApiClient.service.deleteGroup(mandatoryChannel?.id).subscribeAsync(
            object : ApiSubscriberNew<Void>() {
                override fun onSuccess() {
                    setMandatoryMembership(null)
                }

                override fun onFailure() {
                    super.onFailure()
                    mandatorySwitch.toggleSwitch()
                }
            })
    }

    /**
     * Passing null hides groupHolder and blanks its title and subtitle; the avatar is loaded only
     * for a non-null channel.
     */
    private fun setMandatoryMembership(channel: GroupChannel?) {
        mandatoryChannel = channel
        groupHolder.visibility = if (mandatoryChannel == null) View.GONE else View.VISIBLE
        groupHolder.findViewById<TextView>(R.id.title).text = mandatoryChannel?.displayTitle
        groupHolder.findViewById<TextView>(R.id.subtitle).text = mandatoryChannel?.membersCountText
        mandatoryChannel?.let {
            groupHolder.findViewById<GroupAvatarView>(R.id.group_avatar)?.loadThumb(it)
        }
    }

    /**
     * The request body carries just the privacy key, set to the raw value of the mandatory
     * privacy.
     */
    private fun getGroupParams(): HashMap<String, Any> {
        return hashMapOf<String, Any>().apply {
            put("privacy", Privacy.MANDATORY.rawValue)
        }
    }
}
