/*
 * Draws one chat message as a bubble on a single custom view, stacking sections vertically instead
 * of using child views. bind stores the message, cache and listeners, then bindViews walks the
 * sections in a fixed order. Each shown section is bound at the running contentHeight and adds its
 * height; each skipped section is hidden. The final height and width set the bubble bounds that
 * drawContent paints. Touch handling works in two phases: onActionDown records the point and lets
 * sections flag themselves as clicked, and onActionUp dispatches the flagged action to the
 * listener. A long press instead highlights the bubble, with the highlight's alpha animated by
 * highlightAnimator. message and cache are lateinit, so bind must run before drawing or touch
 * handling.
 */
package im.grouvi.app.ui.extensions

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.os.Handler
import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.Theme
import im.grouvi.app.core.Preferences
import im.grouvi.app.entity.ChatItem
import im.grouvi.app.entity.ContentMessage
import im.grouvi.app.entity.ContentMessageCache
import im.grouvi.app.entity.GroupChannel
import im.grouvi.app.entity.match.Tag
import im.grouvi.app.helpers.LayoutHelper
import kotlin.math.max

abstract class MessageView(context: Context) : AbstractView(context) {

    /**
     * Set only by bind. Reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var message: ContentMessage
    /**
     * Running vertical offset while bindViews stacks sections. Afterwards it is the bubble's
     * bottom edge in drawContent.
     */
    var contentHeight: Int = 0
    /**
     * Copied from cache.getWidth() in bindViews. It is used for the bubble's right edge and passed
     * to most hit-tests.
     */
    var contentWidth: Int = 0
    var smallMargin: Boolean = false
    var layoutWidth: Int = 0
    /**
     * The last touch-down point in view coordinates. onActionUp reads it back, and onLongPress
     * shifts xPos left by 60dp.
     */
    var yPos: Float = 0.toFloat()
    var xPos: Float = 0.toFloat()
    /**
     * Content offset that subclasses may override. drawContent translates the canvas by it, touch
     * handling subtracts it to get local coordinates, and invalidate(l, t, r, b) adds it.
     */
    open val contentXPos: Int
        get() = 0
    open val contentYPos: Int
        get() = 0
    var userInfoHidden: Boolean = false

    lateinit var cache: ContentMessageCache

    private val showUsername: Boolean
        get() = !userInfoHidden && !message.isMine


    /**
     * Returns true unless the forwarded source is a GroupChannel whose isPostsChannel is true.
     * With no forwarded info, or a non-group channel, it returns true. It gates both the forwarded
     * header and the plain message click.
     */
    fun notPostMessage(): Boolean {
        return (message.forwardedMessageInfo?.channel as? GroupChannel)?.isPostsChannel != true
    }

    /**
     * Besides its use as a margin, it acts as a sentinel: several bindViews steps test
     * contentHeight == topMargin to detect that no section has been stacked yet.
     */
    open val topMargin: Int
        get() = if (smallMargin) Theme.BUBBLE_TOP_MARGIN_SMALL else Theme.BUBBLE_TOP_MARGIN_EXTRA

    /**
     * Fixed once in init. Both the is_release string must equal "false" and the debug preference
     * must be on.
     */
    private val showDebug: Boolean

    private val usernameSubView = UsernameSubView()
    private var bubbleDrawable: Drawable? = null
    private var hlBubbleDrawable: Drawable? = null
    private val replySubView = ReplySubView(this, context)
    private val forwardedMessageSubView = ForwardedMessageSubView(this, context)
    private val textSubView = TextSubView(this)
    /**
     * Rebuilt on every bindViews, with one entry per non-media attachment, and emptied in unbind.
     */
    private val attachmentViews = ArrayList<AttachmentSubView>()
    private val componentsSubView = ComponentsSubView(this, context)
    private val bottomSubView = BottomSubView()
    private val readMoreSubView = ReadMoreSubView()
    private val likesSubView = LikesSubView()
    private val spamToggleSubView = SpamToggleSubView()
    private var debugSubView: DebugSubView? = null
    private var spamsSubView = SpamsSubView()

    /**
     * highlight is the target state. highlightAlpha is the current alpha of the selected bubble
     * drawn over the normal one.
     */
    var highlight = false

