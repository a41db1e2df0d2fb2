/*
 * Draws a badge with a spam icon and a count beside a message bubble, and reports taps on it. Call
 * bind before draw or hit tests: it reads the cached count layout and the reported flag, sizes the
 * badge, and stores offsets. drawInternal and checkClickedInternal both use those offsets. The
 * base class shows and hit-tests the badge only after bind has made it visible.
 */
package im.grouvi.app.ui.extensions

import android.graphics.Canvas
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.text.StaticLayout

import im.grouvi.app.Theme
import im.grouvi.app.entity.ContentMessageCache
import im.grouvi.app.helpers.LayoutHelper

class SpamsSubView: SubView() {

    private var xPosition: Int = 0

    private var yPosition: Int = 0

    private var counterLayout: StaticLayout? = null

    private var iconDrawable: Drawable? = null

    // Places the badge left of own messages and right of others, below the likes badge when there are likes.
    fun bind(cache: ContentMessageCache, yVal: Int) {
        super.bind(yVal)
        this.counterLayout = cache.getSpamsCountText()
        iconDrawable = if (cache.contentMessage.isSpamReported) Theme.SPAM_ICON_SELECTED else Theme.SPAM_ICON
        val width = if (iconDrawable != null) iconDrawable!!.intrinsicWidth else 0
        val height = if (iconDrawable != null) iconDrawable!!.intrinsicHeight else 0
        // The icon is drawn as a square the height of the count text, while the badge size below
        // uses the icon's intrinsic size.
        iconDrawable?.setBounds(0, 0, counterLayout?.height ?:0, counterLayout?.height ?: 0)
        // Icon plus text plus padding on both sides, e.g. icon 24, text 10, padding 4 gives 42.
        super.width = width + (counterLayout?.getLineWidth(0)?.toInt() ?: 0) + Theme.LIKE_SPAM_PADDING*2
        // For own messages the offset is negative, so the badge ends one margin left of the
        // content origin.
        xPosition = if (cache.contentMessage.isMine) -super.width - Theme.SPAM_LIKE_MARGIN else cache.getWidth() + Theme.SPAM_LIKE_MARGIN
        super.height = height + Theme.LIKES_TOP_PADDING*2
        // The likes badge is assumed to be as tall as this one, so the badge shifts by this height
        // plus a margin.
        yPosition = if (cache.contentMessage.likesCount <= 0) Theme.LIKES_SPAM_TOP_MARGIN else Theme.LIKES_SPAM_TOP_MARGIN + super.height + Theme.SPAM_LIKE_MARGIN
    }

    override fun drawInternal(canvas: Canvas) {
        canvas.save()
        canvas.translate((x+xPosition).toFloat(), (y+yPosition).toFloat())
        // The fill paint follows the pressed state and is drawn first, so the border is painted on
        // top of it.
        canvas.drawRoundRect(RectF(0.toFloat(), 0.toFloat(), width.toFloat(), height.toFloat()), Theme.LIKE_SPAM_CORNER_RADIUS.toFloat(), Theme.LIKE_SPAM_CORNER_RADIUS.toFloat(), if (isClicked) Theme.likesSelectedPaint else Theme.likesPaint)
        canvas.drawRoundRect(RectF(0.toFloat(), 0.toFloat(), width.toFloat(), height.toFloat()), Theme.LIKE_SPAM_CORNER_RADIUS.toFloat(), Theme.LIKE_SPAM_CORNER_RADIUS.toFloat(), Theme.likesBorderPaint)
        canvas.translate(Theme.LIKE_SPAM_PADDING.toFloat(), Theme.LIKES_TOP_PADDING.toFloat())
        // Nudges the icon and text down by 1dp, and the shift is undone before the restore.
        canvas.translate(0f, LayoutHelper.dp(1f).toFloat())
        iconDrawable?.draw(canvas)
        // The count text starts right after the icon's intrinsic width.
        canvas.translate(iconDrawable?.intrinsicWidth?.toFloat() ?: 0f, 0f)
        counterLayout?.draw(canvas)
        canvas.translate(0f, -LayoutHelper.dp(1f).toFloat())
        canvas.restore()
    }

    override fun checkClickedInternal(x: Float, y: Float, contentWidth: Int): Boolean {
        // The hit area grows by the padding to the left, right and below the badge, but not above
        // it.
        return x > (xPosition - Theme.SPAMLIKE_CLICK_AREA_PADDING) && x < (xPosition + width + Theme.SPAMLIKE_CLICK_AREA_PADDING) && y > (this.y + yPosition) && y < (this.y + yPosition + height + Theme.SPAMLIKE_CLICK_AREA_PADDING)
    }
}
