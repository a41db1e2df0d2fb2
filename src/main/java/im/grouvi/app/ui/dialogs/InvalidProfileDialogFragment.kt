/*
 * Shows a blocking alert with a message supplied by the caller, and finishes the hosting activity
 * when OK is tapped.
 */
package im.grouvi.app.ui.dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog

import im.grouvi.app.R

class InvalidProfileDialogFragment : DialogFragment() {

    var message: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Because the fragment is not cancelable, the back button and taps outside do not dismiss
        // it, so OK, which finishes the activity, is the only way out.
        isCancelable = false

        // The message is read from the arguments on every creation, so it survives recreation
        // without onSaveInstanceState.
        message = arguments?.getString("message")
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        activity?.let {
            val builder = AlertDialog.Builder(it)
            builder.setMessage(message).setPositiveButton(R.string.alert_ok, DialogInterface.OnClickListener { _, _ ->
                activity?.finish()
            })

            return builder.create()
        }
        return super.onCreateDialog(savedInstanceState)
    }

    companion object {
        fun newInstance(message: String): InvalidProfileDialogFragment {
            val fragment = InvalidProfileDialogFragment()
            val bundle = Bundle()
            bundle.putString("message", message)
            fragment.arguments = bundle
            return fragment
        }
    }
}