    var highlightAlpha = 0

    private val highlightAnimator = ValueAnimator.ofInt(*ALPHA_ANIMATION_VALUES)

    var listener: ChatItem.Listener? = null
    /**
     * Receives long clicks only; every other action goes to listener.
     */
    private var viewListener: ChatItem.ViewListener? = null

    /**
     * Called directly on touch down when the spam toggle is hit, not on touch up.
     */
    abstract fun toggleSpamCollapse()

    init {

        showDebug = App.s(R.string.is_release) == "false" && Preferences.isShowDebugInfo
        if (showDebug) {
            debugSubView = DebugSubView()
        }

        highlightAnimator.duration = 120

        // Fades the highlight in while highlighted and out otherwise
        highlightAnimator.addUpdateListener { animation ->
            highlightAlpha = (if (highlight) animation.animatedValue as Int else 255 - (animation.animatedValue as Int))
            invalidate()
        }
    }

    /**
     * The casts throw ClassCastException if the item does not carry content types. If the view was
     * still highlighted when rebound, the highlight fades out after 2000 ms on the calling
     * thread's looper. requestLayout follows because bindViews has just recomputed the content
     * size.
     */
    fun bind(chatItem: ChatItem, listener: ChatItem.Listener, viewListener: ChatItem.ViewListener) {
        message = chatItem.message as ContentMessage
        cache = chatItem.cache as ContentMessageCache
        this.listener = listener
        this.viewListener = viewListener
        if (highlight) {
            Handler().postDelayed({
                setHighlightM(false)
                invalidate()
            }, 2000)
        }
        bindViews()
        requestLayout()
    }

    /**
     * Drops both listeners, so later callbacks on a recycled view reach nothing. Only components
     * and attachments are unbound here; the other sections are simply rebound or hidden on the
     * next bind.
     */
    open fun unbind() {
        listener = null
        viewListener = null

        componentsSubView.unbind()

        for (view in attachmentViews) {
            view.unbind()
        }
        attachmentViews.clear()
    }

