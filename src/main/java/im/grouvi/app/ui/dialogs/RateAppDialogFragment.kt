/*
 * Asks the user to rate the app in a dialog that cannot be cancelled, so one of its buttons must
 * be pressed. Rate opens the store page and then reports the app as rated through SocketManager.
 * No thanks only reports. Remind later only dismisses the dialog, and it is left out when
 * showingLastTime is true. The flag travels from newInstance through the arguments into onCreate.
 */
package im.grouvi.app.ui.dialogs

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog

import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.core.mqtt.SocketManager

class RateAppDialogFragment : DialogFragment() {

    /**
     * Read from the arguments in onCreate; false when no arguments are present.
     */
    var showingLastTime = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        isCancelable = false

        arguments?.let {
            showingLastTime = it.getBoolean(KeyShowingLastTime)
        }

    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val builder = activity?.let {
            AlertDialog.Builder(it)
                    .setTitle(R.string.rate_app_rate_our_app)
                    .setMessage(R.string.rate_app_rate_message)
                    .setPositiveButton(R.string.app_rate_rate) { _, _ ->
                        openAppOnPlayStore()
                        // Rate and No thanks both call the same sendAppRated, so that call does
                        // not tell a rating apart from a refusal.
                        setAppRated()
                    }
                    .setNegativeButton(R.string.app_rate_no_thanks) { _, _ ->
                        setAppRated()
                    }
        }

        // On the last showing, only the rate and decline buttons remain.
        if (!showingLastTime) {
            builder?.setNeutralButton(R.string.app_rate_remind_later) { dialog, _ ->
                dialog.dismiss()
            }
        }

        // Falls back to the base dialog when no activity is attached and no builder was made.
        return builder?.create() ?: super.onCreateDialog(savedInstanceState)
    }

    private fun setAppRated() {
        SocketManager.sendAppRated()
    }

    private fun openAppOnPlayStore() {
        // The store address comes from a string resource and is parsed into a Uri for an
        // ACTION_VIEW intent.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(App.s(R.string.play_store_intent_uri))))
    }

    companion object {

        private const val KeyShowingLastTime = "showing_last_time"

        fun newInstance(showingLastTime: Boolean): RateAppDialogFragment {
            return RateAppDialogFragment().apply {
                arguments = Bundle().apply { putBoolean(KeyShowingLastTime, showingLastTime) }
            }
        }
    }

}
