/*
 * Base screen for message lists: it builds a bottom-stacked RecyclerView from a subclass-supplied
 * adapter and view model, then turns the view model's live events into navigation, dialogs and
 * bottom sheets. Scroll callbacks feed two paths: every movement re-checks the scroll-down button,
 * and reaching the idle state prewarms the last link the view model reported as visible. A long
 * click on a message asks the view model for menu items and shows them in a radial popup, and
 * dismissing that popup clears the highlight on the stored message view. Subclasses must have the
 * adapter, view model and layout id usable by the time onCreate reads them.
 */
package im.grouvi.app.ui.activities

import android.annotation.SuppressLint
import android.arch.lifecycle.Observer
import android.content.Intent
import android.graphics.Point
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.ContactsContract
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.adapters.MessagesAdapter
import im.grouvi.app.entity.Action
import im.grouvi.app.entity.ActionMenuItem
import im.grouvi.app.entity.ChatItem
import im.grouvi.app.entity.Contact
import im.grouvi.app.entity.ContentMessage
import im.grouvi.app.entity.GroupChannel
import im.grouvi.app.entity.MediaViewParams
import im.grouvi.app.entity.TagType
import im.grouvi.app.entity.match.Tag
import im.grouvi.app.helpers.LinkClickHelper
import im.grouvi.app.helpers.ShareHelper
import im.grouvi.app.helpers.TextHelper
import im.grouvi.app.ui.dialogs.AlertDialogFragment
import im.grouvi.app.ui.extensions.CustomLinearLayoutManager
import im.grouvi.app.ui.extensions.MessageView
import im.grouvi.app.ui.extensions.RadialMenuListener
import im.grouvi.app.ui.extensions.RadialPopupWindow
import im.grouvi.app.ui.fragments.BottomContextMenuFragment
import im.grouvi.app.ui.fragments.BottomForwardFragment
import im.grouvi.app.ui.fragments.BottomWebViewFragment
import im.grouvi.app.viewmodels.AbstractMessagesViewModel
import im.grouvi.app.viewmodels.BaseViewModel
import im.grouvi.app.viewmodels.ChatTarget

import java.io.File

@SuppressLint("Registered")
abstract class AbstractMessagesActivity : SocketStateActivity(), RadialMenuListener, ChatItem.ViewListener {

    protected lateinit var recyclerView: RecyclerView
    protected lateinit var layoutManager: CustomLinearLayoutManager

    protected lateinit var chatBackground: ImageView
    protected lateinit var progressBar: View
    protected lateinit var scrollDownButton: ImageView

    protected lateinit var radialPopupWindow: RadialPopupWindow
    /**
     * Set only when a radial menu is actually shown, so onRadialMenuDismiss un-highlights the view
     * that opened it; the reference is not cleared afterwards.
     */
    private var highlightedMessageView: MessageView? = null
    /**
     * Written by lastVisibleLinkLiveEvent and consumed at most once by onMayLaunchLink, which
     * resets it to empty.
     */
    private var lastVisibleLink: String? = null

    protected abstract val messagesAdapter: MessagesAdapter
    protected abstract val messagesViewModel: AbstractMessagesViewModel
    protected abstract val contentResourceId: Int

    /**
     * Hands the subclass's messages view model to the base activity's view-model hook.
     */
    override fun getBaseViewModel(): BaseViewModel? = messagesViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(contentResourceId)
        chatBackground = findViewById(R.id.chat_background)
        progressBar = findViewById(R.id.progress_bar)


        layoutManager = CustomLinearLayoutManager(this)
        // Children go back to the shared pool when the RecyclerView detaches instead of being kept
        // attached to the layout manager.
        layoutManager.setRecycleChildrenOnDetach(true)
        // Items fill from the bottom edge, so a short conversation sits at the bottom of the
        // screen like a chat.
        layoutManager.setStackFromEnd(true)
        // Must run before the adapter is attached below, because RecyclerView rejects a stable-id
        // change once the adapter has registered observers.
        messagesAdapter.setHasStableIds(true)
        recyclerView = findViewById(R.id.chatView)
        recyclerView.adapter = messagesAdapter
        recyclerView.layoutManager = layoutManager

