/*
 * Shows the user's active sessions in a list and lets them end one session or all other sessions.
 * onCreate binds the views, attaches ActiveDevicesAdapter with this activity as its listener, and
 * starts loading the list. The adapter's callbacks and the toolbar button open confirmation
 * dialogs, and only a positive choice sends a logout request. Each successful logout edits the
 * adapter's items in place instead of reloading them. The progress view is hidden once the first
 * load returns, whether it succeeds or fails.
 */
package im.grouvi.app.ui.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View

import com.rey.material.widget.ProgressView

import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.adapters.ActiveDevicesAdapter
import im.grouvi.app.backend.ApiClient
import im.grouvi.app.backend.ApiSubscriberNew
import im.grouvi.app.core.subscribeAsync
import im.grouvi.app.core.subscribeInBackground
import im.grouvi.app.entity.ActiveDevice
import im.grouvi.app.ui.dialogs.AlertDialogFragment
import im.grouvi.app.ui.extensions.DividerLineItemDecoration

class SettingsActiveDevicesActivity : ToolbarActivity(), ActiveDevicesAdapter.Listener {

    /**
     * Container made visible only after the device list loads successfully.
     */
    private lateinit var devicesLayout: View
    private lateinit var progressView: ProgressView
    private lateinit var activeDevicesLayout: View
    /**
     * Hint view hidden once a logout leaves no devices in the list.
     */
    private lateinit var devicesHint: View
    private lateinit var devicesRecyclerView: RecyclerView
    private lateinit var devicesAdapter: ActiveDevicesAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings_logged_in_devices)

        setToolbarTitle(R.string.settings_privacy_devices_title)

        devicesRecyclerView = findViewById(R.id.devices_recycler_view)
        devicesLayout = findViewById(R.id.devices_layout)
        progressView = findViewById(R.id.progress_view)
        activeDevicesLayout = findViewById(R.id.active_devices)
        devicesHint = findViewById(R.id.devices_hint)

        devicesAdapter = ActiveDevicesAdapter(this)
        devicesRecyclerView.adapter = devicesAdapter
        devicesRecyclerView.layoutManager = LinearLayoutManager(App.context)
        // The divider follows the layout manager's orientation, so it must be built after the
        // manager is assigned above.
        val divider = DividerLineItemDecoration(devicesRecyclerView.context, (devicesRecyclerView.layoutManager as LinearLayoutManager).orientation)
        devicesRecyclerView.addItemDecoration(divider)

        // The load starts before the button listener is set; the dialog the button opens does not
        // depend on the load's result.
        loadActiveDevices()
        // The ?. skips the listener when the layout has no such view; the adapter's
        // onLogoutOtherDevicesClick opens the same dialog.
        findViewById<View>(R.id.log_out_other_devices)?.setOnClickListener {
            showCloseOtherActiveDevicesDialog()
        }
    }


    /*
      Callbacks
     */

    override fun onLogoutOtherDevicesClick() {
       showCloseOtherActiveDevicesDialog()
    }

    override fun onDeviceClick(device: ActiveDevice) {
        showCloseDeviceDialog(device)
    }


    /*
      OnClick functions
     */

    private fun showCloseOtherActiveDevicesDialog() {
        // Passing null for the negative button means Cancel only dismisses; only the positive
        // button sends the request.
        AlertDialog.Builder(this)
                .setMessage(getString(R.string.settings_privacy_devices_logout_all_other_devices_window_message))
                .setPositiveButton(R.string.settings_privacy_devices_logout_all_other_devices_window_logout) { _, _ ->
                    logoutOtherDevices()
                }
                .setNegativeButton(R.string.alert_cancel, null)
                .show()
    }

    private fun showCloseDeviceDialog(device: ActiveDevice) {
        AlertDialog.Builder(this)
                .setMessage(getString(R.string.settings_privacy_devices_logout_this_device))
                .setPositiveButton(R.string.settings_privacy_devices_logout) { _, _ ->
                    logoutDevice(device)
                }
                .setNegativeButton(R.string.alert_cancel, null)
                .show()
    }


    /*
      Api requests
     */

    private fun loadActiveDevices() {
        // The result arrives through subscribeAsync, and all view changes below happen inside its
        // callbacks.
        ApiClient.service.getActiveDevices().subscribeAsync(object : ApiSubscriberNew<List<ActiveDevice>>() {
            override fun onSuccess(result: List<ActiveDevice>) {
                var currentDevice: ActiveDevice? = null
                val notSeenDevices = mutableListOf<ActiveDevice>()
                val seenDevices = mutableListOf<ActiveDevice>()

                // Each device goes into exactly one bucket; isCurrentDevice is checked before
                // isSeen, so the current device is never counted as unseen.
                if (!result.isEmpty())
                    for (device in result) {
                        when {
                            device.isCurrentDevice -> currentDevice = device
                            !device.isSeen -> notSeenDevices.add(device)
                            else -> seenDevices.add(device)
                        }
                    }

                // Final order is the current device, then unseen, then seen, each group keeping
                // the server's order; for example, server [seen A, current B, unseen C] becomes
                // [B, C, A].
                val orderedDevices = mutableListOf<ActiveDevice>()

                if (currentDevice != null) orderedDevices.add(currentDevice)

                orderedDevices.addAll(notSeenDevices)
                orderedDevices.addAll(seenDevices)

                devicesAdapter.setItems(orderedDevices)
                // Marks every device as seen on the server only after the list is built, so unseen
                // devices still sort ahead on this visit; the call's result is not awaited.
                ApiClient.service.activeDevicesAllSeen().subscribeInBackground()
                progressView.visibility = View.GONE
                devicesLayout.visibility = View.VISIBLE
            }

            override fun onFailure() {
                super.onFailure()
                progressView.visibility = View.GONE
                // On failure the device layout stays hidden and a no-connection alert is shown,
                // whatever the error was.
                AlertDialogFragment.newAlertMessage(R.string.no_internet_connection).show(supportFragmentManager, "alert_message")
            }
        })
    }

    private fun logoutDevice(device: ActiveDevice) {
        ApiClient.service.logoutDevice(device.id).subscribeAsync(object : ApiSubscriberNew<Void>() {
            override fun onSuccess() {
                // Removes only the locally held row; the list is not fetched again.
                devicesAdapter.removeItem(device)
                if (devicesAdapter.itemCount == 0) {
                    devicesHint.visibility = View.GONE
                }
            }
        })
    }

    private fun logoutOtherDevices() {
        ApiClient.service.closeOtherDevices().subscribeAsync(object : ApiSubscriberNew<Void>() {
            override fun onSuccess() {
                // Empties the adapter's list rather than reloading it from the server.
                devicesAdapter.clear()
                devicesHint.visibility = View.GONE
            }
        })
    }


    companion object {

        /**
         * The activity needs no Intent extras.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, SettingsActiveDevicesActivity::class.java))
        }
    }
}