    /**
     * The order of the steps below is the vertical order of the bubble. Most sections are skipped
     * when message.isHidden is true, but the text, bottom section and bubble drawables are still
     * handled.
     */
    protected open fun bindViews() {
        contentWidth = cache.getWidth()
        contentHeight = topMargin

        // The spam toggle appears only on someone else's message that is blocked or spam-reported
        // and not deleted. It is bound at the current height but does not advance it.
        if (!message.isMine) {
            if (message.isBlocked || message.isSpamReported) {
                if (!message.isDeleted) {
                    spamToggleSubView.bind(cache, contentHeight)
                } else {
                    spamToggleSubView.hide()
                }
            } else {
                spamToggleSubView.hide()
            }
        } else {
            spamToggleSubView.hide()
        }

        if (!message.isHidden) {
            if (!cache.isUsernameOnMedia() && showUsername) {
                usernameSubView.bind(cache, contentHeight)
                contentHeight += usernameSubView.height
            } else {
                usernameSubView.hide()
            }
        } else {
            usernameSubView.hide()
        }

        if (!message.isHidden) {
            if (message.reply != null) {
                replySubView.bind(cache, contentHeight)
                contentHeight += replySubView.height
            } else {
                replySubView.hide()
            }
        } else {
            replySubView.hide()
        }

        if (!message.isHidden) {
            if (message.forwardedMessageInfo != null && notPostMessage()) {
                // The extra margin applies only when the forwarded header is the first section.
                // For example, a message of your own with no reply still has contentHeight ==
                // topMargin at this point.
                contentHeight += if (contentHeight == topMargin) Theme.FORWARDED_MESSAGE_WITHOUT_USERNAME_TOP_MARGIN else 0
                forwardedMessageSubView.bind(cache, contentHeight)
                contentHeight += forwardedMessageSubView.height
            } else {
                forwardedMessageSubView.hide()
            }
        } else {
            forwardedMessageSubView.hide()
        }

        if (!message.isHidden) {
            if (message.hasMedia()) {
                // Media gets MEDIA_COMPONENT_WITHOUT_USERNAME_TOP_MARGIN when nothing precedes it,
                // and MARGIN_TOP_MEDIA_COMPONENT otherwise.
                contentHeight += if (contentHeight == topMargin) Theme.MEDIA_COMPONENT_WITHOUT_USERNAME_TOP_MARGIN else Theme.MARGIN_TOP_MEDIA_COMPONENT
                componentsSubView.bind(message, cache, contentHeight)
                contentHeight += componentsSubView.height
            } else {
                componentsSubView.hide()
            }
        } else {
            componentsSubView.hide()
        }


        // Text needs a layout of non-zero height and must pass textShouldBeShown. It is not gated
        // by isHidden.
        if ((cache.getTextLayout() != null && (cache.getTextLayout()?.height != 0)) && textShouldBeShown()) {
            contentHeight += incrementTopMargin(contentHeight)

            val bubbleSpannable = cache.getBubbleSpannable()
            val textLayout = cache.getTextLayout()
            if (bubbleSpannable != null && textLayout != null) {
                textSubView.bind(bubbleSpannable, textLayout, contentHeight)
                contentHeight += textSubView.height
            }
        } else {
            textSubView.hide()
        }

        // The read-more row is shown only when the cache marks the text too long and the message
        // is not hidden.
        if (cache.isTooLong()) {
            if (!message.isHidden) {
                readMoreSubView.bind(cache, contentHeight)
                contentHeight += readMoreSubView.height
            } else {
                readMoreSubView.hide()
            }
        } else {
            readMoreSubView.hide()
        }

        attachmentViews.clear()


        if (!message.isHidden) {
            for (attachment in message.nonMediaAttachments()) {

                val attachmentSubView = AttachmentSubView(this, context)

                // For the first section, messages of your own or messages with hidden user info
                // get MARGIN_TOP_ATTACHMENT_WITHOUT_TOP_CONTENT. Every other attachment gets
                // MARGIN_TOP_ATTACHMENT.
                contentHeight += if (contentHeight == topMargin)
                    if ((message.isMine || userInfoHidden)) Theme.MARGIN_TOP_ATTACHMENT_WITHOUT_TOP_CONTENT else Theme.MARGIN_TOP_ATTACHMENT
                else
                    Theme.MARGIN_TOP_ATTACHMENT

                attachmentSubView.bind(message, attachment, cache, contentHeight)

                contentHeight += attachmentSubView.height

                attachmentViews.add(attachmentSubView)
            }
        }

        if (!message.isHidden) {
            // The likes and spam counters set a minimum height rather than adding to it. Example:
            // likes only gives LIKES_SPAM_TOP_MARGIN + SPAM_LIKE_BOTTOM_PADDING + 2 ×
            // LIKES_TOP_PADDING + the like icon height. Having both also adds the spam icon term
            // and SPAM_LIKE_MARGIN. A null icon counts as 0.
            if (message.likesCount > 0 || message.spamReportsCount > 0) {
                var height = Theme.LIKES_SPAM_TOP_MARGIN + Theme.SPAM_LIKE_BOTTOM_PADDING
                if (message.likesCount > 0) {
                    height += Theme.LIKES_TOP_PADDING * 2 + (Theme.LIKE_ICON?.intrinsicHeight ?: 0)
                }

                if (message.spamReportsCount > 0) {
                    height += Theme.LIKES_TOP_PADDING * 2 + (Theme.SPAM_ICON?.intrinsicHeight ?: 0)
                }

                if (message.likesCount > 0 && message.spamReportsCount > 0) {
                    height += Theme.SPAM_LIKE_MARGIN
                }

                contentHeight = max(contentHeight, height)
            }
        }

        // A single-media message has no bottom section and gets a fixed bottom margin instead of
        // bottomSubView.height.
        if (cache.singleMediaMessage()) {
            bottomSubView.hide()
        } else {
            bottomSubView.bind(cache, contentHeight)
        }

        contentHeight += if (cache.singleMediaMessage()) Theme.SINGLE_VIDEO_WITHOUT_BOTTOM_CONTENT_BOTTOM_MARGIN else bottomSubView.height

        if (message.likesCount > 0) {
            if (!message.isHidden) {
                // Likes and spams are bound at topMargin, not at the running height. That is why
                // they only raise the minimum height above instead of stacking.
                likesSubView.bind(cache, topMargin)

            } else {
                likesSubView.hide()
            }
        } else {
            likesSubView.hide()
        }

        if (message.spamReportsCount > 0) {
            if (!message.isHidden) {

                spamsSubView.bind(cache, topMargin)

            } else {
                spamsSubView.hide()
            }
        } else {
            spamsSubView.hide()
        }

        if (showDebug) {
            debugSubView?.bind(message, contentHeight)
        }

        // Deleted or collapsed messages use the spam/deleted bubble pair. The selected variant of
        // each pair is the highlight overlay, split by isMine.
        if (message.isDeleted || message.isCollapsed) {
            bubbleDrawable = if (message.isMine) Theme.BUBBLE_OUT_SPAMDELETED else Theme.BUBBLE_IN_SPAMDELETED
            hlBubbleDrawable = if (message.isMine) Theme.BUBBLE_OUT_SPAMDELETED_SELECTED else Theme.BUBBLE_IN_SPAMDELETED_SELECTED
        } else {
            bubbleDrawable = if (message.isMine) Theme.BUBBLE_OUT else Theme.BUBBLE_IN
            hlBubbleDrawable = if (message.isMine) Theme.BUBBLE_OUT_SELECTED else Theme.BUBBLE_IN_SELECTED
        }
    }

