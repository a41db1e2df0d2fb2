/*
 * A chat row on top of MessageView. It adds a sender avatar for other people's messages, and for
 * own messages a resend icon when sending failed and a cancel icon while uploading. contentXPos
 * places the bubble horizontally and onMeasure fixes the height to contentHeight. onDraw paints
 * the icons or the avatar before the content, and onActionUp checks taps on them before passing
 * other taps to the base class. The avatar subview follows every attach, detach and temporary
 * detach.
 */
package im.grouvi.app.ui.extensions

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import im.grouvi.app.Theme
import im.grouvi.app.entity.ChatItem
import im.grouvi.app.entity.ContentMessageCache
import im.grouvi.app.entity.Message
import im.grouvi.app.helpers.LayoutHelper
import im.grouvi.app.jobs.MessageSenderPool

open class ChatMessageView(context: Context) : MessageView(context) {

    private val errorDrawable = Theme.ERROR_ICON
    private val cancelDrawable: Drawable? = Theme.CANCEL_ICON
    private val userAvatarSubView: UserAvatarSubView = UserAvatarSubView(this, context)

    /**
     * Own messages are right-aligned: with layoutWidth 1080, contentWidth 600 and margins 16 and
     * 8, pos is 456. A failed message shifts further left by TRANSLATION_FAILED_MESSAGE, leaving
     * room for the error icon.
     */
    override val contentXPos: Int
        get() = if (message.isMine) {
            var pos = layoutWidth - contentWidth - Theme.OUTER_MARGIN_NO_AVATAR - Theme.PADDING_BUBBLE_HOOK_SIDE
            if (message.status.isFailed) {
                pos -= Theme.TRANSLATION_FAILED_MESSAGE
            }
            pos
        } else {
            if (userAvatarSubView.isVisible)
                Theme.AVATAR_LEFT_MARGIN + Theme.PADDING_BUBBLE_HOOK_SIDE + userAvatarSubView.width
            else
                Theme.OUTER_MARGIN_NO_AVATAR + Theme.PADDING_BUBBLE_HOOK_SIDE
        }

    fun bind(chatItem: ChatItem, listener: ChatItem.Listener, viewListener: ChatItem.ViewListener,
             userInfoHidden: Boolean, highlight: Boolean, smallMargin: Boolean) {
        this.userInfoHidden = userInfoHidden
        this.highlight = highlight
        // Highlight starts fully opaque when on and invisible when off.
        highlightAlpha = if (highlight) 255 else 0
        this.smallMargin = smallMargin

        super.bind(chatItem, listener, viewListener)
    }

    override fun unbind() {
        super.unbind()
        userAvatarSubView.unbind()
    }

    override fun bindViews() {
        super.bindViews()

        // The avatar is hidden for own or anonymous messages or when user info is hidden.
        // Otherwise it lines up with the bottom of the content.
        if (userInfoHidden || message.isMine || message.isAnonymous) {
            userAvatarSubView.hide()
        } else {
            val y = contentHeight - Theme.USER_AVATAR_SIZE
            userAvatarSubView.bind(cache.getAvatarLettersLayout(), message.user, y)
        }
    }

