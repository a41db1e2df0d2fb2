/*
 * Base view model for chat screens: it turns messages into ChatItems and turns user actions on
 * those items into one-shot SingleLiveEvent signals for the UI to observe. Subclasses supply the
 * channel and the per-message ChatItem conversion. itemsFromMessages runs getFilteredMessages
 * first, then chatItemForMessage on each remaining message. Most ChatItem.Listener callbacks only
 * post their payload to a matching event. Bookmark, delete and forwarded-article lookups call the
 * backend, with their subscriptions added to disposables. The title and subtitle setters store the
 * value and then fire their Unit events, so observers read the property after being notified.
 */
package im.grouvi.app.viewmodels

import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan

import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.backend.ApiClient
import im.grouvi.app.backend.ApiSubscriberNewRx2
import im.grouvi.app.core.LogHelper
import im.grouvi.app.core.PostsManager
import im.grouvi.app.core.subscribeAsync
import im.grouvi.app.entity.ActionMenuItem
import im.grouvi.app.entity.Channel
import im.grouvi.app.entity.ChatItem
import im.grouvi.app.entity.Contact
import im.grouvi.app.entity.ContentMessage
import im.grouvi.app.entity.GroupChannel
import im.grouvi.app.entity.MediaViewParams
import im.grouvi.app.entity.Message
import im.grouvi.app.entity.Post
import im.grouvi.app.entity.User
import im.grouvi.app.entity.attachment.ArticleAttachment
import im.grouvi.app.entity.attachment.Attachment
import im.grouvi.app.entity.attachment.AttachmentType
import im.grouvi.app.entity.attachment.ContactAttachment
import im.grouvi.app.entity.attachment.GroupAttachment
import im.grouvi.app.entity.attachment.LinkPreviewAttachment
import im.grouvi.app.entity.attachment.MediaAttachment
import im.grouvi.app.entity.attachment.MessageAttachment
import im.grouvi.app.entity.attachment.UserAttachment
import im.grouvi.app.entity.match.Tag
import im.grouvi.app.helpers.Helper
import im.grouvi.app.helpers.TextHelper
import im.grouvi.app.ui.SingleLiveEvent

abstract class AbstractMessagesViewModel : BaseViewModel(), ChatItem.Listener {

    /**
     * Empty by default; subclasses may override it.
     */
    open fun init() {}

    /**
     * Read by showImage, openExternalLink and goToMessage, so it must hold the current channel
     * before any of those callbacks run.
     */
    abstract var abstractChannel: Channel
    abstract fun chatItemForMessage(message: Message): ChatItem

    /**
     * Filters messages before they get converted to ChatItems
     *
     * @param messages original list of messages
     * @return filtered list of messages
     */
    open fun getFilteredMessages(messages: List<Message>): List<Message> {
        // Default keeps every message in its original order.
        return messages
    }

    /**
     * Default returns an empty list.
     */
    open fun getMenuItems(message: ContentMessage): List<ActionMenuItem> {
        return ArrayList()
    }

    open val userInfoHidden = false
    /**
     * These Unit events carry no data; observers must read title or subtitle themselves after
     * being notified.
     */
    val titleLiveEvent = SingleLiveEvent<Unit>()
    val subtitleLiveEvent = SingleLiveEvent<Unit>()
    val channelAvatarLiveEvent = SingleLiveEvent<Unit>()
    val openUserProfileLiveEvent = SingleLiveEvent<User?>()
    val playVideoLiveEvent = SingleLiveEvent<String?>()
    val showImageLiveEvent = SingleLiveEvent<MediaViewParams?>()
    val openPaymentRequestLiveEvent = SingleLiveEvent<ContentMessage?>()
    val openLinkLiveEvent = SingleLiveEvent<Pair<String?, Tag?>?>()
    val openGroupLiveEvent = SingleLiveEvent<Long?>()
    val openSingleImageLiveEvent = SingleLiveEvent<String?>()
    val openPostLiveEvent = SingleLiveEvent<ContentMessage?>()
    val goToMessageLiveEvent = SingleLiveEvent<Pair<Long?, ChatTarget?>?>()
    val openInlineVideo = SingleLiveEvent<ContentMessage?>()
    val generalErrorLiveEvent = SingleLiveEvent<String?>()
    val linkContextMenuLiveEvent = SingleLiveEvent<Pair<String?, Tag?>?>()
    val lastVisibleLinkLiveEvent = SingleLiveEvent<String?>()
    val readMoreLiveEvent = SingleLiveEvent<ContentMessage?>()
    val contactContextMenuLiveEvent = SingleLiveEvent<Contact?>()
    val messageClickLiveEvent = SingleLiveEvent<ContentMessage?>()
    val forwardMessageLiveEvent = SingleLiveEvent<ContentMessage?>()
    val shareMessageLiveEvent = SingleLiveEvent<ContentMessage?>()
    val deleteMessageLiveEvent = SingleLiveEvent<Int?>()
    /**
     * The field is assigned before titleLiveEvent fires, so an observer that reads title on
     * notification sees the new value.
     */
    var title: Spannable? = null
        set(spannable) {
            field = spannable
            titleLiveEvent.call()
        }
    var subtitle: Spannable? = null
        set(spannable) {
            field = spannable
            subtitleLiveEvent.call()
        }
    /**
     * The held list itself, so callers' changes affect this view model.
     */
    var items: ArrayList<ChatItem> = ArrayList()

