/*
 * Hosts a chat screen that binds a ChatAdapter, two RecyclerView decorations and a ChatEditorView
 * to one AbstractChatViewModel, which subclasses supply. onPreCreate builds the adapter, onCreate
 * attaches the decorations and subscribes to the model's live events, and those events drive the
 * adapter notifications, scrolling, dialogs and visibility of controls. Picker results, dialog
 * buttons and menu items come back through the listener callbacks and usually end in
 * chatViewModel.onMessageSend or an editor call. The companion resolves a channel and membership
 * and builds the intent for GroupChatActivity or DirectChatActivity, whose JSON extras the
 * intent-reading properties parse back.
 */
package im.grouvi.app.ui.activities

import android.Manifest
import android.app.Activity
import android.arch.lifecycle.Observer
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.Menu
import android.view.MenuItem
import android.view.View

import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration

import im.grouvi.app.AppSession
import im.grouvi.app.Constants
import im.grouvi.app.GsonFactory
import im.grouvi.app.R
import im.grouvi.app.adapters.ChatAdapter
import im.grouvi.app.adapters.MessagesAdapter
import im.grouvi.app.adapters.NewMessageHeaderDecoration
import im.grouvi.app.adapters.holders.DateHeaderViewHolder
import im.grouvi.app.App
import im.grouvi.app.backend.ApiClient
import im.grouvi.app.backend.ApiSubscriberNew
import im.grouvi.app.core.ChannelsManager
import im.grouvi.app.core.MembershipsManager
import im.grouvi.app.core.subscribeAsync
import im.grouvi.app.core.toJsonString
import im.grouvi.app.entity.Action
import im.grouvi.app.entity.Channel
import im.grouvi.app.entity.ContentMessage
import im.grouvi.app.entity.DirectChannel
import im.grouvi.app.entity.GroupChannel
import im.grouvi.app.entity.MediaEntry
import im.grouvi.app.entity.Membership
import im.grouvi.app.entity.User
import im.grouvi.app.entity.attachment.Attachment
import im.grouvi.app.entity.attachment.ContactAttachment
import im.grouvi.app.entity.attachment.GroupAttachment
import im.grouvi.app.entity.attachment.MediaAttachment
import im.grouvi.app.entity.attachment.UserAttachment
import im.grouvi.app.entity.payment.BasePaymentAccount
import im.grouvi.app.helpers.AppHelper
import im.grouvi.app.helpers.LoginHelper
import im.grouvi.app.helpers.MediaHelper
import im.grouvi.app.ui.dialogs.AlertDialogFragment
import im.grouvi.app.ui.dialogs.CopyMessageDialogFragment
import im.grouvi.app.ui.fragments.BottomContextMenuFragment
import im.grouvi.app.ui.fragments.MediaPickerFragment
import im.grouvi.app.ui.view.ChatEditorView
import im.grouvi.app.viewmodels.AbstractChatViewModel
import im.grouvi.app.viewmodels.AbstractMessagesViewModel
import im.grouvi.app.viewmodels.ChatTarget

/**
 * Receives callbacks from the media picker, alert dialogs, the chat editor and the copy dialog, so
 * most user actions arrive here as overrides rather than as view listeners.
 */
