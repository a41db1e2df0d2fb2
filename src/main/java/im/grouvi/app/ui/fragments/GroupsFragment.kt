/*
 * Shows a list of group channel memberships in a mode read from the fragment arguments, and turns
 * the user's choices into calls on GroupsViewModel. onPreCreate builds the view model and adapter
 * before calling super, so the overridden abstractViewModel and abstractAdapter getters return set
 * values. onCreate then subscribes to view model events that open a chat, open the hidden
 * memberships screen, or refresh the toolbar menu. showActionMenu builds a bottom menu from
 * channel and membership flags. Some choices (More, or Exit by an owner) open a second menu whose
 * own handler calls the view model.
 */
package im.grouvi.app.ui.fragments

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import im.grouvi.app.App
import im.grouvi.app.AppSession
import im.grouvi.app.R
import im.grouvi.app.adapters.AbstractChannelItemsAdapter
import im.grouvi.app.adapters.GroupsAdapter
import im.grouvi.app.entity.Action
import im.grouvi.app.entity.ChannelItem
import im.grouvi.app.entity.GroupChannel
import im.grouvi.app.entity.Membership
import im.grouvi.app.ui.activities.AbstractChatActivity
import im.grouvi.app.ui.activities.CreateGroupActivity
import im.grouvi.app.ui.activities.GroupExploreActivity
import im.grouvi.app.ui.activities.HiddenMembershipsActivity
import im.grouvi.app.ui.extensions.FragmentToolbar
import im.grouvi.app.viewmodels.AbstractChannelItemsViewModel
import im.grouvi.app.viewmodels.GroupsViewModel

class GroupsFragment : AbstractChannelItemsFragment() {

    /**
     * Both lateinit fields are assigned only in onPreCreate, so reading the abstract getters
     * before then throws UninitializedPropertyAccessException.
     */
    private lateinit var viewModel: GroupsViewModel
    private lateinit var adapter: GroupsAdapter

    override val abstractViewModel: AbstractChannelItemsViewModel get() = viewModel

    override val abstractAdapter: AbstractChannelItemsAdapter get() = adapter

    /**
     * The mode is the one passed to viewModel.init in onPreCreate, so this must not run before
     * that call.
     */
    private fun isRegularMode() = viewModel.mode == AbstractChannelItemsViewModel.Mode.Regular

    override fun builder(): FragmentToolbar =
        FragmentToolbar.Builder()
            .withId(R.id.toolbar)
            .withTitleId(R.id.toolbar_title)
            .withTitle(title)
            .apply {
                // Regular mode inflates the groups menu with a create-group item; any other mode
                // gets a back arrow instead, so no create-group item exists there.
                if (isRegularMode()) {
                    withMenu(R.menu.groups)
                    withMenuItems(
                        mutableListOf(R.id.create_group),
                        mutableListOf(MenuItem.OnMenuItemClickListener {
                            startActivity(Intent(activity, CreateGroupActivity::class.java))
                            // Returning false reports the click as not consumed after starting
                            // CreateGroupActivity.
                            false
                        })
                    )
                } else {
                    withNavigationButton(R.drawable.ic_arrow_back) {
                        activity?.onBackPressed()
                    }
                }
            }
            .build()

