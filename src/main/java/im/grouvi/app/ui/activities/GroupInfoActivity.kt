/*
 * Shows a group's details screen. It decodes a GroupChannel and an optional Membership from JSON
 * intent extras, hands both to a GroupInfoViewModel, and renders a collapsing header plus a
 * RecyclerView list fed by GroupInfoAdapter. After that, the view model's live events drive header
 * redraws, error alerts, the progress bar and closing the screen. Menu item visibility is
 * recomputed from the membership role and channel flags each time the menu is prepared.
 * Confirmations go through AlertDialogFragment with an integer action code that comes back to
 * onPositiveButtonClick.
 */
package im.grouvi.app.ui.activities

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.AppBarLayout
import android.support.design.widget.TextInputLayout
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.TextView

import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken

import im.grouvi.app.App
import im.grouvi.app.AppSession
import im.grouvi.app.Constants
import im.grouvi.app.GsonFactory
import im.grouvi.app.R
import im.grouvi.app.adapters.GroupInfoAdapter
import im.grouvi.app.adapters.GroupInfoAdapterListener
import im.grouvi.app.core.toJsonString
import im.grouvi.app.entity.Channel
import im.grouvi.app.entity.GroupChannel
import im.grouvi.app.entity.GroupMember
import im.grouvi.app.entity.Membership
import im.grouvi.app.entity.User
import im.grouvi.app.helpers.AppHelper
import im.grouvi.app.helpers.LinkClickHelper
import im.grouvi.app.helpers.ValidationHelper
import im.grouvi.app.listeners.AlertDialogListener
import im.grouvi.app.ui.dialogs.AlertDialogFragment
import im.grouvi.app.ui.dialogs.ReportReasonDialogFragment
import im.grouvi.app.ui.extensions.GroupAvatarViewBig
import im.grouvi.app.viewmodels.GroupInfoViewModel

/**
 * Acts as the callback target for the list adapter, the report-reason dialog and the confirmation
 * dialogs, so the user actions from all of them end up in the view model through this class.
 */
