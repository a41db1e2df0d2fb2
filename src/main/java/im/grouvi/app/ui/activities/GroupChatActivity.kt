/*
 * Runs the group chat screen on top of AbstractChatActivity. onPreCreate builds a
 * GroupChatViewModel from the intent before the base class sets up, and chatViewModel hands that
 * same instance to the base class. onCreate wires the toolbar, the pinned-message strip and
 * lifecycle-bound observers that turn view-model events into dialogs. The dialogs report back
 * through the listener methods, which forward to the view model. syncControls redraws the overlay
 * views from view-model state, and the options menu shows the request and reported-user counters
 * from view-model counts.
 */
package im.grouvi.app.ui.activities

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.adapters.FooterDecoration
import im.grouvi.app.core.ChatAccessDeniedView
import im.grouvi.app.core.EmptyCommentsGroupView
import im.grouvi.app.core.EmptySavedMessagesView
import im.grouvi.app.core.setOnSingleClickListener
import im.grouvi.app.entity.ContentMessage
import im.grouvi.app.entity.GroupChannel
import im.grouvi.app.helpers.DateHelper
import im.grouvi.app.ui.dialogs.AlertDialogFragment
import im.grouvi.app.ui.dialogs.GroupAdminSpamDialogFragment
import im.grouvi.app.ui.dialogs.GroupInfoDialogFragment
import im.grouvi.app.ui.dialogs.PinMessageDialogFragment
import im.grouvi.app.ui.dialogs.UsernameInputDialogFragment
import im.grouvi.app.ui.fragments.DirectChatHelperFragment
import im.grouvi.app.ui.view.ChatBottomButtonView
import im.grouvi.app.ui.view.PinnedMessageView
import im.grouvi.app.viewmodels.AbstractChatViewModel
import im.grouvi.app.viewmodels.GroupChatViewModel

/**
 * Acts as the listener for the username, group info, admin spam and pin dialogs; each callback
 * holds no logic beyond choosing which view-model call to make.
 */