    /**
     * Adds SINGLE_LINE_MESSAGE_MARGIN_TOP only when the text is the first section, and 0
     * otherwise.
     */
    private fun incrementTopMargin(contentHeight: Int): Int {
        return if (contentHeight == topMargin) Theme.SINGLE_LINE_MESSAGE_MARGIN_TOP else 0
    }

    /**
     * Returns false only for non-null empty text on a message that is neither deleted nor
     * collapsed. Null text returns true.
     */
    private fun textShouldBeShown(): Boolean {
        return !(message.text != null && message.text!!.isEmpty() && !message.isDeleted && !message.isCollapsed)
    }

    /**
     * Bounds are set before the translate, so they are in content coordinates. The bubble
     * overhangs the content by PADDING_BUBBLE_HOOK_SIDE on the hook side (right for your own
     * messages, left otherwise) and by PADDING_BUBBLE_NON_HOOK_SIDE on the other side.
     */
    protected fun drawContent(canvas: Canvas) {

        debugSubView?.draw(canvas)

        if (message.isMine) {
            bubbleDrawable?.setBounds(-Theme.PADDING_BUBBLE_NON_HOOK_SIDE, topMargin, contentWidth + Theme.PADDING_BUBBLE_HOOK_SIDE, contentHeight)
            hlBubbleDrawable?.setBounds(-Theme.PADDING_BUBBLE_NON_HOOK_SIDE, topMargin, contentWidth + Theme.PADDING_BUBBLE_HOOK_SIDE, contentHeight)
        } else {
            bubbleDrawable?.setBounds(-Theme.PADDING_BUBBLE_HOOK_SIDE, topMargin, contentWidth + Theme.PADDING_BUBBLE_NON_HOOK_SIDE, contentHeight)
            hlBubbleDrawable?.setBounds(-Theme.PADDING_BUBBLE_HOOK_SIDE, topMargin, contentWidth + Theme.PADDING_BUBBLE_NON_HOOK_SIDE, contentHeight)
        }

        canvas.translate(contentXPos.toFloat(), contentYPos.toFloat())

        bubbleDrawable?.draw(canvas)
        // The overlay is drawn while highlighted and also during the fade-out, while alpha is
        // still above 0.
        if (highlight || highlightAlpha > 0) {
            hlBubbleDrawable?.alpha = highlightAlpha
            hlBubbleDrawable?.draw(canvas)
        }

        // Sections are painted in this order, so later ones are drawn over earlier ones.
        usernameSubView.draw(canvas)
        textSubView.draw(canvas)
        componentsSubView.draw(canvas)
        replySubView.draw(canvas)
        forwardedMessageSubView.draw(canvas)
        for (view in attachmentViews) {
            view.draw(canvas)
        }
        readMoreSubView.draw(canvas)
        likesSubView.draw(canvas)
        spamsSubView.draw(canvas)
        bottomSubView.draw(canvas)
        spamToggleSubView.draw(canvas)
    }

