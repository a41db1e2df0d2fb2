/*
 * Shows a group channel's pending join requests; the channel arrives as JSON in the intent built
 * by getIntent. onCreate decodes the channel and passes it to the view model, which is shared with
 * the list adapter. It then subscribes to the view model's events: list refreshes, closing the
 * screen, opening a user's profile, switching between an info message and the list, and error
 * alerts. The view model's init is called before the toolbar subtitle reads its channel.
 */
package im.grouvi.app.ui.activities

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.SpannableString
import android.view.View
import android.widget.TextView

import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken

import im.grouvi.app.App
import im.grouvi.app.GsonFactory
import im.grouvi.app.R
import im.grouvi.app.adapters.JoinRequestsAdapter
import im.grouvi.app.core.toJsonString
import im.grouvi.app.entity.GroupChannel
import im.grouvi.app.entity.User
import im.grouvi.app.ui.dialogs.AlertDialogFragment
import im.grouvi.app.viewmodels.JoinRequestsViewModel

class JoinRequestsActivity : ToolbarActivity() {

    private lateinit var viewModel: JoinRequestsViewModel

    private lateinit var adapter: JoinRequestsAdapter

    private lateinit var recyclerView: RecyclerView

    private lateinit var infoTextView: TextView

    companion object {
        val keyChannel = "channel"

        /**
         * Serializes the channel under keyChannel, the same key onCreate reads it back from.
         */
        fun getIntent(context: Context, channel: GroupChannel): Intent {
            val intent = Intent(context, JoinRequestsActivity::class.java)
            intent.putExtra(keyChannel, channel.toJsonString())
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_join_requests)

        viewModel = ViewModelProviders.of(this).get(JoinRequestsViewModel::class.java)
        adapter = JoinRequestsAdapter(viewModel)
        // Stable ids let RecyclerView keep matching item views across the notifyDataSetChanged
        // calls made by the observers below.
        adapter.setHasStableIds(true)

        // A missing or unparsable channel extra falls back to an empty channel
        val groupChannel: GroupChannel
        val channelJson = intent.getStringExtra(keyChannel)
        groupChannel = if (channelJson != null) {
            try {
                val channelType = object : TypeToken<GroupChannel>() {}.type
                // fromJson can return null, for example for a JSON null literal, so the elvis
                // keeps groupChannel non-null.
                GsonFactory.gson.fromJson<GroupChannel>(channelJson, channelType) ?: GroupChannel()
            } catch (e: JsonParseException) {
                e.printStackTrace()
                GroupChannel()
            }
        } else {
            GroupChannel()
        }

        // Must stay above the subtitle line, which reads viewModel.channel.
        viewModel.init(groupChannel)

        setToolbarTitle(R.string.group_group_info_pending_request_title)
        setToolbarSubTitle(SpannableString(viewModel.channel.name))

        recyclerView = findViewById(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter

        infoTextView = findViewById(R.id.info_text_view)

        // Each observer is tied to this activity's lifecycle, so events arrive only while it is
        // active.
        viewModel.requestsLiveEvent.observe(this, object : Observer<Unit> {
            override fun onChanged(unit: Unit?) {
                adapter.notifyDataSetChanged()
            }
        })

        viewModel.finishLiveEvent.observe(this, object : Observer<Unit> {
            override fun onChanged(unit: Unit?) {
                finish()
            }
        })

        viewModel.openUserLiveEvent.observe(this, object : Observer<User> {
            override fun onChanged(user: User?) {
                // The user is passed through to ProfileActivity as received, including null.
                ProfileActivity.start(this@JoinRequestsActivity, user)
            }
        })

        // The emitted value is ignored; syncInfoText reads viewModel.infoText directly.
        viewModel.infoTextLiveEvent.observe(this, object: Observer<Int>{
            override fun onChanged(integer: Int?) {
                syncInfoText()
            }
        })

        viewModel.errorLiveEvent.observe(this, object : Observer<Int> {
            override fun onChanged(errorResId: Int?) {
                // A null error id shows no dialog.
                errorResId?.let {
                    AlertDialogFragment
                            .newAlertMessage(it)
                            .show(supportFragmentManager, "error_alert")
                }
            }
        })
    }

    /**
     * Shows either the info message or the list, never both. A non-null viewModel.infoText is
     * resolved through App.s and hides the list. A null value hides the message, shows the list
     * and refreshes it.
     */
    private fun syncInfoText(){
        val infoText = viewModel.infoText
        if (infoText != null) {
            infoTextView.text = App.s(infoText)
            infoTextView.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
        } else {
            infoTextView.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
            adapter.notifyDataSetChanged()
        }
    }

}
