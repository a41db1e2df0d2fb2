/*
 * Shows the messages of one banned group member in a group channel and lets the user block or
 * unblock that member. The channel and member arrive as JSON strings in the intent extras written
 * by start. They are parsed back with Gson and passed to BannedUserViewModel. The activity then
 * observes the view model's live events to refresh the list, open the block dialog, show progress
 * and errors, open the chat at a clicked message, or finish. The dialog's onBlock callback passes
 * the chosen ban period back to the view model.
 */
package im.grouvi.app.ui.activities

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken

import im.grouvi.app.GsonFactory
import im.grouvi.app.R
import im.grouvi.app.adapters.FilteredMessagesAdapter
import im.grouvi.app.core.toJsonString
import im.grouvi.app.entity.BannedGroupMember
import im.grouvi.app.entity.Channel
import im.grouvi.app.entity.GroupChannel
import im.grouvi.app.ui.dialogs.AlertDialogFragment
import im.grouvi.app.ui.dialogs.ManageBlockedUsersDialogFragment
import im.grouvi.app.viewmodels.AbstractMessagesViewModel
import im.grouvi.app.viewmodels.BannedUserViewModel

class BannedUserActivity : AbstractMessagesActivity(), ManageBlockedUsersDialogFragment.Listener {

    override lateinit var messagesAdapter: FilteredMessagesAdapter
    private lateinit var viewModel: BannedUserViewModel
    override val messagesViewModel: AbstractMessagesViewModel
        get() = viewModel

    override val contentResourceId: Int
        get() = R.layout.activity_banned_user

    /**
     * viewModel and messagesAdapter are assigned before super.onCreate, so the lateinit overrides
     * are already set if they are read during the base setup.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        viewModel = ViewModelProviders.of(this).get(BannedUserViewModel::class.java)

        // A missing extra or a JsonParseException leaves null here, and the cast then throws. A
        // parsed channel that is not a GroupChannel also fails the cast.
        val channel = intent.getStringExtra(keyChannel)?.let {
            try {
                val type = object : TypeToken<Channel>() {}.type
                GsonFactory.gson.fromJson<Channel>(it, type)
            } catch (e: JsonParseException) {
                e.printStackTrace()
                null
            }
        } as GroupChannel

        // As with the channel, a missing or unparsable member makes the non-null assertion throw,
        // so the activity cannot run without one.
        val member = intent.getStringExtra(keyMember)?.let {
            try {
                val type = object : TypeToken<BannedGroupMember>() {}.type
                GsonFactory.gson.fromJson<BannedGroupMember>(it, type)
            } catch (e: JsonParseException) {
                e.printStackTrace()
                null
            }
        }!!
        viewModel.init(channel, member)

        messagesAdapter = FilteredMessagesAdapter(viewModel, this)
        super.onCreate(savedInstanceState)
        // Lays the list out from the top instead of anchoring it to the bottom.
        layoutManager.stackFromEnd = false

        viewModel.itemsLiveEvent.observe(this, Observer {
            messagesAdapter.notifyDataSetChanged()
        })
        viewModel.manageDialogLiveEvent.observe(this, Observer {
            ManageBlockedUsersDialogFragment.newInstance(
                viewModel.bannedGroupMember.id, false
            ).show(supportFragmentManager, "dialog")
        })
        viewModel.finishLiveEvent.observe(this, Observer { finish() })
        viewModel.inProgressLiveEvent.observe(this, Observer {
            // The event value is nullable, and null is treated like false, which hides the
            // progress bar.
            if (it == true) {
                showProgressBar()
            } else {
                hideProgressBar()
            }
        })
        viewModel.errorLiveEvent.observe(this, Observer { snackbarMessage ->
            snackbarMessage?.let {
                AlertDialogFragment.newAlertMessage(it).show(supportFragmentManager, "error_alert")
            }
        })
        viewModel.messageClickLiveEvent.observe(this, Observer {
            it?.let {
                AbstractChatActivity.start(this, withChannel = viewModel.channel, targetSerial = it.serial)
            }
        })
        findViewById<View>(R.id.block_user).setOnClickListener {
            viewModel.onBlockUser()
        }
        findViewById<View>(R.id.unblock_user).setOnClickListener {
            viewModel.unblockUser()
        }
    }

    /**
     * memberId is ignored; the view model blocks its own bannedGroupMember for the given period.
     */
    override fun onBlock(memberId: Long, banPeriod: Int) {
        viewModel.blockUser(banPeriod)
    }

    /**
     * Unblocking is not handled through the dialog; the unblock_user button calls the view model
     * directly.
     */
    override fun onUnblock(memberId: Long) = Unit

    companion object {
        private const val keyChannel = "channel"
        private const val keyMember = "member"

        /**
         * Serializes both objects with toJsonString under the same keys that onCreate reads back.
         */
        fun start(
            context: Context,
            channel: GroupChannel,
            member: BannedGroupMember
        ) {
            val starter = Intent(context, BannedUserActivity::class.java)
            starter.putExtra(keyChannel, channel.toJsonString())
            starter.putExtra(keyMember, member.toJsonString())
            context.startActivity(starter)
        }
    }
}