        recyclerView.setHasFixedSize(true)
        // With no item animator, inserts and updates appear at once without change animations.
        recyclerView.itemAnimator = null
        scrollDownButton = findViewById(R.id.scroll_down_button)
        scrollDownButton.setOnClickListener { goToEnd() }

        // The popup height comes from getPopupHeight, which special-cases API 21.
        radialPopupWindow = RadialPopupWindow(getPopupHeight(), this)

        // The popup gets both raw touches on the list and item-level touch interception, so it can
        // track a gesture that began with a long press.
        recyclerView.setOnTouchListener(radialPopupWindow.getHostTouchListener())
        recyclerView.addOnItemTouchListener(radialPopupWindow.getItemsTouchListener())

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView?, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Link prewarming waits for the idle state so it runs once per scroll gesture
                // rather than on every frame.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    onMayLaunchLink()
                }
            }

            override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Runs on every scroll delta so the button hides as soon as the list comes within
                // the bottom threshold of isAtBottom.
                syncScrollDownButton()
            }
        })
        val channel = messagesViewModel.abstractChannel as? GroupChannel
        // Comment groups keep the layout's default background. Other chats load the small
        // thumbnail first and, only if that succeeds, replace it with the full-size background
        // file in the same view.
        if (channel == null || !channel.isCommentsGroup) {
            Picasso.with(this)
                .load(File(SetChatBackgroundActivity.Background.getBGThumbPath()))
                .placeholder(R.drawable.chat_background)
                .error(R.drawable.chat_background)
                .into(chatBackground, object : Callback.EmptyCallback() {
                    override fun onSuccess() {
                        Picasso.with(this@AbstractMessagesActivity)
                            .load(File(SetChatBackgroundActivity.Background.getBGFilePath()))
                            .placeholder(R.drawable.chat_background)
                            .error(R.drawable.chat_background)
                            .into(chatBackground)
                    }
                })
        }
        // Initial sync from current view-model state; the observers below repeat these calls
        // whenever the matching event fires.
        syncTitle()

        syncSubtitle()
        setChannelAvatar()
        messagesViewModel.titleLiveEvent.observe(this, Observer { syncTitle() })
        messagesViewModel.subtitleLiveEvent.observe(this, Observer { syncSubtitle() })
        messagesViewModel.channelAvatarLiveEvent.observe(
            this,
            Observer { setChannelAvatar() }
        )
        messagesViewModel.openUserProfileLiveEvent.observe(this, Observer { user ->
            ProfileActivity.start(this, user)
        })
        messagesViewModel.playVideoLiveEvent.observe(this, Observer { messageId ->
            if (messageId != null) {
                VideoPlayerActivity.start(this, messageId)
            }
        })
        messagesViewModel.openPaymentRequestLiveEvent.observe(this, Observer { message ->
            if (message != null) {
                PaymentActivity.start(this, message)
            }
        })
        messagesViewModel.showImageLiveEvent.observe(this, Observer { mediaViewParams ->
            if (mediaViewParams != null) {
                showImage(mediaViewParams)
            }
        })
        messagesViewModel.openLinkLiveEvent.observe(this, Observer { pair ->
            if (pair != null) {
                // The pair carries the URL and an optional tag that LinkClickHelper uses to decide
                // how to open it.
                val (url, tag) = pair
                LinkClickHelper.openLink(this, url!!, null, tag)
            }
        })
        messagesViewModel.openGroupLiveEvent.observe(this, Observer { channelId ->
            AbstractChatActivity.start(this, withChannelId = channelId)
        })
        messagesViewModel.openSingleImageLiveEvent.observe(this, Observer { imagePath ->
            SingleImageViewActivity.start(this, imagePath)
        })
        messagesViewModel.openPostLiveEvent.observe(this, Observer { content ->
            if (content != null) {
                PostActivity.start(this, content)
            }
        })
        messagesViewModel.goToMessageLiveEvent.observe(this, Observer { pair ->
            if (pair != null) {
                val (channelId, target) = pair
                goToMessage(channelId!!, target!!)
            }
        })
        messagesViewModel.openInlineVideo.observe(this, Observer { message ->
            if (message != null) {
                openInlineVideo(message)
            }
        })
        messagesViewModel.generalErrorLiveEvent.observe(this, Observer { error ->
            if (error != null) {
                AlertDialogFragment.newAlertMessage(error).show(supportFragmentManager, "error_alert")
            }
        })
        // Only stored here; the prewarm itself waits for the list to stop scrolling.
        messagesViewModel.lastVisibleLinkLiveEvent.observe(this, Observer { link ->
            lastVisibleLink = link
        })
        messagesViewModel.linkContextMenuLiveEvent.observe(this, Observer { pair ->
            if (pair != null) {
                val (url, tag) = pair
                openLinkContextMenu(url!!, tag)
            }
        })
        messagesViewModel.readMoreLiveEvent.observe(this, Observer { content ->
            if (content != null) {
                PostActivity.start(this, content)
            }
        })
        messagesViewModel.contactContextMenuLiveEvent.observe(this, Observer { contact ->
            if (contact != null) {
                openContactContextMenu(contact)
            }
        })
        messagesViewModel.forwardMessageLiveEvent.observe(this, Observer { message ->
            if (message != null) {
                BottomForwardFragment.show(message, messagesViewModel.abstractChannel, this)
            }
        })
        messagesViewModel.shareMessageLiveEvent.observe(this, Observer { message ->
            if (message != null) {
                startActivity(Intent.createChooser(ShareHelper.shareContentToExternalApp(message), App.s(R.string.share_share_to)))
            }
        })
    }

    /**
     * Defaults to false, so the scroll-down button is never activated unless a subclass overrides
     * this.
     */
    open val hasUnseenMessages: Boolean
        get() = false

    open fun syncScrollDownButton() {
        val scrolledToBottom = isAtBottom()
        scrollDownButton.visibility = if (scrolledToBottom) View.GONE else View.VISIBLE
        // Visibility tracks position, while the activated state separately signals unseen messages
        // and can stay set while the button is hidden.
        scrollDownButton.isActivated = hasUnseenMessages
    }

    open fun isAtBottom(): Boolean {
        val lastBottom = layoutManager.findLastVisibleItemPosition()
        // The last three positions count as the bottom, e.g. with 50 items a last visible position
        // of 47 gives 47 >= 47 and returns true, while 46 returns false. NO_POSITION, meaning
        // nothing is laid out, also counts as the bottom.
        return lastBottom == RecyclerView.NO_POSITION || lastBottom >= messagesAdapter.itemCount - 3
    }

    protected open fun goToEnd() {
        // Jumps straight to the last adapter position without smooth scrolling.
        recyclerView.scrollToPosition(messagesAdapter.itemCount - 1)
    }

    /**
     * Does nothing here, so goToMessageLiveEvent has no visible effect unless a subclass overrides
     * this.
     */
    open fun goToMessage(channelId: Long, target: ChatTarget) {
    }

    override fun onMessageLongClick(view: View, message: ContentMessage) {
        // The view model decides which actions apply to this message; an empty list means no
        // popup.
        handleContextMenu(view, messagesViewModel.getMenuItems(message))
    }

    private fun showImage(mediaViewParams: MediaViewParams) {
        MediaViewActivity.start(this, mediaViewParams)
    }

    private fun handleContextMenu(view: View, items: List<ActionMenuItem>) {
        // no menu when the message has no actions or the popup is already open
        if (items.isEmpty() || radialPopupWindow.isShowing) {
            (view as MessageView).removeHighlight()
        } else {
            // The popup is initialised, given the items, and then anchored to the pressed view.
            // The view is remembered so dismissal can remove its highlight.
            radialPopupWindow.init(this)
            radialPopupWindow.bind(items)
            radialPopupWindow.showForView(view)
            highlightedMessageView = view as MessageView
        }
    }

    override fun onRadialMenuDismiss() {
        // Null when no menu was ever shown, for example when every long press had an empty item
        // list.
        highlightedMessageView?.removeHighlight()
    }

    override fun onRadialMenuShow() {
    }

    private fun getPopupHeight(): Int {
        // On API 21 the popup gets the display height in pixels. Every other version uses
        // MATCH_PARENT.
        return if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
            val display = windowManager.defaultDisplay
            val size = Point()
            display.getSize(size)
            size.y
        } else {
            ViewGroup.LayoutParams.MATCH_PARENT
        }
    }

    private fun syncTitle() {
        toolbarTitle.text = messagesViewModel.title
    }

    private fun syncSubtitle() {
        // Assigned to the base activity's currentSubtitle property rather than to a view directly.
        currentSubtitle = messagesViewModel.subtitle
    }

    private fun setChannelAvatar() {
        // Passes the whole channel so the base toolbar can pick its logo.
        setToolbarLogo(messagesViewModel.abstractChannel)
    }

    private fun openInlineVideo(message: ContentMessage) {
        val fragment = BottomWebViewFragment.create(message, messagesViewModel.abstractChannel)
        val ft = supportFragmentManager.beginTransaction()
        ft.add(fragment, "open_bottom_video_sheet")
        // Commits even after the activity state has been saved, so the sheet can still open late.
        // The cost is that it may not be restored after recreation.
        ft.commitAllowingStateLoss()
    }

    private fun openLinkContextMenu(url: String, tag: Tag?) {
        // A plain link gets copy and open; a phone-number tag replaces these with number actions.
        var actions = listOf(Action.Copy, Action.OpenLink)
        if (tag != null && tag.type == TagType.PHONE_NUMBER) {
            actions = listOf(Action.CopyNumber, Action.AddToContacts, Action.Call)
        }
        BottomContextMenuFragment.show(actions, this, object : BottomContextMenuFragment.ActionChosenListener {
            override fun onActionChosen(action: Action) {
                when (action) {
                    // Calling goes through LinkClickHelper with the tag, the same path as opening
                    // a link, rather than through a dial intent built here.
                    Action.OpenLink, Action.Call -> LinkClickHelper.openLink(this@AbstractMessagesActivity, url, null, tag)
                    Action.Copy, Action.CopyNumber -> TextHelper.copyTextToClipboard(url)
                    Action.AddToContacts -> {
                        val intent = Intent(Intent.ACTION_INSERT)
                        intent.type = ContactsContract.Contacts.CONTENT_TYPE
                        // The link text itself is inserted as the phone number of a new contact.
                        intent.putExtra(ContactsContract.Intents.Insert.PHONE, url)
                        startActivity(intent)
                    }
                    else -> {}
                }
            }
        })
    }

    private fun onMayLaunchLink() {
        // Empty and null both skip the call. Resetting the value afterwards means repeated idle
        // states do not prewarm the same URL again until the view model reports a new link.
        if (!TextUtils.isEmpty(lastVisibleLink)) {
            customTabActivityHelper.mayLaunchUrl(Uri.parse(lastVisibleLink), Bundle.EMPTY, null)
            lastVisibleLink = ""
        }
    }

    private fun openContactContextMenu(contact: Contact) {
        // Contacts always get the three phone actions, unlike links, whose actions depend on the
        // tag.
        val actions = listOf(Action.CopyNumber, Action.AddToContacts, Action.Call)
        BottomContextMenuFragment.show(actions, this, object : BottomContextMenuFragment.ActionChosenListener {
            override fun onActionChosen(action: Action) {
                when (action) {
                    Action.CopyNumber -> TextHelper.copyTextToClipboard(contact.originalNumber)
                    Action.Call -> {
                        // ACTION_DIAL opens the dialer with the number filled in but does not
                        // place the call.
                        val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:${contact.originalNumber}"))
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        startActivity(intent)
                    }
                    Action.AddToContacts -> {
                        val intent = Intent(Intent.ACTION_INSERT)
                        intent.type = ContactsContract.Contacts.CONTENT_TYPE
                        // Both name and number are prefilled, whereas the link menu only prefills
                        // the number.
                        intent.putExtra(ContactsContract.Intents.Insert.NAME, contact.name)
                        intent.putExtra(ContactsContract.Intents.Insert.PHONE, contact.originalNumber)
                        startActivity(intent)
                    }
                    else -> {}
                }
            }
        })
    }
}
