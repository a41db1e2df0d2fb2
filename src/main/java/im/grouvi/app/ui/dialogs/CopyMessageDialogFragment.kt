/*
 * Shows a two-item context menu for one chat message: copy its body or copy its link. newInstance
 * stores the channel and message as JSON strings in the arguments bundle. onCreate parses them
 * back with the shared Gson instance and binds the hosting activity as Listener. Each item's click
 * handler then passes the stored objects to that listener, so onCreate has to run before any click
 * is handled.
 */
package im.grouvi.app.ui.dialogs

import android.os.Bundle
import android.view.View
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import im.grouvi.app.GsonFactory
import im.grouvi.app.R
import im.grouvi.app.core.toJsonString
import im.grouvi.app.entity.ContentMessage
import im.grouvi.app.entity.GroupChannel

class CopyMessageDialogFragment : AbstractDialogFragment() {

    private lateinit var message: ContentMessage
    private lateinit var channel: GroupChannel
    private lateinit var listener: Listener

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Fields are only assigned when the argument is present and parses successfully
        arguments?.getString(messageKey)?.let {
            // The anonymous TypeToken subclass gives Gson the ContentMessage type to build. A
            // JsonParseException is printed and turned into null, so creation continues with the
            // field left unassigned.
            try {
                GsonFactory.gson.fromJson<ContentMessage>(it, object : TypeToken<ContentMessage>() {}.type)
            } catch (e: JsonParseException) {
                e.printStackTrace()
                null
            }
        }?.let { message = it }

        arguments?.getString(channelKey)?.let {
            try {
                GsonFactory.gson.fromJson<GroupChannel>(it, object : TypeToken<GroupChannel>() {}.type)
            } catch (e: JsonParseException) {
                e.printStackTrace()
                null
            }
        }?.let { channel = it }

        // The listener is the hosting activity, not a parent fragment. A host that does not
        // implement Listener fails creation right away with this message instead of failing later
        // on a click.
        try {
            listener = activity as Listener
        } catch (e: ClassCastException) {
            throw ClassCastException("Calling fragment must implement Listener interface")
        }
    }

    override fun addItems() {
        addItem(R.drawable.ic_content_copy_black_24dp, R.string.chat_context_menu_copy_message, View.OnClickListener {
            listener.onCopyMessageBody(message)
        })

        addItem(R.drawable.ic_link_white_24dp, R.string.chat_context_menu_copy_message_link, View.OnClickListener {
            // The link needs both the channel and the message. If either argument was missing or
            // could not be parsed, reading its lateinit field here throws
            // UninitializedPropertyAccessException.
            listener.onCopyMessageLink(channel, message)
        })
    }

    interface Listener {
        fun onCopyMessageBody(message: ContentMessage)
        fun onCopyMessageLink(groupChannel: GroupChannel, message: ContentMessage)
    }

    companion object {
        private const val messageKey = "message"
        private const val channelKey = "channel"

        fun newInstance(channel: GroupChannel, message: ContentMessage): CopyMessageDialogFragment {
            val fragment = CopyMessageDialogFragment()
            val bundle = Bundle()
            bundle.putString(messageKey, message.toJsonString())
            bundle.putString(channelKey, channel.toJsonString())
            fragment.arguments = bundle
            return fragment
        }
    }
}
