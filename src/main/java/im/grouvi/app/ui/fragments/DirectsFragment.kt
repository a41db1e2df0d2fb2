/*
 * Shows the list of direct conversations in one of two modes, read from the "mode" argument. It
 * plugs a DirectsViewModel and a DirectsAdapter into the shared channel-items base fragment
 * through the two abstract overrides. onPreCreate must assign both before anything reads them,
 * including builder, which checks the mode. onCreate turns view model live events into navigation
 * to a profile, to the hidden-chats screen or to the dialer. The per-item action menu sends mute
 * and hide toggles straight to the view model, while delete and block first ask for confirmation.
 */
package im.grouvi.app.ui.fragments

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import im.grouvi.app.R
import im.grouvi.app.adapters.AbstractChannelItemsAdapter
import im.grouvi.app.adapters.DirectsAdapter
import im.grouvi.app.backend.ApiClient
import im.grouvi.app.backend.ApiSubscriberNew
import im.grouvi.app.entity.Action
import im.grouvi.app.entity.ChannelItem
import im.grouvi.app.entity.Membership
import im.grouvi.app.helpers.LinkClickHelper
import im.grouvi.app.ui.activities.HiddenMembershipsActivity
import im.grouvi.app.ui.activities.ProfileActivity
import im.grouvi.app.ui.activities.UserExploreActivity
import im.grouvi.app.ui.dialogs.AlertDialogFragment
import im.grouvi.app.ui.extensions.FragmentToolbar
import im.grouvi.app.viewmodels.AbstractChannelItemsViewModel
import im.grouvi.app.viewmodels.DirectsViewModel

class DirectsFragment : AbstractChannelItemsFragment() {

    private lateinit var viewModel: DirectsViewModel
    private lateinit var adapter: DirectsAdapter

    /**
     * Both getters return lateinit fields, so reading them before onPreCreate throws
     * UninitializedPropertyAccessException.
     */
    override val abstractViewModel: AbstractChannelItemsViewModel get() = viewModel
    override val abstractAdapter: AbstractChannelItemsAdapter get() = adapter

    override fun builder(): FragmentToolbar {
        val toolbar = FragmentToolbar.Builder()
            .withId(kg.jia.R.id.toolbar)
            .withTitleId(R.id.toolbar_title)
            .withTitle(title)

        // This relies on viewModel.init having already run. Only Hidden mode gets a back arrow,
        // which hands off to the activity's back handling.
        if(viewModel.mode == AbstractChannelItemsViewModel.Mode.Hidden) {
            toolbar.withNavigationButton(R.drawable.ic_arrow_back) {
                activity?.onBackPressed()
            }
        }

        return toolbar.build()
    }

    override fun onPreCreate() {
        viewModel = ViewModelProviders.of(this).get(DirectsViewModel::class.java)

        // This requires the "mode" argument that newInstance sets, because the non-null cast
        // throws when it is absent.
        val mode = arguments?.getSerializable("mode") as AbstractChannelItemsViewModel.Mode
        viewModel.init(mode)

        if(mode == AbstractChannelItemsViewModel.Mode.Hidden) {
            title = R.string.main_contacts_hidden_chats_title
        } else {
            title = R.string.main_contacts_title
        }

        adapter = DirectsAdapter(viewModel)
        // The base onPreCreate runs last, once viewModel and adapter are assigned, so any base
        // code that reads the abstract overrides finds them set.
        super.onPreCreate()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Observers are bound to this fragment's lifecycle, and a null user is ignored.
        viewModel.openDefinedUserLiveEvent.observe(this, Observer {
            user ->
            user?.let {
                activity?.apply {
                    ProfileActivity.start(this, user, fragment = this@DirectsFragment)
                }
            }
        })

        viewModel.openHiddenItemsLiveEvent.observe(this, Observer {
            activity?.apply {
                HiddenMembershipsActivity.start(this, HiddenMembershipsActivity.Mode.Directs)
            }
        })

        // A null phone number is ignored.
        viewModel.callPhoneNumberLiveEvent.observe(this, Observer {
            it?.let {
                LinkClickHelper.openDialActivity(it)
            }
        })
    }

    /**
     * The menu order depends on state. A live, muted, visible channel gets Unmute, Delete, Hide,
     * Block. A deleted hidden channel gets only Delete and Unhide.
     */
    override fun showActionMenu(channelItem: ChannelItem) {
        val membership = channelItem.membership
        val channel = channelItem.channel

        val actions = arrayListOf<Action>()
        if(!channel.deleted) {
            actions.add(if(membership.muted) Action.Unmute else Action.Mute)
        }
        actions.add(Action.Delete)
        actions.add(if(membership.hidden) Action.Unhide else Action.Hide)
        if(!channel.deleted) {
            actions.add(Action.Block)
        }

        // This assumes the fragment is attached to an AppCompatActivity, because the cast throws
        // otherwise.
        BottomContextMenuFragment.show(actions, activity as AppCompatActivity, object: BottomContextMenuFragment.ActionChosenListener{
            override fun onActionChosen(action: Action) {
                onContextAction(action, membership)
            }
        })
    }

    private fun onContextAction(action: Action, membership: Membership) {
        when (action) {
            Action.Unmute, Action.Mute -> viewModel.onToggleMute(membership)
            Action.Hide, Action.Unhide -> viewModel.onToggleHide(membership)
            Action.Delete -> onDelete(membership)
            // Any other Action value is ignored.
            Action.Block -> onBlock(membership)
            else -> {}
        }
    }

    /**
     * The dialog cannot be dismissed by tapping outside, and only the positive button leads to
     * blockDirect.
     */
    private fun onBlock(membership: Membership) {
        activity?.let {
            AlertDialog.Builder(it)
                .setMessage(getString(R.string.main_contacts_menu_block_window_message))
                .setCancelable(false)
                .setPositiveButton(R.string.chat_context_menu_block){ dialog, which ->
                    blockDirect(membership)
                }
                .setNegativeButton(R.string.alert_cancel, null).show()
        }
    }

    private fun blockDirect(membership: Membership) {
        // The update sends the current muted, pinned and hidden flags together with ignored=true,
        // so only the ignore state changes on the server.
        membership.ignored = true
        subscribe(ApiClient.getService().updateMembership(membership.id, membership.muted, membership.pinned, membership.hidden, membership.ignored, null), object: ApiSubscriberNew<Void>() {
            // On failure the user only sees an alert.
            override fun onFailure() {
                AlertDialogFragment.newAlertMessage(R.string.failed_to_block_conversation).show(
                    (activity as? AppCompatActivity)?.supportFragmentManager, "alert_message")

            }
        })
    }

    /**
     * Leaving the conversation through viewModel.onLeave happens only after the user confirms.
     */
    private fun onDelete(membership: Membership) {
        activity?.let {
            AlertDialog.Builder(it)
                .setMessage(R.string.main_contacts_menu_delete_window_message)
                .setCancelable(false)
                .setPositiveButton(R.string.alert_delete){ dialog, which ->
                    viewModel.onLeave(membership)
                }
                .setNegativeButton(R.string.alert_cancel, null).show()
        }
    }

    override fun onSearchClicked() {
        context?.apply {
            UserExploreActivity.start(this)
        }
    }

    companion object {

        /**
         * Both position (default 0) and mode are stored, but onPreCreate reads only mode.
         */
        fun newInstance(mode: AbstractChannelItemsViewModel.Mode, position: Int = 0): DirectsFragment {
            return DirectsFragment().apply {
                arguments = Bundle().apply {
                    putInt("position", position)
                    putSerializable("mode", mode)
                }
            }
        }
    }
}
