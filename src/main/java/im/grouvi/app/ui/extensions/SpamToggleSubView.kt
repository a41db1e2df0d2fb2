/*
 * Draws a spam toggle icon to the right of a message's content and reports taps on it. bind must
 * run before drawing or hit testing, because it sets the drawable's state, size and horizontal
 * offset. drawInternal and checkClickedInternal both read xPosition together with width and
 * height. When the spam count is expanded, the icon is pushed past it.
 */
package im.grouvi.app.ui.extensions

import android.graphics.Canvas
import android.graphics.drawable.Drawable
import im.grouvi.app.Theme
import im.grouvi.app.entity.ContentMessageCache

class SpamToggleSubView : SubView() {

    // A copy of its own: each message view sets its own state, and all are drawn after binding.
    private val spamToggleDrawable: Drawable? = Theme.SPAM_TOGGLE_ICON?.constantState?.newDrawable()
    private var xPosition: Int = 0

    fun bind(cache: ContentMessageCache, yVal: Int) {
        super.bind(yVal)
        // Collapsed messages get state_activated; otherwise an empty state lets a state-list
        // drawable pick its default image.
        spamToggleDrawable?.state = when {
            cache.contentMessage.isSpamCollapsed -> intArrayOf(android.R.attr.state_activated)
            else -> IntArray(0)
        }

        spamToggleDrawable?.setBounds(0, 0, spamToggleDrawable.intrinsicWidth, spamToggleDrawable.intrinsicHeight)
        // E.g. icon 20, count text 15, padding 4 and margin 6 give 20+15+8+6 = 49; with no reports
        // the width is 0.
        val spamCountWidth: Int = if (cache.contentMessage.spamReportsCount > 0) {
            (Theme.SPAM_ICON?.intrinsicWidth ?: 0) + (cache.getSpamsCountText()?.getLineWidth(0)?.toInt() ?: 0) +
                    (Theme.LIKE_SPAM_PADDING * 2) + Theme.SPAM_LIKE_MARGIN
        } else {
            0
        }

        width = spamToggleDrawable?.intrinsicWidth ?: 0
        // With a cache width of 300, a margin of 6 and 49 for the count, xPosition is 355 when
        // expanded and 306 when collapsed.
        xPosition = cache.getWidth() + Theme.SPAM_LIKE_MARGIN + (if (cache.contentMessage.isSpamCollapsed) 0 else spamCountWidth)
        height = spamToggleDrawable?.intrinsicHeight ?: 0

    }

    override fun drawInternal(canvas: Canvas) {
        canvas.save()
        canvas.translate((x + xPosition).toFloat(), (y + Theme.SPAM_TOGGLE_TOP_MARGIN).toFloat())
        spamToggleDrawable?.draw(canvas)
        canvas.restore()
    }

    override fun checkClickedInternal(x: Float, y: Float, contentWidth: Int): Boolean {
        // The horizontal bounds are widened by padding on both sides, while the vertical bounds
        // span only the icon height from this.y; all bounds are exclusive.
        return x > xPosition - Theme.SPAMLIKE_CLICK_AREA_PADDING && x < (xPosition + width) + Theme.SPAMLIKE_CLICK_AREA_PADDING && y > this.y && y < (this.y + height)
    }
}