    /**
     * Sections are hit-tested in priority order, and the first hit stops the chain. The username
     * and media components are not tested here; onActionUp tests them instead.
     */
    override fun onActionDown(x: Float, y: Float) {

        touchCanceled = false

        xPos = x
        yPos = y

        val localX = xPos - contentXPos
        val localY = yPos - contentYPos

        if (textSubView.checkClicked(localX, localY)) {
            invalidate()
        } else if (forwardedMessageSubView.checkClicked(localX, localY, contentWidth)) {
            invalidate()
        } else if (replySubView.checkClicked(localX, localY, contentWidth)) {
            invalidate()
        } else if (likesSubView.checkClicked(localX, localY, contentWidth)) {
            invalidate()
        } else if (spamsSubView.checkClicked(localX, localY, contentWidth)) {
            invalidate()
        } else if (readMoreSubView.checkClicked(localX, localY, contentWidth)) {
            invalidate()
        } else if (spamToggleSubView.checkClicked(localX, localY, contentWidth)) {
            toggleSpamCollapse()
        } else {
            for (attachmentView in attachmentViews) {
                if (attachmentView.checkClicked(localX, localY, contentWidth)) {
                    invalidate()
                    break
                }
            }
        }
    }

    private fun getTag(link: String): Tag? {
        val tags = message.tags
        if (tags != null) {
            for (tag in tags) {
                if (tag.value == link) {
                    return tag
                }
            }
        }
        return null
    }

    /**
     * Uses the isClicked flags set on touch down, except for components and username, which are
     * hit-tested now at the stored point. Nothing runs if a long press or cancelTouch set
     * touchCanceled. If no section claims the touch, an attachment click wins; failing that, the
     * whole message is clicked unless it is a post message.
     */
    override fun onActionUp() {
        if (!touchCanceled) {
            val localX = xPos - contentXPos
            val localY = yPos - contentYPos

            if (textSubView.isClicked) {
                // Relies on textSubView holding a non-null link whenever isClicked is true;
                // otherwise the !! throws.
                listener?.openExternalLink(textSubView.link!!, getTag(textSubView.link!!))
            } else if (replySubView.isClicked) {

                val replyMessageSerial = message.reply?.serial

                // Navigates only when the reply carries a serial, passing the current message
                // serial along with it.
                replyMessageSerial?.let {
                    listener?.goToMessage(it, message.serial, true)
                }

            } else if (readMoreSubView.isClicked) {
                listener?.onReadMoreClicked(message)
            } else if (forwardedMessageSubView.isClicked) {

                val messageSerial = message.forwardedMessageInfo?.messageSerial

                // The forward is shown only when both the source serial and the channel id are
                // non-null.
                messageSerial?.let {
                    val channelId = message.forwardedMessageInfo?.channel?.id

                    channelId?.let {
                        listener?.showForward(channelId, messageSerial)
                    }
                }

            } else if (componentsSubView.checkClicked(localX, localY)) {
                listener?.let {
                    componentsSubView.handleClick(message, it)
                }
            } else if (likesSubView.isClicked) {
                listener?.onLikeToggle(message)
            } else if (spamsSubView.isClicked) {
                listener?.onSpamToggle(message)
            } else if (usernameSubView.checkClicked(localX, localY, contentWidth)) {
                listener?.openUserProfile(message)
            } else {
                for (attachmentView in attachmentViews) {
                    if (attachmentView.isClicked) {
                        // Returns after the first clicked attachment, so the message-click
                        // fallback is skipped. listener!! throws if the view was unbound.
                        attachmentView.handleClick(message, listener!!)
                        return
                    }
                }
                if (notPostMessage()) {
                    listener?.onMessageClick(message)
                }
            }
        }
    }

    /**
     * Clears the click flags set on touch down. Components and username are not reset because they
     * are only hit-tested on touch up.
     */
    override fun cancelTouch() {
        super.cancelTouch()
        textSubView.resetClicked()
        replySubView.resetClicked()
        forwardedMessageSubView.resetClicked()
        likesSubView.resetClicked()
        spamsSubView.resetClicked()
        readMoreSubView.resetClicked()
        for (view in attachmentViews) {
            view.resetClicked()
        }
        invalidate()
    }