class GroupChatActivity : AbstractChatActivity(), UsernameInputDialogFragment.Listener, GroupInfoDialogFragment.Listener,
        GroupAdminSpamDialogFragment.Listener, PinMessageDialogFragment.Listener {

    /**
     * Assigned in onPreCreate and read by everything after it, including the base class through
     * chatViewModel.
     */
    private lateinit var viewModel: GroupChatViewModel
    /**
     * These views are looked up in onCreate after super.onCreate, so they can only be used once
     * that lookup has run.
     */
    private lateinit var bottomButtonView: ChatBottomButtonView
    private lateinit var chatAccessDeniedView: ChatAccessDeniedView
    private lateinit var emptySavedMessagesView: EmptySavedMessagesView
    private lateinit var emptyCommentsGroupView: EmptyCommentsGroupView
    private lateinit var pinnedMessageView: PinnedMessageView

    /**
     * The view model is fetched and initialised before super.onPreCreate() so it is ready if the
     * base class reaches it through chatViewModel during that call; reading the lateinit
     * field before assignment would throw.
     */
    override fun onPreCreate() {
        viewModel = ViewModelProviders.of(this).get(GroupChatViewModel::class.java)

        with(viewModel) {
            // The cast throws ClassCastException if the intent carries a channel that is not a
            // GroupChannel.
            init(channelFromIntent as GroupChannel, membershipFromIntent, targetFromIntent)
        }

        super.onPreCreate()
    }

    /**
     * Returns the same instance as viewModel, so the base class and this class share one state.
     */
    override val chatViewModel: AbstractChatViewModel
        get() = viewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val recyclerView = recyclerView

        with(recyclerView) {
            addItemDecoration(FooterDecoration(viewModel))
        }

        val toolbarContentWrapper = toolbarContentWrapper
        // Personal chats and comments groups get a toolbar that cannot be clicked and no listener;
        // any other group opens GroupInfoActivity with its channel and membership.
        toolbarContentWrapper.isClickable = !viewModel.channel.isPersonal && !viewModel.channel.isCommentsGroup

        if (toolbarContentWrapper.isClickable) {
            toolbarContentWrapper.setOnSingleClickListener {
                GroupInfoActivity.start(this@GroupChatActivity, viewModel.channel, viewModel.membership)
            }
        }

        bottomButtonView = findViewById(R.id.bottom_button_view)
        chatAccessDeniedView = findViewById(R.id.chat_access_denied_view)
        emptySavedMessagesView = findViewById(R.id.empty_saved_messages_view)
        emptyCommentsGroupView = findViewById(R.id.empty_comments_group_view)
        pinnedMessageView = findViewById(R.id.pinned_message_view)

        // The pinned-message strip only forwards its dismiss and tap events to the view model,
        // which decides what to do.
        pinnedMessageView.onDismissClickCallback = {
            viewModel.onDismissPinnedMessageClicked()
        }

        pinnedMessageView.onMessageClickCallback = {
            viewModel.onGoToPinnedMessage()
        }

        with(viewModel) {
            // Observers are bound to this activity's lifecycle, so they stop when it is destroyed;
            // each shows a dialog under its own fragment-manager tag.
            showJoinWithUsernameInputLiveEvent.observe(this@GroupChatActivity, Observer {
                val usernameInputDialogFragment = UsernameInputDialogFragment.newInstance()
                usernameInputDialogFragment.show(supportFragmentManager, "username_input_dialog")
            })

            showJoinWithGroupInfoLiveEvent.observe(this@GroupChatActivity, Observer {
                val groupInfoDialogFragment = GroupInfoDialogFragment
                        .newInstance(viewModel.channel.description, viewModel.channel.ageRestricted)
                groupInfoDialogFragment.show(supportFragmentManager, "group_info_dialog")
            })

            showJoinRequestRejectedMessageLiveEvent.observe(this@GroupChatActivity, Observer {
                val alertDialogFragment = AlertDialogFragment.newAlertMessage(R.string.group_request_rejected)
                alertDialogFragment.show(supportFragmentManager, "error_alert")
            })

            // The it?.let in this and later observers skips null values, which is what
            // onNegativeButtonClick writes to clear a prompt.
            showAdminSpamDialogFragment.observe(this@GroupChatActivity, Observer {
                it?.let {
                    val groupAdminSpamDialogFragment = GroupAdminSpamDialogFragment.newInstance(it)
                    groupAdminSpamDialogFragment.show(supportFragmentManager, "admin_spam_dialog")
                }
            })

            // The prompt value is a triple: third feeds DateHelper.getPeriod for the message text,
            // while first and second stay in the LiveData for onPositiveButtonClick. actionType 2
            // is the key that routes the button clicks back here.
            showOverrideBlockPrompt.observe(this@GroupChatActivity, Observer {
                it?.let {
                    AlertDialogFragment.newInstance(
                            messageText = App.s(R.string.message_spam_message_extend_period, DateHelper.getPeriod(it.third)),
                            positiveButtonText = R.string.alert_ok,
                            negativeButtonText = R.string.alert_cancel,
                            actionType = 2
                    ).show(supportFragmentManager, "action_override_user_block")
                }
            })

            showBlockAdminPrompt.observe(this@GroupChatActivity, Observer {
                it?.let {
                    // actionType 3 marks this prompt for the button-click handlers below.
                    AlertDialogFragment.newInstance(
                            messageText = R.string.message_spam_message_ban_admin,
                            positiveButtonText = R.string.alert_ok,
                            negativeButtonText = R.string.alert_cancel,
                            actionType = 3
                    ).show(supportFragmentManager, "action_block_admin")
                }
            })

            pinnedMessageLiveData.observe(this@GroupChatActivity, Observer {
                pinnedMessageView.bind(it)
            })

            pinMessageLiveEvent.observe(this@GroupChatActivity, Observer {
                it?.let {
                    PinMessageDialogFragment.createDialogForPinMessage(it)
                            .show(supportFragmentManager, "action_message_pin")
                }
            })

            unpinMessageLiveEvent.observe(this@GroupChatActivity, Observer {
                it?.let {
                    PinMessageDialogFragment.createDialogForUnpinMessage(it)
                            .show(supportFragmentManager, "action_message_unpin")
                }
            })

            contactUserLiveEvent.observe(this@GroupChatActivity, Observer {
                it?.let { id -> DirectChatHelperFragment.start(this@GroupChatActivity, id) }
            })
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)

        // Both counter items get their icon here; whether they show and their numbers are set in
        // onPrepareOptionsMenu.
        menu.findItem(R.id.menu_action_reported_users).let {
            configMenuItem(it, R.drawable.spam_report)
        }

        menu.findItem(R.id.menu_action_requests).let {
            configMenuItem(it, R.drawable.join_request)
        }

        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val countReportedUsers = menu.findItem(R.id.menu_action_reported_users)
        // An item shows only for a count above zero; with a count of 0 it is hidden but its
        // counter text is still set, to "0".
        countReportedUsers.isVisible = viewModel.spammersMenuItemCount > 0

        val countRequests = menu.findItem(R.id.menu_action_requests)
        countRequests.isVisible = viewModel.requestsMenuItemCount > 0

        val reportedUsersCounter = countReportedUsers.actionView.findViewById<TextView>(R.id.counter)
        reportedUsersCounter.text = viewModel.spammersMenuItemCount.toString()

        val requestsCounter = countRequests.actionView.findViewById<TextView>(R.id.counter)
        requestsCounter.text = viewModel.requestsMenuItemCount.toString()

        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        return when (menuItem.itemId) {

            // Both handled items open a screen for the current channel and return true to consume
            // the selection; other items go to the base class.
            R.id.menu_action_reported_users -> {
                startActivity(ManageBlockedUsersActivity.getIntent(this@GroupChatActivity, viewModel.channel))
                true
            }

            R.id.menu_action_requests -> {
                startActivity(JoinRequestsActivity.getIntent(this@GroupChatActivity, viewModel.channel))
                true
            }

            else -> super.onOptionsItemSelected(menuItem)
        }
    }

    override fun syncControls() {
        super.syncControls()

        with(viewModel) {
            // Either denial flag shows the overlay with the group's title and description; when
            // neither is set it is removed from layout with GONE.
            if (privateGroupChatAccessDenied || localGroupChatAccessDenied) {
                chatAccessDeniedView.visibility = View.VISIBLE
                chatAccessDeniedView.bind(accessDeniedGroupTitle, accessDeniedGroupDescription)
            } else {
                chatAccessDeniedView.visibility = View.GONE
            }

            // Both empty-state views get the channel and the message count and decide their own
            // visibility from them.
            emptySavedMessagesView.bind(channel, messages.size)
            emptyCommentsGroupView.bind(channel, messages.size)
            bottomButtonView.data = bottomButtonData
        }

        // A null membership also triggers the refresh, since role?.isJoined is then null and null
        // != true holds. itemCount - 1 is the last adapter position, e.g. 4 for five items.
        if (viewModel.membership?.banType?.isBanned == true
                || viewModel.membership?.role?.isJoined != true) {
            // here comes the footer item which should be updated
            messagesAdapter.notifyItemChanged(messagesAdapter.itemCount - 1)
        }
    }

    /**
     * The overload with a name joins using that name; the one without a name joins without passing
     * one.
     */
    override fun onJoinClick(fakeName: String) {
        viewModel.joinGroup(fakeName)
    }

    override fun onJoinClick() {
        viewModel.joinGroup()
    }

    override fun onAdminSpam(message: ContentMessage) {
        // Acts as a toggle: a message already reported as spam is un-reported, any other message
        // is reported.
        if (message.isSpamReported) {
            viewModel.unSpamMessage(message)
        } else {
            viewModel.spamMessage(message)
        }
    }

    /**
     * The ban period from the dialog is passed through unchanged.
     */
    override fun onAdminBlock(message: ContentMessage, banPeriod: Int) {
        viewModel.blockUser(message, banPeriod)
    }

    override fun onPositiveButtonClick(actionType: Int?) {
        when (actionType) {
            // Reads the pair stored in the prompt's LiveData and bans using its first and second
            // values. If the value was already cleared to null, nothing happens. Any other action
            // type goes to the base class.
            2 -> {
                val data = viewModel.showOverrideBlockPrompt.value
                data?.let { viewModel.banUserByMessageId(it.first, it.second) }
            }
            3 -> {
                val data = viewModel.showBlockAdminPrompt.value
                data?.let { viewModel.banUserByMessageId(it.first, it.second) }
            }
            else -> super.onPositiveButtonClick(actionType)
        }
    }

    override fun onNegativeButtonClick(actionType: Int?) {
        when (actionType) {
            // Clearing the value means a later positive click for the same type finds null and
            // bans no one.
            2 -> viewModel.showOverrideBlockPrompt.value = null
            3 -> viewModel.showBlockAdminPrompt.value = null
            else -> super.onNegativeButtonClick(actionType)
        }
    }

    /**
     * The pin dialog callbacks forward straight to the view model, which holds the pinned-message
     * state.
     */
    override fun onUnpinMessage() {
        viewModel.unpinMessage()
    }

    override fun onPinMessage(message: ContentMessage) {
        viewModel.pinMessage(message)
    }

    override fun onDismissPinnedMessage() {
        viewModel.dismissPinnedMessage()
    }
}