abstract class AbstractChatActivity : AbstractMessagesActivity(),
        MediaPickerFragment.ChatListener,
        AlertDialogFragment.Listener, ChatEditorView.Listener,
        CopyMessageDialogFragment.Listener {

    protected lateinit var chatEditorView: ChatEditorView
    /**
     * Subclasses provide the model; messagesViewModel below returns this same instance, so the
     * base activity and this class always act on one list of items.
     */
    abstract val chatViewModel: AbstractChatViewModel
    override val contentResourceId = R.layout.activity_chat

    override val messagesViewModel: AbstractMessagesViewModel
        get() = chatViewModel

    /**
     * Reads the lateinit adapter, so any access before onPreCreate has run throws
     * UninitializedPropertyAccessException.
     */
    override val messagesAdapter: MessagesAdapter
        get() = adapter

    private lateinit var adapter: ChatAdapter
    private lateinit var stickyDatesDecoration: StickyRecyclerHeadersDecoration
    private lateinit var newMessageHeaderDecoration: NewMessageHeaderDecoration

    /**
     * Parsed again from the intent on every access; it yields null when the extra is absent or is
     * not valid JSON.
     */
    protected val channelFromIntent: Channel?
        get() {
            val intent = intent
            return fromJsonStringOrNull<Channel>(intent.getStringExtra(keyChannel))
        }

    protected val membershipFromIntent: Membership?
        get() {
            val intent = intent
            return fromJsonStringOrNull<Membership>(intent.getStringExtra(keyMembership))
        }

    protected val targetFromIntent: ChatTarget?
        get() {
            val intent = intent
            // -1 is the marker for "no target", so an intent carrying serial -1 is treated as
            // having no target; any other serial becomes a target with offset 300 and highlighting
            // on.
            val serial = intent.getLongExtra(keyTargetSerial, -1L)
            return if (serial != -1L) {
                ChatTarget(serial, 300, true)
            } else null
        }

    /**
     * Parses [json] with the app's Gson instance, returning null when it is missing or malformed.
     */
    private inline fun <reified T> fromJsonStringOrNull(json: String?): T? {
        if (json == null) return null
        return try {
            // The reified type lets the anonymous TypeToken keep the full generic type, so a call
            // such as fromJsonStringOrNull<List<BasePaymentAccount>> gets list elements of that
            // type; only JsonParseException is caught, and other exceptions propagate.
            GsonFactory.gson.fromJson<T>(json, object : TypeToken<T>() {}.type)
        } catch (e: JsonParseException) {
            e.printStackTrace()
            null
        }
    }

    override fun onPreCreate() {
        // The adapter is created before super.onPreCreate() so that messagesAdapter already has a
        // value when the base class continues.
        adapter = ChatAdapter(chatViewModel, this)
        super.onPreCreate()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        toolbarContentWrapper.isClickable = true
        newMessageHeaderDecoration = NewMessageHeaderDecoration(chatViewModel)
        recyclerView.addItemDecoration(newMessageHeaderDecoration)

        chatEditorView = findViewById(R.id.chat_editor_view)
        chatEditorView.viewModel = chatViewModel
        // The editor learns whether the chat is direct only from the runtime type of this
        // activity.
        chatEditorView.isDirectChat = this is DirectChatActivity
        chatEditorView.listener = this
        chatEditorView.onCreate()

        // The date headers come from the adapter itself, so the adapter must implement
        // StickyRecyclerHeadersAdapter.
        stickyDatesDecoration = StickyRecyclerHeadersDecoration(adapter as StickyRecyclerHeadersAdapter<DateHeaderViewHolder>)
        recyclerView.addItemDecoration(this.stickyDatesDecoration)
        // Only a full data-set change invalidates the cached sticky headers; range inserts,
        // changes and removals notified below do not call onChanged.
        messagesAdapter.registerAdapterDataObserver(object: RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                stickyDatesDecoration.invalidateHeaders()
            }
        })

        chatViewModel.syncControlsLiveEvent.observe(this, Observer { syncControls() })
        // Older messages are prepended by the model, so positions 0 to count-1 are the new rows.
        chatViewModel.topInsertedLiveEvent.observe(this, Observer {count ->
            count?.let { adapter.notifyItemRangeInserted(0, it) } })
        // The model has already appended the rows, so they start at size minus count; for example,
        // with 50 items and 10 new ones, positions 40 to 49 are notified.
        chatViewModel.bottomInsertedLiveEvent.observe(this, Observer {count ->
            count?.let { adapter.notifyItemRangeInserted(chatViewModel.items.size - it, it) } })
        chatViewModel.targetInsertedLiveEvent.observe(this, Observer {pair ->
            pair?.let { (count, chatTarget) ->
                adapter.notifyItemRangeInserted(0, count)
                // Finds the first item whose serial is at least the target serial; with serials
                // 10, 12 and 15 and target 13, position becomes 2. If every serial is lower, the
                // list is not scrolled and nothing is highlighted.
                var position = -1
                chatViewModel.items.forEachIndexed { index, item ->
                    if (position == -1 && item.message.serial >= chatTarget.serial) {
                        position = index
                    }
                }
                if (position != -1) {
                    layoutManager.scrollToPositionWithOffset(position, chatTarget.offset)
                    if (chatTarget.highlight) adapter.highlightPosition(position)
                }
            }
        })
        // Unlike the other insert events, this observer appends the rows itself.
        chatViewModel.incomingInsertedLiveEvent.observe(this, Observer { l ->
            l?.let {
                // Checked before the rows are added, so it reflects whether the user was at the
                // bottom before the list grew; only then does the view follow the new messages.
                val scrollDown = isAtBottom()
                chatViewModel.items.addAll(l)
                adapter.notifyItemRangeInserted(chatViewModel.items.size - l.size, l.size)
                if (scrollDown) {
                    recyclerView.smoothScrollToPosition(chatViewModel.items.size - 1)
                }
            }
        })
        chatViewModel.syncScrollDownButtonLiveEvent
                .observe(this, Observer { syncScrollDownButton() })
        // The event carries the adapter position of one changed item.
        chatViewModel.updatedLiveEvent.observe(this, Observer { index ->
            index?.let { adapter.notifyItemChanged(it) } })
        chatViewModel.errorLiveEvent.observe(this, Observer { error ->
            error?.let { AlertDialogFragment.newAlertMessage(it)
                    .show(supportFragmentManager, "error_alert")} })
        // The confirmation appears only when a GIF is selected; the answer returns through
        // onPositiveButtonClick or onNegativeButtonClick with ACTION_SEND_SELECTED_GIF.
        chatViewModel.gifClickedLiveEvent.observe(this, Observer {
            if (chatViewModel.selectedGif != null) {
                val fragment = AlertDialogFragment.newInstance(R.string.chat_attachment_gif_selected_gif,
                        null, R.string.alert_send, R.string.alert_cancel,
                        ACTION_SEND_SELECTED_GIF)
                fragment.show(supportFragmentManager, "action_send_selected_gif")
            }
        })
        // Hands the current visible range to the adapter, which decides whether more messages must
        // be loaded.
        chatViewModel.triggerAutoloadLiveEvent.observe(this, Observer {
            val firstVisiblePosition = layoutManager.findFirstVisibleItemPosition()
            val lastVisiblePosition = layoutManager.findLastVisibleItemPosition()
            adapter.triggerAutoloadIfRequired(firstVisiblePosition, lastVisiblePosition)
        })
        chatViewModel.sendingErrorClickLiveEvent.observe(this,
                Observer { msg -> msg?.let { onSendingErrorClick(it) } })
        // The emitted value is used directly as the adapter position of the removed row.
        chatViewModel.deleteMessageLiveEvent
                .observe(this, Observer { id -> id?.let { adapter.notifyItemRemoved(it) } })
        chatViewModel.showCopyDialogFragmentLiveEvent.observe(this, Observer {
            it?.let {
                CopyMessageDialogFragment.newInstance(it.first, it.second)
                        .show(supportFragmentManager, "copy_message_dialog")
            } })
    }

    override fun onCopyMessageBody(message: ContentMessage) {
        chatViewModel.onCopyMessageClicked(message)
    }

    override fun onCopyMessageLink(groupChannel: GroupChannel, message: ContentMessage) {
        chatViewModel.onCopyMessageLinkClicked(groupChannel, message)
    }

    override fun onResume() {
        super.onResume()
        // Runs after super.onResume(), and onLeave runs after super.onPause(), so the model's
        // enter and leave calls stay paired with the activity's foreground state.
        chatViewModel.onEnter()
    }

    override fun onPause() {
        super.onPause()
        chatViewModel.onLeave()
    }

    override fun onStop() {
        super.onStop()

        // Remember the scroll position only when the user is far enough from the bottom
        if (adapter.itemCount > 0) {
            // The distance from the end decides whether the position is saved; with 100 items and
            // the last visible at 85 the difference is 15 and it is saved, but with the last
            // visible at 95 it is 5 and nothing is saved.
            val difference = adapter.itemCount - layoutManager.findLastVisibleItemPosition()
            if (difference > 10) {
                val topPosition = layoutManager.findFirstVisibleItemPosition()
                if (topPosition >= 0) {
                    // A position is stored only when the top item has a positive serial and its
                    // view is laid out; the saved offset is that view's top in pixels.
                    val topPositionSerial = adapter.getItemSerial(topPosition)
                    val topView = layoutManager.findViewByPosition(topPosition)
                    if (topPositionSerial > 0 && topView != null) {
                        val topViewOffset = topView.top
                        chatViewModel.saveChatPosition(ChatTarget(topPositionSerial, topViewOffset))
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        // The editor is torn down before the base activity finishes destroying.
        chatEditorView.onDestroy()
        super.onDestroy()
    }

    /**
     * Visibility of the list and the editor comes from model flags; the editor refreshes its own
     * controls only while shown, and invalidateOptionsMenu makes onPrepareOptionsMenu run again
     * with the new flags.
     */
    protected open fun syncControls() {
        recyclerView.visibility = if (chatViewModel.recyclerViewVisible) View.VISIBLE else View.GONE

        if (chatViewModel.chatEditorViewVisible) {
            chatEditorView.visibility = View.VISIBLE
            chatEditorView.syncControls()
        } else {
            chatEditorView.visibility = View.GONE
        }

        invalidateOptionsMenu()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.chat, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Search is hidden whenever the attach item is visible, so the two items are never shown
        // together.
        val showSearch = !chatViewModel.attachMenuVisible && chatViewModel.searchMenuVisible
        menu.findItem(R.id.search_button).isVisible = showSearch

        val showSelectMedia = chatViewModel.attachMenuVisible
        menu.findItem(R.id.menu_action_select_media).isVisible = showSelectMedia
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        // Handled items return true; any other item goes to the base class.
        when (menuItem.itemId) {
            R.id.search_button -> SearchMessagesActivity.start(this,
                    chatViewModel.abstractChannel, chatViewModel.abstractMembership)

            R.id.menu_action_select_media -> chatEditorView.selectMedia()
            else -> return super.onOptionsItemSelected(menuItem)
        }
        return true
    }

    override fun onBackPressed() {
        // The editor gets the first chance to consume Back, and the activity handles it only when
        // the editor does not.
        val chatEditorHandledBackEvent = chatEditorView.onBackPressed()
        if (!chatEditorHandledBackEvent) {
            super.onBackPressed()
        }
    }

    override fun onMediasSelect(entries: List<MediaEntry>, sendImmediately: Boolean) {
        if (sendImmediately) {
            // Each entry's width and height are adjusted for its rotation angle before it becomes
            // a MediaAttachment, and all entries are sent together in one message.
            val attachments = entries.mapTo(ArrayList<Attachment>()) {
                MediaHelper.updateWidthHeightByRotationAngle(it)
                MediaAttachment.parseMediaAttachment(it)
            }

            chatViewModel.onMessageSend(attachments)
        } else {
            // Without immediate sending, the entries are only queued in the editor for the user to
            // send later.
            chatEditorView.addEntries(entries)
        }
    }

    override fun onP2PPaymentButtonClick() {

    }

    override fun onGifClick() {
        chatEditorView.toggleGifPicker()
    }

    override fun onGroupShareClick() {
        val intent = Intent(this, ChannelPickerActivity::class.java)
        startActivityForResult(intent, GROUP_PICKER)
    }

    override fun onContactShareClick() {
        startActivityForResult(SelectContactsActivity.getIntent(this, false, true), CONTACT_PICKER)
    }

    override fun onPaymentAttach() {
        // A single merchant account is attached directly, more than one opens the account picker
        // for a result, and a null or empty list does nothing.
        val merchantAccounts = AppSession.user?.merchantAccounts
        if (merchantAccounts != null) {
            if (merchantAccounts.size == 1) {
                chatEditorView.onPaymentAttach(merchantAccounts)
            } else if (merchantAccounts.size > 1) {
                val intent = SettingsPaymentAccountsActivity
                        .getIntent(this, null, true)
                startActivityForResult(intent, MERCHANT_ACCOUNTS)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A picked channel becomes a group attachment or, for a direct channel, a user attachment
        // of its peer; otherwise the "user" extra is tried, and if neither parses nothing is sent.
        if (requestCode == GROUP_PICKER && resultCode == Activity.RESULT_OK && data != null) {
            val channel = fromJsonStringOrNull<Channel>(data.getStringExtra(keyChannel))
            when (channel) {
                is GroupChannel -> chatViewModel.onMessageSend(mutableListOf<Attachment>(GroupAttachment(channel)))
                is DirectChannel -> chatViewModel.onMessageSend(mutableListOf<Attachment>(UserAttachment(channel.user)))
                else -> fromJsonStringOrNull<User>(data.getStringExtra("user"))
                        ?.let { chatViewModel.onMessageSend(mutableListOf<Attachment>(UserAttachment(it))) }
            }
        } else if (requestCode == CONTACT_PICKER && resultCode == Activity.RESULT_OK && data != null) {
            // The contact's name and number are read as returned, with no check for null.
            val name = data.getStringExtra(Constants.KEY_NAME)
            val number = data.getStringExtra(Constants.KEY_NUMBER)
            chatViewModel.onMessageSend(mutableListOf<Attachment>(ContactAttachment(name, number)))
        } else if (requestCode == MERCHANT_ACCOUNTS && resultCode == Activity.RESULT_OK) {
            // Here data may be null, so the safe calls skip the attachment when there is no
            // intent, extra or parsable list.
            data?.getStringExtra(Constants.KEY_MERCHANT_ACCOUNTS)
                    ?.let { fromJsonStringOrNull<List<BasePaymentAccount>>(it) }
                    ?.let { chatEditorView.onPaymentAttach(it) }
        } else {
            // Any other request code, and every cancelled pick, falls through to the base class.
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onPositiveButtonClick(actionType: Int?) {
        // Only the GIF confirmation is handled; other action types are ignored.
        if (actionType == ACTION_SEND_SELECTED_GIF) {
            chatViewModel.sendSelectedGif()
        }
    }

    override fun onNegativeButtonClick(actionType: Int?) {
        if (actionType == ACTION_SEND_SELECTED_GIF) {
            // Cancelling the confirmation clears the selected GIF so that a later click does not
            // reuse it.
            chatViewModel.selectedGif = null
        }
    }

    override fun showMediaPicker() {
        // The channel is read before the permission request, so the picker is configured for the
        // channel shown when it was asked for.
        val channel = chatViewModel.abstractChannel
        performWithPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, Runnable {
            val bundle = Bundle()
            // The picker may add only what remains under the upload limit; for example, with a
            // limit of 10 and 3 attachments already queued it allows 7.
            bundle.putInt("max_selectable_items", Constants.MEDIA_UPLOAD_LIMIT - chatViewModel.mediaAttachments.size)
            bundle.putBoolean("select_mode_multiples", true)
            bundle.putBoolean("show_group_share_button", true)
            bundle.putLong("channel_id", channel.id)
            // The payment button is hidden only for anonymous group channels.
            bundle.putBoolean("show_payment_attach_button",
                    channel !is GroupChannel || !channel.isAnonymous)

            val fragment = MediaPickerFragment()
            fragment.arguments = bundle

            val supportFragmentManager = supportFragmentManager

            val fragmentTransaction = supportFragmentManager.beginTransaction()
            fragmentTransaction.add(fragment, "select_media")
            // commitAllowingStateLoss lets the picker be added even if this runs after the
            // activity state has been saved.
            fragmentTransaction.commitAllowingStateLoss()
        })
    }

    override val hasUnseenMessages: Boolean
        get() = !isAtBottom() && chatViewModel.firstUnseenMessageSerial != null

    override fun goToEnd() {
        val lastViewedMessageSerial = chatViewModel.firstUnseenMessageSerial
        val target = lastViewedMessageSerial?.let { ChatTarget(it, 200, true) }
        // While newer messages are still unloaded, the model loads around the first unseen
        // message, or around nothing when none is known; only with everything loaded does the
        // activity jump itself.
        if (!chatViewModel.allBottomLoaded) {
            chatViewModel.loadMessages(target)
        } else if (target != null) {
            goToFirstUnseenMessage(target)
        } else {
            super.goToEnd()
        }
    }

    override fun syncScrollDownButton() {
        super.syncScrollDownButton()
        // Each button sync also checks whether the first unseen message has now come into full
        // view.
        resetUnseenItemIfSeen()
    }

    /**
     * Clears the first unseen message serial once that message is the last completely visible item.
     */
    private fun resetUnseenItemIfSeen() {
        // The last completely visible position is -1 when no item is fully shown; getOrNull then
        // returns null and nothing is cleared.
        val lastVisibleItem = layoutManager.findLastCompletelyVisibleItemPosition()
        val item = messagesViewModel.items.getOrNull(lastVisibleItem)
        if (item != null) {
            val itemSerial = item.message.serial
            chatViewModel.firstUnseenMessageSerial?.let {
                if (itemSerial == it) {
                    chatViewModel.updateFirstUnseenMessageSerial(null)
                }
            }
        }
    }

    private fun goToFirstUnseenMessage(target: ChatTarget) {
        goToMessage(chatViewModel.abstractChannel.id, target)
        // The unseen marker is cleared as soon as the jump is requested, even if the message still
        // has to be loaded.
        chatViewModel.updateFirstUnseenMessageSerial(null)
    }

    override fun goToMessage(channelId: Long, target: ChatTarget) {
        if (channelId == chatViewModel.abstractChannel.id) {
            // The match is on the exact serial, unlike the greater-or-equal match used when a
            // target is inserted.
            val index = chatViewModel.items.indexOfFirst { it.message.serial == target.serial }
            when (index) {
                -1 -> {
                    // A message not yet in the list is loaded by the model and then reported
                    // through targetInsertedLiveEvent, which scrolls and highlights it there.
                    chatViewModel.loadMessages(target)
                    return
                }
                in (layoutManager.findFirstCompletelyVisibleItemPosition()..layoutManager.findLastCompletelyVisibleItemPosition()) -> {
                }
                else -> layoutManager.scrollToPositionWithOffset(index, target.offset)
            }
            // A message already fully visible is not scrolled to but is still highlighted when
            // asked.
            if (target.highlight) adapter.highlightPosition(index)
        } else {
            // A message in another channel opens a new chat through start, which resolves that
            // channel from its id.
            start(this, withChannelId = channelId, targetSerial = target.serial)
        }
    }

    protected open fun onSendingErrorClick(message: ContentMessage) {
        val actions = listOf(Action.Delete, Action.Resend)
        // The bottom menu offers only Delete and Resend for a message that failed to send.
        BottomContextMenuFragment.show(actions, this, object: BottomContextMenuFragment.ActionChosenListener {
            override fun onActionChosen(action: Action) {
                when (action) {
                    Action.Delete -> chatViewModel.deleteMessage(message)
                    Action.Resend -> chatViewModel.resendMessage(message)
                    else -> {}
                }
            }
        })
    }

    /**
     * Dialog action codes and request codes are separate number spaces, so
     * ACTION_SEND_SELECTED_GIF and CONTACT_PICKER both being 1 does not clash; the key constants
     * are shared by createIntent and the intent-reading properties.
     */
    companion object {
        const val ACTION_BLOCK_ADMIN = 3
        const val ACTION_OVERRIDE_USER_BLOCK = 2
        const val ACTION_SEND_SELECTED_GIF = 1

        const val CONTACT_PICKER = 1
        const val GROUP_PICKER = 2
        const val MERCHANT_ACCOUNTS = 32
        const val P2P_PAYMENT = 3

        const val keyChannel = "channel"
        const val keyMembership = "membership"
        const val keyTargetSerial = "target_serial"

        fun start(
                activity: FragmentActivity,
                withMembership: Membership? = null,
                withChannel: Channel? = null,
                withChannelId: Long? = null,
                targetSerial: Long? = null
        ) {

            // In the organization app a signed-out user gets the login screen instead of the chat.
            if (AppHelper.isOrganizationApp && !AppSession.isLoggedIn()) {
                LoginHelper.showLogin(activity)
                return
            }

            var chatMembership: Membership? = withMembership
            var chatChannel = withChannel
            var chatChannelId = withChannelId

            // A given channel's id overrides withChannelId; with neither a channel nor an id,
            // nothing happens.
            if (chatChannel != null) {
                chatChannelId = chatChannel.id
            }

            if (chatChannelId == null) {
                return
            }
            if (chatChannel == null) {
                // toBlocking() blocks the calling thread until the local lookup emits, and the
                // same holds for the membership lookup below.
                chatChannel = ChannelsManager.getById(chatChannelId).toBlocking().single()
            }
            if (chatMembership == null) {
                chatMembership = MembershipsManager.getByChannelId(chatChannelId).toBlocking().single()
            }

            if (chatChannel != null) {
                createIntent(activity, chatChannel, chatMembership, targetSerial)?.let { activity.startActivity(it) }
            } else {
                // When no local channel is found, the channel is fetched from the server and the
                // chat opens from its result.
                ApiClient.service.channel(chatChannelId).subscribeAsync(
                        object : ApiSubscriberNew<Channel>() {
                            override fun onSuccess(result: Channel) {
                                createIntent(activity, result, chatMembership, targetSerial)?.let { activity.startActivity(it) }
                            }

                            override fun onFailure(code: Int, errorKeys: List<String>,
                                                   errorData: Map<String, Any?>?) {
                                // The message defaults to the server-down text; 404 becomes an
                                // invalid-link message, and 403 with error "organization_group"
                                // names the organization, or an empty name when it is missing.
                                var errorMessage = App.s(R.string.server_down)
                                when {
                                    code == 404 -> errorMessage = App.s(R.string.chat_invalid_link)
                                    code == 403 && errorData?.get("error") == "organization_group" -> {
                                        val organizationName = errorData["organization_name"]
                                        errorMessage = App.s(R.string.group_access_denied, organizationName ?: "")
                                    }
                                }
                                (activity as? AppCompatActivity)?.let {
                                    AlertDialogFragment.newAlertMessage(errorMessage)
                                            .show(it.supportFragmentManager, "error_alert")
                                }
                            }
                        })
            }
        }

        fun createIntent(context: Context, channel: Channel, membership: Membership? = null,
                         targetSerial: Long? = null): Intent? {

            // Only group and direct channels map to a screen; any other channel type yields null,
            // so callers start nothing.
            val className: Class<*>? = if (channel is GroupChannel) {
                GroupChatActivity::class.java
            } else if (channel is DirectChannel) {
                DirectChatActivity::class.java
            } else {
                null
            }

            if (className != null) {
                val intent = Intent(context, className)
                // The channel and the optional membership are stored as JSON, and the serial as a
                // long, under the same keys that channelFromIntent, membershipFromIntent and
                // targetFromIntent read.
                intent.putExtra(keyChannel, channel.toJsonString())
                membership?.let { intent.putExtra(keyMembership, it.toJsonString()) }
                targetSerial?.let { intent.putExtra(keyTargetSerial, it) }
                return intent
            }
            return null
        }
    }
}
