package im.grouvi.app.entity

import android.view.View

import im.grouvi.app.entity.attachment.Attachment
import im.grouvi.app.entity.attachment.AttachmentType
import im.grouvi.app.entity.attachment.LinkPreviewAttachment
import im.grouvi.app.entity.attachment.MediaAttachment
import im.grouvi.app.entity.match.Tag
import im.grouvi.app.ui.extensions.ChatMessageView
import im.grouvi.app.ui.extensions.EventMessageView

open class ChatItem(val message: Message) {

    var cache: MessageCache = if (message is ContentMessage)
        ContentMessageCache(message)
    else
        EventMessageCache(message)

    fun bindView(view: View, highlight: Boolean, smallMargin: Boolean, userInfoHidden: Boolean,
                 listener: Listener, viewListener: ViewListener) {
        if (view is ChatMessageView) {
            view.bind(this, listener, viewListener, userInfoHidden, highlight, smallMargin)
            if (message is ContentMessage) {
                val preview = message.getAttachment(AttachmentType.LINK_PREVIEW)
                if (preview != null)
                    listener.onVisibleLink((preview as LinkPreviewAttachment).url)
            }
        } else if (view is EventMessageView)
            view.bind(cache, highlight, smallMargin)
    }

    override fun equals(other: Any?): Boolean {
        return (other as ChatItem).message.uuid == message.uuid
    }

    override fun hashCode(): Int {
        return message.hashCode()
    }

    interface ViewListener {
        fun onMessageLongClick(view: View, message: ContentMessage)
    }

    interface Listener {
        fun onSendingErrorClick(message: ContentMessage)
        fun onMessageClick(message: ContentMessage)
        fun onReadMoreClicked(message: ContentMessage)
        fun openUserProfile(message: ContentMessage)
        fun onArticleAttachmentClick(message: ContentMessage)
        fun openInlineVideo(message: ContentMessage)
        fun showImage(message: ContentMessage, attachment: MediaAttachment)
        fun showVideo(message: ContentMessage, attachment: MediaAttachment)
        fun onSpamToggle(message: ContentMessage)
        fun onLikeToggle(message: ContentMessage)
        fun onPaymentButtonClick(message: ContentMessage)
        fun onClickAttachment(attachment: Attachment?)
        fun goToMessage(toSerial: Long, fromSerial: Long?, highlight: Boolean)
        fun showForward(channelId: Long, targetSerial: Long)
        fun onVisibleLink(link: String?)
        fun openExternalLink(url: String, tag: Tag?)
        fun openLinkContextMenu(url: String, tag: Tag?)
    }
}
