/*
 * Lists active devices, treating the first entry as the user's own device, and passes row clicks
 * and the logout-others action to a Listener. Row holders report positions, and the adapter turns
 * them into devices from its own list. Each mutation redraws the whole list with
 * notifyDataSetChanged.
 */
package im.grouvi.app.adapters

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.adapters.holders.ActiveDeviceViewHolder
import im.grouvi.app.entity.ActiveDevice

class ActiveDevicesAdapter(protected var listener: Listener) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ActiveDeviceViewHolder.Listener {
    private val devices = ArrayList<ActiveDevice>()

    override fun onLogoutOtherDevicesClick() {
        listener.onLogoutOtherDevicesClick()
    }

    override fun onItemClick(position: Int) {
        listener.onDeviceClick(devices[position])
    }

    override fun getItemCount(): Int {
        return devices.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.logged_in_device_element, parent, false)
        return ActiveDeviceViewHolder(view, this)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ActiveDeviceViewHolder) {
            val device = devices[position]

            val headerText = getHeaderText(position)

            holder.bind(device, headerText)
        }
    }

    /**
     * Picks section headers. Position 0 is "your device". An unseen device at position 1 opens
     * "new devices". A seen device at position 1, or one right after an unseen device, opens
     * "other devices". Every other row gets an empty string. For [own, unseen, unseen, seen],
     * headers appear at positions 0, 1 and 3.
     */
    private fun getHeaderText(position: Int): String {
        return if (position == 0) {
            App.s(R.string.settings_privacy_devices_header_your_device)
        } else if (position == 1 && !devices[position].isSeen) {
            App.s(R.string.settings_privacy_devices_header_new_devices)
        } else if (devices[position].isSeen && (position == 1 || !devices[position - 1].isSeen)) {
            App.s(R.string.settings_privacy_devices_other_devices)
        } else {
            ""
        }
    }

    fun setItems(devices: List<ActiveDevice>) {
        this.devices.clear()
        this.devices.addAll(devices)
        notifyDataSetChanged()
    }

    fun removeItem(device: ActiveDevice) {
        devices.remove(device)
        notifyDataSetChanged()
    }

    /**
     * Keeps only the first device, the user's own. The list must be non-empty, or devices[0]
     * throws.
     */
    fun clear() {
        val d = devices[0]
        devices.clear()
        devices.add(d)
        notifyDataSetChanged()
    }

    interface Listener {
        fun onLogoutOtherDevicesClick()

        fun onDeviceClick(device: ActiveDevice)
    }
}
