/*
 * Shows a channel's blocked members in a list with sticky headers, driven by a view model. The
 * channel arrives as a JSON string extra built by getIntent, is parsed with Gson and is handed to
 * the view model. The activity observes the view model's events to refresh the list, show error
 * alerts, open profile or message-review screens and show the manage dialog. The dialog's block
 * and unblock choices come back through the listener methods to the view model. Confirming the
 * no-banned-members dialog finishes the activity.
 */
package im.grouvi.app.ui.activities

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.TextView

import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration

import im.grouvi.app.GsonFactory
import im.grouvi.app.R
import im.grouvi.app.adapters.ManageBlockedUsersAdapter
import im.grouvi.app.core.toJsonString
import im.grouvi.app.entity.GroupChannel
import im.grouvi.app.ui.dialogs.AlertDialogFragment
import im.grouvi.app.ui.dialogs.ManageBlockedUsersDialogFragment
import im.grouvi.app.viewmodels.ManageBlockedUsersViewModel

class ManageBlockedUsersActivity : ToolbarActivity(),
        ManageBlockedUsersDialogFragment.Listener,
        AlertDialogFragment.Listener {
    private lateinit var adapter: ManageBlockedUsersAdapter
    private lateinit var viewModel: ManageBlockedUsersViewModel
    private var infoTextView: TextView? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_manage_users)
        setToolbarTitle(R.string.group_chat_blocked_users_title)
        infoTextView = findViewById(kg.jia.R.id.info_text)

        viewModel = ViewModelProviders.of(this).get(ManageBlockedUsersViewModel::class.java)
        val channelJson = intent.getStringExtra(keyChannel)
        var channel: GroupChannel? = null
        if (channelJson != null) {
            try {
                // The anonymous TypeToken supplies the full GroupChannel type to Gson. On a
                // JsonParseException the stack trace is printed and channel stays null.
                channel = GsonFactory.gson.fromJson(channelJson, object : TypeToken<GroupChannel>() {}.type)
            } catch (e: JsonParseException) {
                e.printStackTrace()
            }
        }
        // A missing or unparsable extra yields an empty GroupChannel, so init always receives a
        // non-null channel.
        viewModel.init(channel ?: GroupChannel())
        val recyclerView = findViewById<RecyclerView>(kg.jia.R.id.recycler_view)
        adapter = ManageBlockedUsersAdapter(viewModel)
        // With stable ids, the adapter's getItemId must return one fixed, unique id for each row.
        adapter.setHasStableIds(true)
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(this)

        val headersDecor = StickyRecyclerHeadersDecoration(adapter)
        recyclerView.addItemDecoration(headersDecor)
        // The sticky header decoration caches header views, so each full data change must clear
        // them. Only onChanged is overridden, so range-specific notifications leave the cache
        // untouched.
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                headersDecor.invalidateHeaders()
            }
        })

        // Null payloads are skipped; the payload is passed to setMessage as a resource and shown
        // in a plain OK alert.
        viewModel.errorLiveEvent.observe(this, Observer { messageRes ->
            messageRes?.let {
                AlertDialog.Builder(this@ManageBlockedUsersActivity)
                        .setMessage(messageRes)
                        .setPositiveButton(R.string.alert_ok, null)
                        .show()
            }
        })

        viewModel.bannedMembersLiveEvent.observe(this, Observer {
            adapter.notifyDataSetChanged()
        })

        // The ACTION_NO_BANNED_MEMBERS tag travels with the dialog so that onPositiveButtonClick
        // can recognise it and finish.
        viewModel.noBannedMembersLiveData.observe(this, Observer { content ->
            content?.let {
                AlertDialogFragment.newInstance(messageText = content,
                        positiveButtonText = R.string.alert_ok,
                        actionType = ACTION_NO_BANNED_MEMBERS)
                        .show(supportFragmentManager, "no_banned_members")
            }
        })

        viewModel.openProfileLiveEvent.observe(this, Observer { user ->
            user?.let {
                ProfileActivity.start(this@ManageBlockedUsersActivity, it)
            }
        })

        viewModel.reviewMessagesLiveEvent.observe(this, Observer { member ->
            member?.let {
                BannedUserActivity.start(this, viewModel.channel, it)
            }
        })

        // The dialog receives only the member id, and its result returns through onBlock or
        // onUnblock.
        viewModel.manageDialogLiveEvent.observe(this, Observer { member ->
            member?.let {
                val dialog = ManageBlockedUsersDialogFragment.newInstance(
                        memberId = it.id, showUnblock = true)
                dialog.show(supportFragmentManager, "manage_dialog")
            }
        })
    }

    /**
     * Both values come from the manage dialog and are passed on unchanged.
     */
    override fun onBlock(memberId: Long, banPeriod: Int) {
        viewModel.blockUser(memberId, banPeriod)
    }

    override fun onUnblock(memberId: Long) {
        viewModel.unblockUser(memberId)
    }

    /**
     * Only ACTION_NO_BANNED_MEMBERS triggers anything; other action types and null are ignored.
     */
    override fun onPositiveButtonClick(actionType: Int?) {
        when (actionType) {
            ACTION_NO_BANNED_MEMBERS -> finish()
        }
    }

    override fun onNegativeButtonClick(actionType: Int?) {}

    companion object {
        const val keyChannel = "channel"
        const val ACTION_NO_BANNED_MEMBERS = 1

        /**
         * The channel is serialised to JSON under keyChannel, which is the same key onCreate reads
         * and parses.
         */
        fun getIntent(context: Context, channel: GroupChannel): Intent {
            val intent = Intent(context, ManageBlockedUsersActivity::class.java)
            intent.putExtra(keyChannel, channel.toJsonString())
            return intent
        }
    }
}
