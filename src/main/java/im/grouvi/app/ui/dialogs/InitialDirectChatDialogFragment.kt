/*
 * Asks the user to confirm starting a direct chat. On OK it calls onInitialDirectChat on the
 * target fragment, not on the activity.
 */
package im.grouvi.app.ui.dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import im.grouvi.app.App
import im.grouvi.app.R

class InitialDirectChatDialogFragment : DialogFragment() {
    interface Listener {
        fun onInitialDirectChat()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        activity?.let {
            val builder = AlertDialog.Builder(it)
            // If no target fragment is set, or it does not implement Listener, OK just closes the
            // dialog. The builder is set as not cancelable, and Cancel has no handler.
            builder.setMessage(App.s(R.string.chat_you_are_about_to_start))
                    .setCancelable(false).setPositiveButton(R.string.alert_ok, DialogInterface.OnClickListener { _, _ ->
                        (targetFragment as? Listener)?.onInitialDirectChat()
                    }).setNegativeButton(R.string.alert_cancel, null)

            return builder.create()
        }
        return super.onCreateDialog(savedInstanceState)
    }
}
