/*
 * Draws the likes-count pill beside a message bubble and hit-tests it. bind reads the count text
 * and liked state from the cache and computes size and offset; drawInternal paints the pill at
 * that offset; checkClickedInternal tests taps against the same geometry. bind must run before
 * drawing.
 */
package im.grouvi.app.ui.extensions

import android.graphics.Canvas
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.text.StaticLayout
import im.grouvi.app.Theme
import im.grouvi.app.entity.ContentMessageCache
import im.grouvi.app.helpers.LayoutHelper

class LikesSubView : SubView() {

    private var likeLayout: StaticLayout? = null
    private var likeDrawable: Drawable? = null
    private var xPosition: Int = 0
    private var yPosition: Int = 0

    fun bind(cache: ContentMessageCache, yVal: Int) {
        super.bind(yVal)

        likeLayout = cache.getLikesCountText()
        likeDrawable = if (cache.contentMessage.isLiked) Theme.LIKE_ICON_SELECTED else Theme.LIKE_ICON
        if (likeDrawable != null) {
            // The icon is a square as tall as the count text, or 0x0 when there is no text.
            likeDrawable!!.setBounds(0, 0, if (likeLayout != null) likeLayout!!.height else 0, if (likeLayout != null) likeLayout!!.height else 0)
        }
        // Example: icon 40, text 20, padding 8 gives 40 + 20 + 16 = 76.
        width = (likeDrawable?.intrinsicWidth ?: 0) + (likeLayout?.getLineWidth(0)?.toInt() ?: 0) + Theme.LIKE_SPAM_PADDING * 2
        // Own messages put the pill left of the bubble at a negative x, for example -76 - 8 = -84;
        // others put it past the content width.
        xPosition = if (cache.contentMessage.isMine) -width - Theme.SPAM_LIKE_MARGIN else cache.getWidth() + Theme.SPAM_LIKE_MARGIN
        yPosition = Theme.LIKES_SPAM_TOP_MARGIN
        height = (likeDrawable?.intrinsicHeight ?: 0) + Theme.LIKES_TOP_PADDING * 2
    }

    override fun drawInternal(canvas: Canvas) {
        canvas.save()
        // The offset from bind is added to the position set by SubView.bind.
        canvas.translate((xPosition + x).toFloat(), (yPosition + y).toFloat())
        // The fill changes with the clicked state, then the border is drawn over it with the same
        // shape.
        canvas.drawRoundRect(RectF(0f, 0f, width.toFloat(), height.toFloat()), Theme.LIKE_SPAM_CORNER_RADIUS.toFloat(), Theme.LIKE_SPAM_CORNER_RADIUS.toFloat(), if (isClicked) Theme.likesSelectedPaint else Theme.likesPaint)
        canvas.drawRoundRect(RectF(0f, 0f, width.toFloat(), height.toFloat()), Theme.LIKE_SPAM_CORNER_RADIUS.toFloat(), Theme.LIKE_SPAM_CORNER_RADIUS.toFloat(), Theme.likesBorderPaint)
        canvas.translate(Theme.LIKE_SPAM_PADDING.toFloat(), Theme.LIKES_TOP_PADDING.toFloat())
        // Nudges the icon and text down by 1dp; this is undone before restore.
        canvas.translate(0f, LayoutHelper.dp(1f).toFloat())
        likeDrawable?.draw(canvas)
        // The text starts after the icon's intrinsic width, not its text-height bounds.
        canvas.translate(likeDrawable?.intrinsicWidth?.toFloat() ?: 0f, 0f)
        likeLayout?.draw(canvas)
        canvas.translate(0f, -LayoutHelper.dp(1f).toFloat())
        canvas.restore()
    }

    override fun checkClickedInternal(x: Float, y: Float, contentWidth: Int): Boolean {
        // Horizontally the area is widened by the padding on both sides; vertically it runs from y
        // to y + yPosition + height + padding.
        return (x > xPosition - Theme.SPAMLIKE_CLICK_AREA_PADDING && x < xPosition + width + Theme.SPAMLIKE_CLICK_AREA_PADDING
                && y > this.y && y < this.y + yPosition + height + Theme.SPAMLIKE_CLICK_AREA_PADDING)
    }
}
