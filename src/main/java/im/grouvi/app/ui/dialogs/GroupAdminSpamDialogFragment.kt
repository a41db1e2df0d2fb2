/*
 * Shows an admin moderation menu for one message: toggle its spam mark, or block for one of three
 * periods. newInstance stores the message as JSON in the arguments. onCreate parses it back and
 * binds the hosting activity as Listener, and every item forwards the message to that listener.
 * Because message is nullable rather than lateinit, a missing or unparsable argument leaves every
 * item doing nothing instead of throwing.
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

class GroupAdminSpamDialogFragment : AbstractDialogFragment() {

    private var message: ContentMessage? = null
    private lateinit var listener: Listener

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        try {
            // Gson returns null for a null input string, so an absent argument makes message null
            // here. A malformed one is printed and also leaves message null.
            message = GsonFactory.gson.fromJson(arguments?.getString(messageKey), object : TypeToken<ContentMessage>() {}.type)
        } catch (e: JsonParseException) {
            e.printStackTrace()
        }

        try {
            listener = activity as Listener
        } catch (e: ClassCastException) {
            throw ClassCastException("Calling fragment must implement Listener interface")
        }
    }

    override fun addItems() {
        // Only the icon and label depend on the current spam state. Both branches call
        // onAdminSpam, so the listener decides whether to mark or unmark from the message itself.
        if (message?.isSpamReported == true) {
            addItem(R.drawable.ic_block_highlight, R.string.chat_context_menu_unspam, View.OnClickListener {
                message?.apply {
                    listener.onAdminSpam(this)
                }
            })
        } else {
            addItem(R.drawable.ic_block, R.string.chat_context_menu_spam, View.OnClickListener {
                message?.apply {
                    listener.onAdminSpam(this)
                }
            })
        }

        // The banPeriod passed is 1, 7 and 0 for the items whose labels are named for a day, a
        // week and forever, so 0 goes with the forever item.
        addItem(R.drawable.ic_1block_24dp, R.string.group_chat_reported_messages_for_a_day, View.OnClickListener {
            message?.apply {
                listener.onAdminBlock(this, 1)
            }
        })

        addItem(R.drawable.ic_2block_24dp, R.string.group_chat_reported_messages_for_week, View.OnClickListener {
            message?.apply {
                listener.onAdminBlock(this, 7)
            }
        })

        addItem(R.drawable.ic_3block_24dp, R.string.group_chat_reported_messages_forever, View.OnClickListener {
            message?.apply {
                listener.onAdminBlock(this, 0)
            }
        })
    }

    interface Listener {
        fun onAdminSpam(message: ContentMessage)
        fun onAdminBlock(message: ContentMessage, banPeriod: Int)
    }

    companion object {
        private const val messageKey = "message"

        fun newInstance(message: ContentMessage): GroupAdminSpamDialogFragment {
            val fragment = GroupAdminSpamDialogFragment()
            val bundle = Bundle()
            bundle.putString(messageKey, message.toJsonString())
            fragment.arguments = bundle
            return fragment
        }
    }
}
