/*
 * Shows a dialog with a text field and Send and Cancel buttons, and passes the typed text to the
 * hosting activity when Send is tapped.
 */
package im.grouvi.app.ui.dialogs

import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.widget.EditText
import im.grouvi.app.App
import im.grouvi.app.R

class CommentInputDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Inflated with a null parent because the AlertDialog hosts the view. The EditText is
        // found once here and read only when Send is pressed.
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_comment_input, null)
        val builder = context?.let { AlertDialog.Builder(it) }
        builder?.setView(view)
        val commentInput = view.findViewById<EditText>(R.id.comment_input_edit_text)
        // Nothing is sent if the activity is not a Listener. An empty field is passed on as an
        // empty string.
        builder?.setPositiveButton(App.s(R.string.alert_send)) { _, _ ->
            (activity as? Listener)?.onSendClick(commentInput.text.toString())
        }?.setNegativeButton(App.s(R.string.alert_cancel), null)
        return builder?.create() ?: super.onCreateDialog(savedInstanceState)
    }

    interface Listener {

        fun onSendClick(messageText: String)

    }

    companion object {

        fun newInstance(): CommentInputDialogFragment {
            return CommentInputDialogFragment()
        }

    }
}
