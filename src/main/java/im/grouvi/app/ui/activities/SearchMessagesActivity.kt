/*
 * Opens the filtered-messages screen in search mode for a single channel. start() passes the
 * channel, and the membership when present, as JSON string extras. onPreCreate decodes them,
 * creates a SearchMessagesViewModel, initialises it and only then runs the superclass step.
 */
package im.grouvi.app.ui.activities

import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent

import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken

import im.grouvi.app.GsonFactory
import im.grouvi.app.core.toJsonString
import im.grouvi.app.entity.Channel
import im.grouvi.app.entity.Membership
import im.grouvi.app.viewmodels.SearchMessagesViewModel

class SearchMessagesActivity : FilteredMessagesActivity() {

    companion object {
        private const val keyChannel = "channel"
        private const val keyMembership = "membership"

        /**
         * The channel is required, but the membership is added only when non-null.
         */
        fun start(context: Context, channel: Channel, membership: Membership?) {
            val intent = Intent(context, SearchMessagesActivity::class.java)
            intent.putExtra(keyChannel, channel.toJsonString())
            if (membership != null) {
                intent.putExtra(keyMembership, membership.toJsonString())
            }
            context.startActivity(intent)
        }
    }

    override fun onPreCreate() {
        viewModel = ViewModelProviders.of(this).get(SearchMessagesViewModel::class.java)

        val channelJson = intent.getStringExtra(keyChannel)
        // A missing extra or malformed JSON gives null here, and the channel!! below then throws a
        // NullPointerException.
        val channel: Channel? = if (channelJson == null) null else
            try {
                GsonFactory.gson.fromJson<Channel>(channelJson, object : TypeToken<Channel>() {}.type)
            } catch (e: JsonParseException) {
                e.printStackTrace()
                null
            }

        val membershipJson = intent.getStringExtra(keyMembership)
        // An absent or unparsable membership stays null and is passed on as null.
        val membership: Membership? = if (membershipJson == null) null else
            try {
                GsonFactory.gson.fromJson<Membership>(membershipJson, object : TypeToken<Membership>() {}.type)
            } catch (e: JsonParseException) {
                e.printStackTrace()
                null
            }

        // The view model is initialised before super.onPreCreate() is called.
        viewModel.init(channel!!, membership)
        super.onPreCreate()
    }
}