    /**
     * Setting touchCanceled first makes the following onActionUp do nothing. On a link, the
     * highlight is started and immediately reversed, then the link menu opens. Otherwise the
     * bubble stays highlighted until removeHighlight or a rebind clears it.
     */
    override fun onLongPress() {

        touchCanceled = true
        xPos -= LayoutHelper.dp(60f).toFloat()
        setHighlightM(true)

        if (textSubView.isClicked) {
            setHighlightM(false)
            listener?.openLinkContextMenu(textSubView.link!!, getTag(textSubView.link!!))
        } else {
            viewListener?.onMessageLongClick(this, message)
        }

    }

    /**
     * Redraws when the drawable belongs to the reply, forwarded, components or any attachment
     * section, then still defers to View.
     */
    override fun invalidateDrawable(drawable: Drawable) {
        val verifyDrawable = replySubView.shouldInvalidate(drawable) ||
                forwardedMessageSubView.shouldInvalidate(drawable) ||
                componentsSubView.shouldInvalidate(drawable) ||
                attachmentViews.any { it.shouldInvalidate(drawable) }

        if (verifyDrawable) {
            invalidate()
        }
        super.invalidateDrawable(drawable)
    }

    /**
     * Permanent and temporary detach both call onDetach, and both attach paths call onAttach. This
     * keeps each section's calls paired however the view leaves its parent.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        replySubView.onDetach()
        forwardedMessageSubView.onDetach()
        for (view in attachmentViews) {
            view.onDetach()
        }
        componentsSubView.onDetach()
    }

    override fun onStartTemporaryDetach() {
        super.onStartTemporaryDetach()
        replySubView.onDetach()
        forwardedMessageSubView.onDetach()
        for (view in attachmentViews) {
            view.onDetach()
        }
        componentsSubView.onDetach()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        replySubView.onAttach()
        forwardedMessageSubView.onAttach()
        componentsSubView.onAttach()
        for (view in attachmentViews) {
            view.onAttach()
        }
    }

    override fun onFinishTemporaryDetach() {
        super.onFinishTemporaryDetach()
        replySubView.onAttach()
        forwardedMessageSubView.onAttach()
        componentsSubView.onAttach()
        for (view in attachmentViews) {
            view.onAttach()
        }
    }

    /**
     * Shifts a rect given in content coordinates into view coordinates, matching the canvas
     * translate in drawContent.
     */
    override fun invalidate(l: Int, t: Int, r: Int, b: Int) {
        super.invalidate(l + contentXPos, t + contentYPos, r + contentXPos, b + contentYPos)
    }

    /**
     * Restarting the animator always replays the full ramp: 0→255 when turning on, 255→0 when
     * turning off. A change mid-fade therefore jumps rather than reversing smoothly.
     */
    private fun setHighlightM(highlight: Boolean) {
        this.highlight = highlight
        highlightAnimator.cancel()
        highlightAnimator.start()
        invalidate()
    }

    /**
     * Redraws if the text or any attachment reports a previous highlight, possibly more than once,
     * then restarts the animator so the bubble fades out.
     */
    fun removeHighlight() {

        highlight = false

        if (textSubView.wasHighlighted()) {
            invalidate()
        } else {
            for (attachment in attachmentViews) {
                if (attachment.wasHighlighted()) {
                    invalidate()
                }
            }
        }

        highlightAnimator.cancel()
        highlightAnimator.start()
    }

    /**
     * Claims the sections' drawables so View accepts their invalidation and scheduling callbacks
     * for this view.
     */
    override fun verifyDrawable(who: Drawable): Boolean {
        if (replySubView.shouldInvalidate(who) ||
                forwardedMessageSubView.shouldInvalidate(who) ||
                componentsSubView.shouldInvalidate(who) ||
                attachmentViews.any { it.shouldInvalidate(who) }) {
            return true
        }
        return super.verifyDrawable(who)
    }

    companion object {

        /**
         * Eleven steps of 25, with the last step capped at 255 so the fade reaches full opacity.
         */
        val ALPHA_ANIMATION_VALUES = intArrayOf(0, 25, 50, 75, 100, 125, 150, 175, 200, 225, 255)
    }
}