    /**
     * Takes the width from the spec whatever its mode, and ignores the height spec entirely.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        layoutWidth = MeasureSpec.getSize(widthMeasureSpec)
        setMeasuredDimension(layoutWidth, contentHeight)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        if (message.isMine) {
            if (message.status.isFailed) {
                canvas.save()
                errorDrawable?.run {
                    // Error icon: right edge MARGIN_ERROR_ICON from the view's right, centred
                    // vertically over contentHeight plus the bubble paddings.
                    val x = layoutWidth - Theme.MARGIN_ERROR_ICON - intrinsicWidth
                    val y = (contentHeight + Theme.PADDING_BUBBLE_TOP + Theme.PADDING_BUBBLE_BOTTOM) / 2 - intrinsicHeight / 2

                    LayoutHelper.setDrawableBounds(this, x, y)
                }
                errorDrawable?.draw(canvas)
                canvas.restore()
            }
            if (message.status.isUploading) {
                canvas.save()
                cancelDrawable?.run {
                    // Cancel icon sits left of the bubble, SPAM_LIKE_MARGIN from its side and from
                    // the top.
                    val x = contentXPos - Theme.PADDING_BUBBLE_SIDE - Theme.SPAM_LIKE_MARGIN - intrinsicWidth
                    val y = Theme.SPAM_LIKE_MARGIN
                    LayoutHelper.setDrawableBounds(this, x, y)
                }
                cancelDrawable?.draw(canvas)
                canvas.restore()
            }
        } else {
            if (userAvatarSubView.isVisible) {
                canvas.save()
                canvas.translate(Theme.AVATAR_LEFT_MARGIN.toFloat(), contentYPos.toFloat())
                userAvatarSubView.draw(canvas)
                canvas.restore()
            }
        }
        // Content is drawn last, over the icons and avatar.
        drawContent(canvas)
    }

    /**
     * Checks resend first, then cancel, then the avatar, and only after those the base class. The
     * early returns stop one tap from also acting on the bubble.
     */
    override fun onActionUp() {
        if (touchCanceled) return

        val message = message
        val x = xPos
        val y = yPos
        if (message.isMine) {
            if (message.status.isFailed && checkResendMotionEvent(x, y)) {
                listener?.onSendingErrorClick(message)
                return
            }
            if (message.status.isUploading && checkCancelMotionEvent(x, y)) {
                MessageSenderPool.cancelSender(message.uuid)
                return
            }
        }
        if (userAvatarSubView.checkClicked(x, y)) {
            listener?.openUserProfile(message)
        } else {
            super.onActionUp()
        }
    }

    private fun checkCancelMotionEvent(x: Float, y: Float): Boolean {
        // The hit box is the icon padded by SPAM_LIKE_MARGIN on each side. A 24 px icon with
        // margin 8 gives a 40 px box from the top of the view, so y must be under 40.
        val iconWidth = Theme.SPAM_LIKE_MARGIN * 2 + (cancelDrawable?.intrinsicWidth ?: 0)
        val iconX = contentXPos - Theme.PADDING_BUBBLE_SIDE - iconWidth

        return x > iconX && x < iconX + iconWidth && y < iconWidth
    }

    private fun checkResendMotionEvent(x: Float, y: Float): Boolean {
        // The square box starts at the drawn icon's top-left and is the icon width plus twice
        // SPAM_LIKE_MARGIN wide, so its extra room lies right and below.
        val iconWidth = Theme.SPAM_LIKE_MARGIN * 2 + (errorDrawable?.intrinsicWidth ?: 0)
        val iconX = layoutWidth - Theme.MARGIN_ERROR_ICON - (errorDrawable?.intrinsicWidth ?: 0)
        val iconY = (contentHeight + Theme.PADDING_BUBBLE_TOP + Theme.PADDING_BUBBLE_BOTTOM) / 2 - (errorDrawable?.intrinsicHeight
                ?: 0) / 2

        return x > iconX && x < iconX + iconWidth && y > iconY && y < iconY + iconWidth
    }

    override fun invalidateDrawable(drawable: Drawable) {
        // Redraws when the changed drawable belongs to the avatar.
        if (userAvatarSubView.shouldInvalidate(drawable)) {
            invalidate()
        }
        super.invalidateDrawable(drawable)
    }

    /**
     * The cache is rebuilt because the layout depends on the collapse state. Views are rebound,
     * and layout is requested because the height can change.
     */
    override fun toggleSpamCollapse() {
        message.isSpamCollapsed = !message.isSpamCollapsed
        cache = ContentMessageCache(message as Message?)

        bindViews()
        requestLayout()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        userAvatarSubView.onDetach()
    }

    override fun onStartTemporaryDetach() {
        super.onStartTemporaryDetach()
        userAvatarSubView.onDetach()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        userAvatarSubView.onAttach()
    }

    override fun onFinishTemporaryDetach() {
        super.onFinishTemporaryDetach()
        userAvatarSubView.onAttach()
    }
}
