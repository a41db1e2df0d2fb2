/*
 * Shows a simple alert dialog whose title, message, button labels and action type travel through
 * the fragment arguments. The companion factories turn string resources into text and put it in a
 * Bundle. onCreateDialog reads that Bundle back into fields and adds a title, message or button
 * only for the values that were put. The hosting activity, cast to Listener in onCreate, receives
 * button clicks together with the action type, so one activity can tell several alerts apart.
 */
package im.grouvi.app.ui.dialogs

import android.os.Bundle
import android.support.annotation.StringRes
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentManager
import android.support.v7.app.AlertDialog
import android.util.Log
import android.app.Dialog
import im.grouvi.app.App
import im.grouvi.app.R

class AlertDialogFragment : DialogFragment() {

    /**
     * Null when the activity does not implement Listener. Button clicks then only dismiss the
     * dialog, as AlertDialog buttons do by default.
     */
    private var listener: Listener? = null

    private var titleText: String? = null
    private var messageText: String? = null
    private var positiveButtonText: String? = null
    private var negativeButtonText: String? = null
    private var actionType: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        try {
            // The safe cast yields null rather than throwing when the activity is not a Listener.
            listener = activity as? Listener
        } catch (e: ClassCastException) {
            throw ClassCastException("Calling fragment must implement Listener interface")
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The arguments are read on every dialog creation. The fields are therefore rebuilt from
        // the Bundle after a configuration change too, without any separate saved state.
        val savedState = arguments
        savedState?.apply { setProperties(this) }

        val builder = activity?.let { AlertDialog.Builder(it) }
        if (titleText != null) builder?.setTitle(titleText)
        if (messageText != null) builder?.setMessage(messageText)
        positiveButtonText?.let {
            builder?.setPositiveButton(it) { _, _ -> listener?.onPositiveButtonClick(actionType)
            }
        }
        negativeButtonText?.let {
            builder?.setNegativeButton(it) { _, _ -> listener?.onNegativeButtonClick(actionType)
            }
        }

        // Falls back to a plain dialog when the fragment has no activity to build with.
        return builder?.create() ?: super.onCreateDialog(savedInstanceState)
    }

    /**
     * When the host's state is already saved, super.show throws IllegalStateException. The
     * exception is logged and the alert is simply not shown.
     */
    override fun show(manager: FragmentManager?, tag: String?) {
        try {
            super.show(manager, tag)
        } catch (e: IllegalStateException) {
            Log.e("AlertDialogFrag", "Exception", e)
        }
    }

    private fun setProperties(args: Bundle) {
        titleText = args.getString(KEY_TITLE)
        messageText = args.getString(KEY_MESSAGE)
        positiveButtonText = args.getString(KEY_POSITIVE_BUTTON)
        negativeButtonText = args.getString(KEY_NEGATIVE_BUTTON)
        actionType = args.getInt(KEY_ACTION_TYPE)
    }

    interface Listener {
        fun onPositiveButtonClick(actionType: Int?)

        fun onNegativeButtonClick(actionType: Int?)
    }

    companion object {

        private const val KEY_TITLE = "title"
        private const val KEY_MESSAGE = "message"
        private const val KEY_POSITIVE_BUTTON = "positive_button"
        private const val KEY_NEGATIVE_BUTTON = "negative_button"
        private const val KEY_ACTION_TYPE = "action_type"

        /**
         * Example: passing a message resource gives a dialog with that message and a single OK
         * button, with no title, no negative button and no action type.
         */
        fun newAlertMessage(@StringRes messageText: Int): AlertDialogFragment {
            return newInstance(
                    messageText = messageText,
                    positiveButtonText = R.string.alert_ok)
        }

        fun newAlertMessage(messageText: String): AlertDialogFragment {
            return newInstance(
                    messageText = messageText,
                    positiveButtonText = R.string.alert_ok)
        }

        /**
         * Turns the message resource into text and delegates to the String overload, so both paths
         * fill the Bundle the same way.
         */
        fun newInstance(@StringRes messageText: Int,
                        @StringRes title: Int? = null,
                        @StringRes positiveButtonText: Int? = null,
                        @StringRes negativeButtonText: Int? = null,
                        actionType: Int? = null
        ): AlertDialogFragment {
            return newInstance(App.s(messageText), title, positiveButtonText, negativeButtonText, actionType)
        }

        fun newInstance(messageText: String,
                        @StringRes title: Int? = null,
                        @StringRes positiveButtonText: Int? = null,
                        @StringRes negativeButtonText: Int? = null,
                        actionType: Int? = null
        ): AlertDialogFragment {
            val fragment = AlertDialogFragment()
            val args = Bundle()
            args.putString(KEY_MESSAGE, messageText)
            // Optional parts are left out of the Bundle when null. getString then returns null for
            // them, and onCreateDialog skips the matching builder call.
            if (title != null) {
                args.putString(KEY_TITLE, App.s(title))
            }
            if (positiveButtonText != null) {
                args.putString(KEY_POSITIVE_BUTTON, App.s(positiveButtonText))
            }
            if (negativeButtonText != null) {
                args.putString(KEY_NEGATIVE_BUTTON, App.s(negativeButtonText))
            }
            actionType?.let { args.putInt(KEY_ACTION_TYPE, it) }
            fragment.arguments = args
            return fragment
        }
    }

}
