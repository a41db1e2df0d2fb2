/*
 * Opens the personal channel's messages in the filtered-messages screen. start looks up the
 * channel with PERSONAL privacy, waiting on the calling thread for the result, and passes it to
 * the activity as a JSON extra. onPreCreate parses that JSON back and initialises a
 * SavedMessagesViewModel with it before the base class continues. Tapping a forwarded message
 * jumps to the original message in its source channel.
 */
package im.grouvi.app.ui.activities

import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.view.Menu

import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken

import im.grouvi.app.GsonFactory
import im.grouvi.app.core.ChannelsManager
import im.grouvi.app.core.toJsonString
import im.grouvi.app.entity.Channel
import im.grouvi.app.entity.ContentMessage
import im.grouvi.app.entity.Privacy
import im.grouvi.app.viewmodels.ChatTarget
import im.grouvi.app.viewmodels.SavedMessagesViewModel

class SavedMessagesActivity : FilteredMessagesActivity() {
    companion object {
        private const val keyChannel = "channel"

        fun start(context: Context){
            // toBlocking().single() waits synchronously on the calling thread and throws unless
            // the stream emits exactly one item; a null channel means no activity is started.
            val channel = ChannelsManager.getByPrivacy(Privacy.PERSONAL).toBlocking().single()
            if(channel!=null){
                val intent = Intent(context, SavedMessagesActivity::class.java)
                intent.putExtra(keyChannel, channel.toJsonString())
                context.startActivity(intent)
            }
        }
    }

    override fun onPreCreate() {
        // viewModel is assigned and initialised before super.onPreCreate is called.
        viewModel = ViewModelProviders.of(this).get(SavedMessagesViewModel::class.java)
        val savedMessagesViewModel = viewModel as? SavedMessagesViewModel
        if (savedMessagesViewModel != null) {
            var channel: Channel? = null
            val json = intent.getStringExtra(keyChannel)
            if (json != null) {
                try {
                    // The anonymous TypeToken gives Gson the Channel type. If the extra is missing
                    // or fails to parse, channel stays null and the !! below throws.
                    channel = GsonFactory.gson.fromJson<Channel>(json, object : TypeToken<Channel>() {}.type)
                } catch (e: JsonParseException) {
                    e.printStackTrace()
                }
            }
            savedMessagesViewModel.init(channel!!)
        }
        super.onPreCreate()
    }

    override fun onMessageClick(it: ContentMessage){
        val messageSerial = it.forwardedMessageInfo?.messageSerial
        val channel = it.forwardedMessageInfo?.channel
        // Only messages that carry both a forwarded serial and a source channel navigate; taps on
        // any other message are ignored.
        if(messageSerial!=null && channel!=null) {
            goToMessage(
                channel.id,
                ChatTarget(messageSerial, 200, true)
            )
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        // Search focus is cleared after the base menu is built, and returning true keeps the menu
        // shown.
        clearFocusFromSearch()
        return true
    }
}