    /**
     * The text is wrapped by TextHelper.getLTRText first. When a color is given, it passes through
     * App.c and covers the whole string from 0 to its length. INCLUSIVE_EXCLUSIVE means text later
     * inserted at the start is colored but text appended at the end is not. Assigning subtitle
     * fires subtitleLiveEvent.
     */
    fun setSubtitle(text: String, color: Int? = null) {
        val ltrText = TextHelper.getLTRText(text)
        val spStatus = SpannableString(ltrText)
        if (color != null) {
            spStatus.setSpan(ForegroundColorSpan(App.c(color)), 0, spStatus.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        }
        subtitle = spStatus
    }

    /**
     * Yields one ChatItem per filtered message, in the same order; the list is presized to the
     * filtered count.
     */
    fun itemsFromMessages(messages: List<Message>): List<ChatItem> {
        val filtered = getFilteredMessages(messages)
        val out: MutableList<ChatItem> = ArrayList(filtered.size)
        for (message in filtered) {
            out.add(chatItemForMessage(message))
        }
        return out
    }

    /**
     * UI Listeners
     */
    override fun openUserProfile(message: ContentMessage) {
        openUserProfileLiveEvent.setValue(message.user)
    }

    override fun showVideo(message: ContentMessage, attachment: MediaAttachment) {
        playVideoLiveEvent.setValue(attachment.smartMediaPath)
    }

    override fun showImage(message: ContentMessage, attachment: MediaAttachment) {
        showImageLiveEvent.setValue(MediaViewParams(message, abstractChannel,
                false, attachment.mediaOrder))
    }

    override fun openExternalLink(url: String, tag: Tag?) {
        // Copied to a local so the smart cast to GroupChannel works on the abstract var.
        val channel = abstractChannel
        // The trailing "/" keeps a link to a different chat whose URL merely starts with this one
        // (".../g2/5" against ".../g") from matching.
        if (channel is GroupChannel && url.startsWith(channel.deeplinkUrl + "/")) {
            // scroll to message when message link to the same chat
            var serialNumber: Long? = null
            try {
                // Takes the text after the last slash, so ".../42" gives 42. A non-numeric or
                // empty tail throws, is logged, and leaves serialNumber null, so neither a jump
                // nor a link event happens.
                val idString = url.substring(url.lastIndexOf("/") + 1)
                serialNumber = idString.toLong()
            } catch (e: Exception) {
                LogHelper.e(e)
            }
            if (serialNumber != null) {
                // Routed through goToMessage so the target uses abstractChannel.id, with
                // highlighting on.
                goToMessage(serialNumber, null, true)
            }
        } else {
            // Any other URL is handed to the UI together with its tag.
            openLinkLiveEvent.setValue(Pair(url, tag))
        }
    }

    /**
     * A null attachment or a type not listed below falls through and posts no event.
     */
    override fun onClickAttachment(attachment: Attachment?) {
        if (attachment is ContactAttachment) {
            contactContextMenuLiveEvent.setValue((attachment as ContactAttachment?)!!.contact)
        } else if (attachment is MessageAttachment) {
            // View this message and highlight it.
            goToMessageLiveEvent.setValue(Pair((attachment as MessageAttachment?)!!.group.id,
                    ChatTarget((attachment as MessageAttachment?)!!.message.serial,
                            200, true)))
        } else if (attachment is GroupAttachment) {
            openGroupLiveEvent.setValue((attachment as GroupAttachment?)!!.group.id)
        } else if (attachment is UserAttachment) {
            openUserProfileLiveEvent.setValue((attachment as UserAttachment?)!!.user)
        } else if (attachment is LinkPreviewAttachment) {
            openSingleImageLiveEvent.setValue((attachment as LinkPreviewAttachment?)!!.url)
        }
    }

    /**
     * Builds the same highlighted target as a MessageAttachment click, but for the given channel
     * id.
     */
    override fun showForward(channelId: Long, targetSerial: Long) {
        // View this message and highlight it.
        goToMessageLiveEvent.setValue(Pair(channelId, ChatTarget(targetSerial, 200, true)))
    }

    override fun openInlineVideo(message: ContentMessage) {
        openInlineVideo.setValue(message)
    }

    override fun onPaymentButtonClick(message: ContentMessage) {
        openPaymentRequestLiveEvent.setValue(message)
    }

    override fun onArticleAttachmentClick(message: ContentMessage) {
        // A forwarded article is resolved to its original post by messageServerId. Since
        // openPostLiveEvent takes a ContentMessage, the fetched Post is posted in its place once
        // the async call succeeds.
        val forwardingInfo = message.forwardedMessageInfo
        if (forwardingInfo != null) {
            PostsManager.getPost(forwardingInfo.messageServerId)
                    .subscribeAsync(disposables,
                            { post: Post -> openPostLiveEvent.setValue(post) })
        } else {
            // A non-forwarded article message is posted as it is.
            openPostLiveEvent.setValue(message)
        }
    }

    /**
     * No-op by default.
     */
    override fun onSendingErrorClick(message: ContentMessage) {}

    /**
     * fromSerial is ignored; the target always lies in the current channel.
     */
    override fun goToMessage(toSerial: Long, fromSerial: Long?, highlight: Boolean) {
        goToMessageLiveEvent.setValue(Pair(abstractChannel.id, ChatTarget(toSerial,
                200, highlight)))
    }

    override fun openLinkContextMenu(url: String, tag: Tag?) {
        linkContextMenuLiveEvent.setValue(Pair(url, tag))
    }

    /**
     * A null link is passed on unchanged.
     */
    override fun onVisibleLink(link: String?) {
        lastVisibleLinkLiveEvent.setValue(link)
    }

    override fun onReadMoreClicked(message: ContentMessage) {
        readMoreLiveEvent.setValue(message)
    }

    override fun onMessageClick(message: ContentMessage) {
        messageClickLiveEvent.setValue(message)
    }

    /**
     * No-op defaults for spam and like toggles.
     */
    override fun onSpamToggle(message: ContentMessage) {}
    override fun onLikeToggle(message: ContentMessage) {}
    fun onBookmark(message: ContentMessage) {
        // Only completion is handled, by showing the success check mark; no failure handler is
        // passed here.
        ApiClient.getService().bookmark(message.serverId).subscribeAsync(disposables,
                onComplete = { Helper.showSuccessCheckMark() })
    }

    open fun deleteMessage(message: ContentMessage) {
        // Success posts no event from this method.
        ApiClient.getService().deleteMessage(message.serverId).subscribeAsync(disposables,
                object : ApiSubscriberNewRx2<Void>() {
                    override fun onFailure(code: Int, errorKeys: List<String>, errorData: Map<String, Any>?) {
                        LogHelper.log(this, "message delete error",
                                "error: $errorData")
                        // Only a 403 produces a user-visible error; other failure codes are just
                        // logged.
                        if (code == 403) {
                            generalErrorLiveEvent.setValue(App.s(R.string.chat_context_menu_delete_warning))
                        }
                    }
                })
    }

    fun onForwardClicked(message: ContentMessage) {
        forwardMessageLiveEvent.setValue(message)
    }

    fun onShareClicked(message: ContentMessage) {
        shareMessageLiveEvent.setValue(message)
    }

    /**
     * Messages with an ARTICLE attachment copy its url. They copy an empty string when that
     * attachment is not an ArticleAttachment or has no url. Other messages copy message.text,
     * which is nullable.
     */
    fun onCopyMessageClicked(message: ContentMessage) {
        val text: String?
        if (message.getAttachment(AttachmentType.ARTICLE) != null) {
            val attachment = message.getAttachment(AttachmentType.ARTICLE)
            val articleAttachment =
                    if (attachment is ArticleAttachment) attachment else null
            text = if (articleAttachment != null) articleAttachment.url ?: "" else ""
        } else {
            text = message.text
        }
        copyTextToClipboard(text)
    }
}
