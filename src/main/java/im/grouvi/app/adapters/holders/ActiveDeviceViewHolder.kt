/*
 * Fills one active-device row from an ActiveDevice and reports taps back through the Listener
 * passed in at construction. The views are looked up once, and the logout click is wired once,
 * when the holder is created. bind then sets the texts, the visibilities and the info-block
 * listener again each time the row is reused, so no state from an earlier device carries over.
 */
package im.grouvi.app.adapters.holders

import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.entity.ActiveDevice
import im.grouvi.app.helpers.DateHelper
import im.grouvi.app.helpers.Helper

class ActiveDeviceViewHolder(convertView: View, private val listener: Listener) : RecyclerView.ViewHolder(convertView) {

    /**
     * Callbacks the owner supplies. onItemClick receives the holder's adapter position at the
     * moment of the tap, not the position it had when it was bound.
     */
    interface Listener {
        fun onLogoutOtherDevicesClick()
        fun onItemClick(position: Int)
    }

    private val appName: TextView = convertView.findViewById(R.id.app_name)
    private val dateTextView: TextView = convertView.findViewById(R.id.date_text)
    private val osDetails: TextView = convertView.findViewById(R.id.device_os_details)
    private val ipDetails: TextView = convertView.findViewById(R.id.device_ip_details)
    private val devicesHeader: TextView = convertView.findViewById(R.id.devices_header)
    private val deviceInfo: LinearLayout = convertView.findViewById(R.id.device_info_layout)
    private val logoutOtherDevices: LinearLayout = convertView.findViewById(R.id.log_out_other_devices)

    init {
        logoutOtherDevices.setOnClickListener { listener.onLogoutOtherDevicesClick() }
    }

    fun bind(device: ActiveDevice, headerText: String) {
        // TextUtils.isEmpty is true for null as well as empty, so the non-null assertion below
        // cannot be reached with a null platform. An empty platform leaves the title blank instead
        // of showing a bare suffix.
        if (!TextUtils.isEmpty(device.platform)) {
            val capitalizedPlatform = Helper.capitalizeFirstLetter(device.platform!!)
            appName.text = "${App.s(R.string.app_name)} $capitalizedPlatform App"
        } else {
            appName.text = ""
        }

        // Only other devices react to a tap on their info block. The current device's row offers
        // the logout action instead; a recycled row drops the listener of the device it showed.
        if (!device.isCurrentDevice) {
            deviceInfo.setOnClickListener { listener.onItemClick(adapterPosition) }
        } else {
            deviceInfo.setOnClickListener(null)
        }

        dateTextView.text = if (device.isOnline) App.s(R.string.profile_online) else DateHelper.getRelativeDate(device.lastConnectedAt)
        // The model, when present, goes before the OS version, as model followed by a comma and
        // the version. With no model only the version is used, and if that is null or empty the
        // line is hidden.
        val osString = if (device.model != null) "${device.model}, ${device.osVersion}" else device.osVersion
        if (TextUtils.isEmpty(osString)) {
            osDetails.visibility = View.GONE
        } else {
            osDetails.visibility = View.VISIBLE
            osDetails.text = osString
        }
        ipDetails.text = "${device.ipAddress} - ${device.country}"
        devicesHeader.text = headerText
        // Blank or whitespace-only header text hides the heading view instead of leaving an empty
        // gap above the row.
        devicesHeader.visibility = if (headerText.isBlank()) View.GONE else View.VISIBLE

        // The logout-other-devices block appears only on the current device's row.
        logoutOtherDevices.visibility = if (device.isCurrentDevice) View.VISIBLE else View.GONE

    }

}
