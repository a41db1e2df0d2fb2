/*
 * Builds a yes/no dialog for pinning or unpinning a chat message and sends each choice to the host
 * activity's Listener. createDialogForPinMessage stores the message as JSON in the arguments, and
 * createDialogForUnpinMessage stores only a boolean. onCreate parses the JSON back with Gson and
 * reads the flag. onCreateDialog then picks one of three layouts. If a message is present, the
 * dialog confirms a pin. Otherwise the flag chooses between an unpin-for-me-or-everyone choice and
 * a plain unpin confirmation.
 */
package im.grouvi.app.ui.dialogs

import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog

import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken

import im.grouvi.app.GsonFactory
import im.grouvi.app.R
import im.grouvi.app.core.toJsonString
import im.grouvi.app.entity.ContentMessage

import org.jetbrains.anko.bundleOf

class PinMessageDialogFragment : DialogFragment() {

    interface Listener {
        fun onPinMessage(message: ContentMessage)

        fun onUnpinMessage()

        fun onDismissPinnedMessage()
    }

    /**
     * Null for unpin dialogs and also when the stored JSON cannot be parsed; in both cases
     * onCreateDialog takes an unpin branch.
     */
    private var message: ContentMessage? = null
    private lateinit var listener: Listener

    private var showUnpinForMeOption = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        try {
            // A JsonParseException is printed and turned into null here; the outer try only guards
            // the Listener cast.
            message = arguments?.getString(KEY_MESSAGE)?.let {
                try {
                    GsonFactory.gson.fromJson<ContentMessage>(it, object : TypeToken<ContentMessage>(){}.type)
                } catch (e: JsonParseException) {
                    e.printStackTrace()
                    null
                }
            }

            // Pin dialogs never store this key, so it is false for them, and a present message
            // takes precedence anyway.
            showUnpinForMeOption = arguments?.getBoolean(KEY_SHOW_UNPIN_FOR_ME) ?: false


            listener = activity as Listener

        } catch (e: ClassCastException) {
            throw ClassCastException("Calling fragment must implement Listener interface")
        }

    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Null when no activity is attached; every builder call below is then skipped and the base
        // dialog is returned.
        val dialogBuilder = activity?.let { AlertDialog.Builder(it) }

        // createDialogForPinMessage(msg) leads here. createDialogForUnpinMessage(true) reaches the
        // next branch, and createDialogForUnpinMessage(false) reaches the last one.
        if (message != null) {

            dialogBuilder?.setMessage(R.string.group_chat_alert_pin_message_title)
            dialogBuilder?.setPositiveButton(R.string.main_groups_menu_pin) { _, _ ->
                message?.let { listener.onPinMessage(it) }
            }

            dialogBuilder?.setNegativeButton(R.string.alert_cancel) { _, _ -> dismiss() }

        } else if (showUnpinForMeOption) {

            // Here the positive button maps to onDismissPinnedMessage and the negative to
            // onUnpinMessage. In the plain unpin branch the positive button unpins, so the roles
            // differ.
            dialogBuilder?.setPositiveButton(R.string.group_chat_alert_unpin_message_not_pinner_unpin_for_yourself) { _, _ ->
                listener.onDismissPinnedMessage()
            }

            dialogBuilder?.setNegativeButton(R.string.group_chat_alert_unpin_message_not_pinner_unpin_for_all) { _, _ ->
                listener.onUnpinMessage()
            }

            dialogBuilder?.setNeutralButton(R.string.main_groups_menu_cancel) { _, _ -> dismiss() }



        } else {

            dialogBuilder?.setMessage(R.string.group_chat_alert_unpin_message_title)
            dialogBuilder?.setPositiveButton(R.string.main_groups_menu_unpin) { _, _ ->
                listener.onUnpinMessage()
            }

            dialogBuilder?.setNegativeButton(R.string.main_groups_menu_cancel) { _, _ -> dismiss() }
        }


        return dialogBuilder?.create() ?: super.onCreateDialog(savedInstanceState)
    }

    companion object {
        private const val KEY_MESSAGE = "key_message"

        private const val KEY_SHOW_UNPIN_FOR_ME = "key_show_unpin_for_me"

        fun createDialogForPinMessage(message: ContentMessage): PinMessageDialogFragment {
            return PinMessageDialogFragment().apply {
                // Arguments are set only when serialization yields a string; without them onCreate
                // finds neither key.
                message.toJsonString()?.let {
                    arguments = bundleOf(KEY_MESSAGE to it)
                }
            }
        }

        fun createDialogForUnpinMessage(showUnpinForMeOption: Boolean): PinMessageDialogFragment {
            return PinMessageDialogFragment().apply {
                arguments = bundleOf(KEY_SHOW_UNPIN_FOR_ME to showUnpinForMeOption)
            }
        }
    }
}
