/*
 * Shows a centred progress indicator on a transparent window that the user cannot cancel, with an
 * optional line of text. newInstance stores the message in the arguments, onCreate reads it, and
 * onCreateDialog inflates the layout with or without the text. toggle is the entry point. It looks
 * the dialog up by tag so that at most one is shown per tag, and it dismisses the dialog found
 * under that tag.
 */
package im.grouvi.app.ui.dialogs

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentManager
import android.view.Gravity
import android.view.WindowManager
import android.widget.TextView

import im.grouvi.app.R

class ProgressDialogFragment : DialogFragment() {

    var message: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Back presses and outside touches cannot close it; only dismiss, as called from toggle,
        // removes it.
        isCancelable = false

        arguments?.let {
            message = it.getString(keyMessage)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The translucent, no-title theme leaves only the inflated view visible.
        val dialog = Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar)

        // A non-null message selects the layout that contains a TextView to hold it.
        if (message != null) {
            val messageProgressView = activity?.layoutInflater?.inflate(R.layout.view_progress_dialog_fragment_with_message, null)
            messageProgressView?.findViewById<TextView>(R.id.message)?.text = message
            dialog.window?.setContentView(messageProgressView)

        } else {
            val progressView = activity?.layoutInflater?.inflate(R.layout.view_progress_dialog_fragment, null)
            dialog.window?.setContentView(progressView)
        }

        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // The window's attribute object is changed in place, sizing the window to its content and
        // centring it.
        val params = dialog.window?.attributes
        params?.width = WindowManager.LayoutParams.WRAP_CONTENT
        params?.height = WindowManager.LayoutParams.WRAP_CONTENT
        params?.gravity = Gravity.CENTER

        return dialog
    }

    companion object {

        private const val keyMessage = "message"

        fun newInstance(message: String? = null): ProgressDialogFragment {

            // With the default null message, a null string is stored, so onCreate reads back null
            // and the plain layout is used.
            return ProgressDialogFragment().apply { arguments = Bundle().apply { putString(keyMessage, message) } }
        }

        fun toggle(fragmentManager: FragmentManager, tag: String, visible: Boolean, message: String? = null) {

            val shown = fragmentManager.findFragmentByTag(tag) as? ProgressDialogFragment

            // A visible request while a dialog with this tag is already found does nothing, so its
            // message is not updated.
            if (visible && shown == null) {
                ProgressDialogFragment.newInstance(message).show(fragmentManager, tag)

            } else if (!visible) {
                // A show still pending is run first, so the dialog can be found and dismissed.
                if (shown == null) fragmentManager.executePendingTransactions()
                (fragmentManager.findFragmentByTag(tag) as? ProgressDialogFragment)?.dismiss()
            }

        }
    }
}