class GroupInfoActivity : ToolbarActivity(), GroupInfoAdapterListener, ReportReasonDialogFragment.Listener,
        AlertDialogFragment.Listener {

    /**
     * Assigned in onCreate before any observer, menu callback or dialog listener can read it;
     * those paths all dereference it, so none of them may run earlier.
     */
    private lateinit var viewModel: GroupInfoViewModel
    private lateinit var groupInfoAdapter: GroupInfoAdapter
    /**
     * The lambda only touches viewModel when the dialog's positive button fires, so creating it
     * before onCreate is fine. It receives the already cleaned and validated name from
     * showAlertForFakeNameChange.
     */
    private var alertDialogListener: AlertDialogListener = object : AlertDialogListener {
        override fun onPositiveButtonPressed(singleTextInput: String) {
            viewModel.changeFakeUsername(singleTextInput)
        }
    }


    override fun getLayoutResourceId() = R.layout.activity_group_info

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A malformed extra is caught and a missing one makes Gson return null, and either way the
        // screen falls back to an empty GroupChannel, so viewModel.channel is never null.
        val channelJsonString = intent.getStringExtra(keyChannel)
        val channel = try {
            GsonFactory.gson.fromJson<GroupChannel>(channelJsonString, object : TypeToken<GroupChannel>() {}.type)
        } catch (ex: JsonParseException) {
            ex.printStackTrace()
            null
        } ?: GroupChannel()

        // Unlike the channel, a missing or malformed membership stays null, which hides every
        // member menu item and makes onOptionsItemSelected fall through to super.
        val membershipJsonString = intent.getStringExtra(keyMembership)
        val membership = try {
            GsonFactory.gson.fromJson<Membership>(membershipJsonString, object : TypeToken<Membership>() {}.type)
        } catch (ex: JsonParseException) {
            ex.printStackTrace()
            null
        }
        viewModel = ViewModelProviders.of(this).get(GroupInfoViewModel::class.java)
        // init runs on every onCreate with freshly decoded extras, including when
        // ViewModelProviders hands back a model retained across a configuration change.
        viewModel.init(channel, membership)
        groupInfoAdapter = GroupInfoAdapter(viewModel, this)
        findViewById<RecyclerView>(R.id.recycler_view).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recycler_view).adapter = groupInfoAdapter

        // The toolbar title is shown only when the app bar is fully collapsed
        toolbarTitle.setAlpha(0f)
        // The offset is zero when expanded and grows negative as the bar collapses. With a scroll
        // range of 300, an offset of -300 fades the title in, while -120 fades it out. The
        // animation is restarted on every offset callback.
        findViewById<AppBarLayout>(R.id.app_bar_layout).addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener {
            override fun onOffsetChanged(appBarLayout: AppBarLayout, i: Int) {
                val maxScroll = appBarLayout.totalScrollRange
                if (Math.abs(i) == maxScroll) {
                    toolbarTitle.animate().alpha(1f)
                } else {
                    toolbarTitle.animate().alpha(0f)
                }
            }
        })

        // Fills the header from the initial channel before any event arrives, and later events
        // repeat the same call.
        setGroupInfo()

        // Each group info event redraws the header, rebinds the whole list and invalidates the
        // menu, so onPrepareOptionsMenu runs again with the updated role and channel flags.
        viewModel.groupInfoLiveEvent.observe(this, Observer {
            setGroupInfo()
            groupInfoAdapter.notifyDataSetChanged()
            invalidateOptionsMenu()
        })

        // Null errors are ignored, and each non-null error opens its own dialog under the same
        // tag.
        viewModel.errorLiveEvent.observe(this, Observer {
            it?.let {
                AlertDialogFragment.newAlertMessage(it).show(supportFragmentManager, "error_alert")
            }
        })

        viewModel.progressBarLiveEvent.observe(this, Observer {
            it?.let {
                if (it) {
                    showProgressBar()
                } else {
                    hideProgressBar()
                }
            }
        })

        // Any emitted value closes the screen, whatever its content.
        viewModel.finishLiveEvent.observe(this, Observer {
            finish()
        })
    }

    /**
     * Reads viewModel.channel on each call rather than caching it, so a refresh picks up the
     * latest channel. Tapping the avatar opens the viewer only when a thumbnail exists.
     */
    private fun setGroupInfo() {
        toolbarTitle.text = viewModel.channel.displayTitle
        findViewById<GroupAvatarViewBig>(R.id.group_avatar_view).loadWithClickListener(viewModel.channel, View.OnClickListener {
            if (!TextUtils.isEmpty((viewModel.channel).avatarThumb)) {
                onAvatarClick()
            }
        })
        findViewById<TextView>(R.id.group_title).text = viewModel.channel.getTitleSpannable(R.color.grey)
        setAppLabel(viewModel.channel)
    }

    /**
     * The label is hidden when the channel belongs to the running app or has no label. For
     * example, a channel with a label but a matching appId still shows nothing.
     */
    private fun setAppLabel(channel: GroupChannel) {
        val currentAppId = AppHelper.appId
        val otherAppLabel = channel.appLabel
        if (currentAppId == channel.appId || otherAppLabel == null) {
            findViewById<TextView>(R.id.label_text_view).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.label_text_view).visibility = View.VISIBLE
            findViewById<TextView>(R.id.label_text_view).text = otherAppLabel
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.group_info, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val membership = viewModel.membership

        val channel = viewModel.channel
        // With no membership, or one that is not joined, every member action is hidden;
        // the items below are set only for joined members.
        if (membership == null || !membership.role.isJoined) {
            menu.findItem(R.id.menu_action_edit).isVisible = false
            menu.findItem(R.id.menu_action_add_admin).isVisible = false
            menu.findItem(R.id.menu_action_drop_admin_rights).isVisible = false
            menu.findItem(R.id.menu_action_report_group).isVisible = false
            menu.findItem(R.id.menu_action_leave).isVisible = false
            menu.findItem(R.id.menu_action_blocked_users).isVisible = false
            menu.findItem(R.id.menu_action_change_fake_name).isVisible = false
        } else {
            // Ownership counts only while the channel is not deleted. So the owner of a deleted
            // channel loses edit and add admin, and the leave item becomes visible to them unless
            // the channel is mandatory.
            val isUserOwner = membership.role.isOwner && !channel.deleted
            menu.findItem(R.id.menu_action_edit).isVisible = isUserOwner
            menu.findItem(R.id.menu_action_add_admin).isVisible = isUserOwner
            menu.findItem(R.id.menu_action_blocked_users).isVisible = !channel.deleted &&
                    !channel.isMandatory && (membership.role.isAdmin || membership.role.isOwner)
            menu.findItem(R.id.menu_action_drop_admin_rights).isVisible = membership.role.isAdmin && !channel.deleted
            // Checks the raw owner role rather than isUserOwner, so an owner never sees report,
            // even on a deleted channel.
            menu.findItem(R.id.menu_action_report_group).isVisible = !membership.role.isOwner && !channel.isMandatory
            menu.findItem(R.id.menu_action_leave).isVisible = !isUserOwner && !channel.isMandatory
            // Depends only on the channel being anonymous, so joined members see it even on
            // deleted or mandatory channels.
            menu.findItem(R.id.menu_action_change_fake_name).isVisible = channel.isAnonymous
        }
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        // Every action here needs a membership; with none, each item, including ones hidden by
        // onPrepareOptionsMenu, falls through to super. Inside the block, it is the membership.
        viewModel.membership?.let {
            val channel = viewModel.channel
            when (menuItem.itemId) {
                R.id.menu_action_edit -> {
                    EditGroupActivity.start(this, it, channel)
                    return true
                }
                R.id.menu_action_add_admin -> {
                    val intent = Intent(this, ManageAdminsActivity::class.java)
                    intent.putExtra(Constants.KEY_CHANNEL_ID, channel.id)
                    startActivity(intent)
                    return true
                }
                R.id.menu_action_blocked_users -> {
                    startActivity(ManageBlockedUsersActivity.getIntent(this, channel))
                    return true
                }
                R.id.menu_action_drop_admin_rights -> {
                    showAlertForDropAdminRights()
                    return true
                }
                R.id.menu_action_change_fake_name -> {
                    // When the membership has no username, the selection is still consumed but no
                    // dialog appears.
                    it.username?.let { fakeName ->
                        showAlertForFakeNameChange(fakeName)
                    }
                    return true
                }
                R.id.menu_action_report_group -> {
                    ReportReasonDialogFragment().show(supportFragmentManager, "report_reason")
                    return true
                }
                R.id.menu_action_leave -> {
                    showLeaveGroupPromptDialog()
                    return true
                }
                else -> {}
            }
        }
        return super.onOptionsItemSelected(menuItem)
    }

    /**
     * The positive button is given a null handler at build time and its real listener only after
     * show(), because getButton returns the button once the dialog is shown. Replacing the default
     * handler keeps the dialog open while the input is invalid.
     */
    private fun showAlertForFakeNameChange(oldUsername: String) {
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_fake_name_change, null)

        val builder = AlertDialog.Builder(this)
        builder.setView(view)

        val fakeUsernameEditText = view.findViewById<EditText>(R.id.edit_text_fake_username)
        fakeUsernameEditText.setText(oldUsername)
        fakeUsernameEditText.setSelection(oldUsername.length)
        val nameTextInputLayout = view.findViewById<TextInputLayout>(R.id.text_input_layout_name)

        builder.setCancelable(false)
                .setPositiveButton(App.s(R.string.alert_ok), null)
                .setNegativeButton(App.s(R.string.alert_cancel)) { dialog, _ -> dialog.cancel() }

        val alertDialog = builder.create()
        alertDialog.show()

        val positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
        positiveButton.setOnClickListener {
            var typedText = fakeUsernameEditText.text.toString()
            // Cleans the input in three steps. Newlines are removed, which joins the words they
            // separated, runs of two or more whitespace characters collapse to one space, and the
            // ends are trimmed. Example: "  Foo\n   Bar " becomes "  Foo   Bar ", then " Foo Bar
            // ", then "Foo Bar".
            typedText = typedText.replace("[\\n]".toRegex(), "")
            typedText = typedText.replace("[\\s]{2,}".toRegex(), " ")
            typedText = typedText.trim()

            // The checks run in order on the cleaned text: empty, longer than USERNAME_MAX, then
            // invalid characters. The first failure shows its error, turns off the counter so the
            // error is visible, and leaves the dialog open.
            if (TextUtils.isEmpty(typedText)) {
                nameTextInputLayout.isCounterEnabled = false
                nameTextInputLayout.error = App.s(R.string.main_groups_create_group_group_type_anonymous_group_fake_name_placeholder)
            } else if (typedText.length > Constants.USERNAME_MAX) {
                nameTextInputLayout.isCounterEnabled = false
                nameTextInputLayout.error = App.s(R.string.profile_create_warning_name_too_long)
            } else if (!ValidationHelper.isValidUserName(typedText)) {
                nameTextInputLayout.isCounterEnabled = false
                nameTextInputLayout.error = App.s(R.string.profile_edit_profile_contains_invalid_characters)
            } else {
                // Only a name that passes all three checks reaches the listener, and the dialog is
                // dismissed after the hand-off.
                alertDialogListener.onPositiveButtonPressed(typedText)
                alertDialog.dismiss()
            }
        }
    }

    private fun showAlertForDropAdminRights() {
        // The action code travels with the fragment so that onPositiveButtonClick can tell this
        // confirmation apart from leaving the group.
        val alertDialogFragment = AlertDialogFragment.newInstance(
                R.string.group_group_info_drop_admin_rights_window_message,
                null,
                R.string.group_group_info_drop_admin_rights_window_drop_admin,
                R.string.alert_cancel,
                ACTION_DROP_ADMIN_RIGHTS)
        alertDialogFragment.show(supportFragmentManager, "action_drop_admin_rights")
    }

    private fun showLeaveGroupPromptDialog() {
        val alertDialogFragment = AlertDialogFragment.newInstance(
                R.string.group_delete_group_alert,
                null,
                R.string.alert_leave,
                R.string.alert_cancel,
                ACTION_LEAVE_GROUP)
        alertDialogFragment.show(supportFragmentManager, "action_leave_group")
    }

    override fun shareGroup() {
        val channel = viewModel.channel
        val message = App.instance.getString(R.string.share_join_link, channel.name, App.s(R.string.app_name), channel.deeplinkUrl)
        // True only when a user is signed in and their starter flag is false; with no user the
        // comparison with null gives false.
        val forStarter = AppSession.user?.starter == false
        val intent = ShareGroupActivity.getIntent(
                this,
                message,
                null,
                channel.deeplinkUrl,
                forStarter
        )
        startActivity(intent)
    }

    override fun showMedia() {
        startActivity(GroupMediaActivity.getIntent(this, viewModel.channel as Channel))
    }

    override fun showUserRequests() {
        val channel = viewModel.channel
        startActivity(JoinRequestsActivity.getIntent(this, channel))
    }

    override fun showReportedUsers() {
        startActivity(ManageBlockedUsersActivity.getIntent(this, viewModel.channel))
    }

    override fun onBottomReached() {
        viewModel.loadMore()
    }

    override fun onAddAdminButtonClick(member: GroupMember) {

    }

    private fun onAvatarClick() {
        val channel = viewModel.channel
        val membership = viewModel.membership
        // The owner flag is true only when the membership and its role are both present and the
        // role is owner; otherwise the viewer opens with the flag off.
        startActivity(GroupAvatarViewActivity.getIntent(
                this,
                channel as Channel,
                (membership != null && membership.role != null && membership.role!!.isOwner)))
    }

    override fun onUserClick(user: User?) {
        user?.let {
            ProfileActivity.start(this, it)
        }
    }

    override fun onLinkClick(link: String) {
        LinkClickHelper.openLink(this, link, null, null)
    }

    override fun onReportWithReason(reasonKey: String) {
        viewModel.reportGroupWithReason(reasonKey)
    }

    /**
     * Dispatches on the code given when the dialog was created; null or unrecognised codes do
     * nothing.
     */
    override fun onPositiveButtonClick(actionType: Int?) {
        if (actionType != null) {
            when (actionType) {
                ACTION_DROP_ADMIN_RIGHTS -> viewModel.dropAdminRights()
                ACTION_LEAVE_GROUP -> viewModel.leaveGroup()
            }
        }
    }

    override fun onNegativeButtonClick(actionType: Int?) {

    }


    companion object {

        /**
         * Extra keys shared by onCreate and the two launch builders, so each side must use the
         * same names.
         */
        const val keyChannel = "channel"
        const val keyMembership = "membership"

        /**
         * These must stay distinct, because onPositiveButtonClick tells the confirmations apart
         * only by these values.
         */
        const val ACTION_DROP_ADMIN_RIGHTS = 1
        const val ACTION_LEAVE_GROUP = 2

        /**
         * Carries only the channel, so the screen opens with a null membership and all member menu
         * actions hidden.
         */
        fun getIntent(context: Context, channel: GroupChannel): Intent {
            val intent = Intent(context, GroupInfoActivity::class.java)
            intent.putExtra(keyChannel, channel.toJsonString())
            return intent
        }

        fun start(context: Context, channel: GroupChannel, membership: Membership?) {
            val intent = Intent(context, GroupInfoActivity::class.java)
            intent.putExtra(keyChannel, channel.toJsonString())
            // The membership extra is added only when present; onCreate treats its absence as no
            // membership.
            membership?.let {
                intent.putExtra(keyMembership, it.toJsonString())
            }
            context.startActivity(intent)
        }
    }
}