    /**
     * The check is limited to regular mode because only that mode inflates the menu holding
     * create_group. It needs the fragment view to exist, since a null from view?.findViewById
     * fails the non-null cast to Toolbar.
     */
    private fun updateOptionsMenuItemsVisibility() {
        if (isRegularMode()) {
            val fragmentToolbar = view?.findViewById<View>(R.id.toolbar) as Toolbar
            fragmentToolbar
                .menu
                .findItem(R.id.create_group).isVisible = viewModel.isGroupCreationAllowed
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The initial visibility is applied once the view exists; later changes arrive through
        // optionsMenuLiveEvent.
        updateOptionsMenuItemsVisibility()
    }

    override fun onPreCreate() {
        viewModel = ViewModelProviders.of(this).get(GroupsViewModel::class.java)
        // The mode argument is required: a fragment not created via newInstance has no value here,
        // and the non-null cast fails.
        val mode = arguments?.getSerializable(ARG_MODE) as AbstractChannelItemsViewModel.Mode
        viewModel.init(mode)
        // Hidden mode gets the hidden-groups title; Regular and any other mode use the main groups
        // title.
        title =
            if (mode == AbstractChannelItemsViewModel.Mode.Hidden)
                R.string.main_groups_hidden_groups_title
            else
                R.string.main_groups_title
        adapter = GroupsAdapter(viewModel)
        // The superclass call comes last, after both fields hold values, so the overridden getters
        // can be read from it.
        super.onPreCreate()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Observers are bound to this fragment's lifecycle; activity?.let skips navigation when
        // the fragment is not attached.
        viewModel.openDefinedChannelLiveEvent.observe(this, Observer { channel ->
            activity?.let {
                AbstractChatActivity.start(it, withChannel = channel)
            }
        })
        viewModel.openHiddenItemsLiveEvent.observe(this, Observer {
            activity?.let { HiddenMembershipsActivity.start(it, HiddenMembershipsActivity.Mode.Groups) }
        })
        viewModel.optionsMenuLiveEvent.observe(this, Observer {
            updateOptionsMenuItemsVisibility()
        })
    }

    override fun showActionMenu(channelItem: ChannelItem) {
        val membership = channelItem.membership
        // The cast assumes every item in this list holds a GroupChannel; any other channel type
        // throws ClassCastException.
        val channel = channelItem.channel as GroupChannel

        val actions = ArrayList<Action>()
        // Example: a live, non-mandatory comments group that is muted and pinned, whose owner is
        // its sole member, yields Unmute, Unpin and ExitAndDelete, with no More.
        if (!channel.deleted && !channel.privacy.isMandatory) {
            actions += if (membership.muted) Action.Unmute else Action.Mute
        }
        if (!channel.deleted && channel.isCommentsGroup) {
            actions += if (membership.pinned) Action.Unpin else Action.PinToTop
        }
        // A deleted channel always offers leaving, even when its privacy is mandatory.
        // ExitAndDelete replaces Exit only for an owner or admin who is the only member.
        if (!channel.privacy.isMandatory || channel.deleted) {
            actions += if (
                (membership.role.isOwner || membership.role.isAdmin) && channel.membersCount == 1
            ) {
                Action.ExitAndDelete
            } else {
                Action.Exit
            }
        }
        if (!channel.isCommentsGroup) {
            actions += Action.More
        }
        if (actions.isNotEmpty()) {
            BottomContextMenuFragment.show(
                actions,
                activity as AppCompatActivity,
                object : BottomContextMenuFragment.ActionChosenListener {
                    override fun onActionChosen(action: Action) {
                        onContextAction(action, membership)
                    }
                }
            )
        }
    }

    private fun onContextAction(action: Action, membership: Membership) {
        when (action) {
            Action.PinToTop, Action.Unpin -> viewModel.onTogglePin(membership)
            Action.Mute, Action.Unmute -> viewModel.onToggleMute(membership)
            Action.More -> onMoreClicked(membership)
            // An owner choosing Exit gets a second menu to choose between leaving and deleting;
            // any other role leaves at once.
            Action.Exit -> {
                if (membership.role.isOwner) {
                    onGroupExitByOwner(membership)
                } else {
                    viewModel.onLeave(membership)
                }
            }
            Action.ExitAndDelete -> viewModel.onDelete(membership)
            else -> { /* no-op */
            }
        }
    }

    /**
     * Cancel reaches the else branch of onGroupExitByOwnerContextAction and does nothing.
     */
    private fun onGroupExitByOwner(membership: Membership) {
        val actions = arrayListOf(
            Action.Exit,
            Action.ExitAndDelete,
            Action.Cancel
        )
        BottomContextMenuFragment.show(
            actions,
            App.s(R.string.main_groups_menu_delete_window_message),
            activity as AppCompatActivity,
            object : BottomContextMenuFragment.ActionChosenListener {
                override fun onActionChosen(action: Action) {
                    onGroupExitByOwnerContextAction(action, membership)
                }
            }
        )
    }

    private fun onGroupExitByOwnerContextAction(action: Action, membership: Membership) {
        when (action) {
            Action.Exit -> viewModel.onLeave(membership)
            Action.ExitAndDelete -> viewModel.onDelete(membership)
            else -> { /* no-op */
            }
        }
    }

    /**
     * The More menu always has two entries, each chosen from the membership's current hidden and
     * pinned state.
     */
    private fun onMoreClicked(membership: Membership) {
        val actions = arrayListOf(
            if (membership.hidden) Action.Unhide else Action.Hide,
            if (membership.pinned) Action.Unpin else Action.PinToTop
        )
        BottomContextMenuFragment.show(
            actions,
            activity as AppCompatActivity,
            object : BottomContextMenuFragment.ActionChosenListener {
                override fun onActionChosen(action: Action) {
                    onMoreContextAction(action, membership)
                }
            }
        )
    }

    private fun onMoreContextAction(action: Action, membership: Membership) {
        when (action) {
            Action.PinToTop, Action.Unpin -> viewModel.onTogglePin(membership)
            Action.Hide, Action.Unhide -> viewModel.onToggleHide(membership)
            else -> { /* no-op */
            }
        }
    }

    /**
     * Search leaves this list and opens GroupExploreActivity.
     */
    override fun onSearchClicked() {
        context?.let { GroupExploreActivity.start(it) }
    }

    companion object {
        private const val ARG_MODE = "mode"

        /**
         * Stores position under "position" and the mode under ARG_MODE, the key onPreCreate reads
         * back. Position defaults to 0.
         */
        fun newInstance(mode: AbstractChannelItemsViewModel.Mode, position: Int = 0): GroupsFragment {
            return GroupsFragment().apply {
                arguments = Bundle().apply {
                    putInt("position", position)
                    putSerializable(ARG_MODE, mode)
                }
            }
        }
    }
}
