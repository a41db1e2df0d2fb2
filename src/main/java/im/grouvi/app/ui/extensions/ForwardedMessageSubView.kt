/*
 * Draws the forwarded header of a message: a forward label, an optional sender label below it, and
 * a separator line across the full content width. bind takes both text layouts from
 * ContentMessageCache and sets y through ImageSubView. It sizes the header to the wider of the two
 * first lines and to the stacked text heights plus margins. drawInternal and checkClickedInternal
 * rely on those sizes. When the header is clicked and a sender label exists, a highlight rectangle
 * is drawn behind the text.
 */
package im.grouvi.app.ui.extensions

import android.content.Context
import android.graphics.Canvas
import android.text.StaticLayout
import android.view.View
import im.grouvi.app.Theme
import im.grouvi.app.entity.ContentMessageCache

class ForwardedMessageSubView(parent: View, context: Context) : ImageSubView(parent, context) {
    private var contentWidth: Int = 0
    private var forwardTextLayout: StaticLayout? = null
    private var forwardFromTextLayout: StaticLayout? = null

    fun bind(cache: ContentMessageCache, y: Int) {
        super.bind(y)
        contentWidth = cache.getWidth()
        forwardTextLayout = cache.getForwardTextLayout()
        forwardFromTextLayout = cache.getForwardFromTextLayout()

        width = if (forwardTextLayout != null) forwardTextLayout!!.getLineWidth(0).toInt() else 0
        // For example, a 40 px forward line with margins of 8 and 4 gives a height of 52 before
        // any sender label.
        height = (if (forwardTextLayout != null) forwardTextLayout!!.height else 0) + Theme.FORWARDED_MESSAGE_TOP_MARGIN + Theme.FORWARDED_MESSAGE_LINE_MARGIN

        if (forwardFromTextLayout != null) {
            width = Math.max(width, forwardFromTextLayout!!.getLineWidth(0).toInt())
            // The sender label adds its own height plus the gap between the two texts, and the
            // width grows to fit whichever first line is longer.
            height += forwardFromTextLayout!!.height + Theme.FORWARDED_MARGIN_BETWEEN_TEXT
        }
    }

    override fun drawInternal(canvas: Canvas) {
        canvas.save()
        // The separator runs along the header's bottom edge, from 0 rather than from x, to
        // contentWidth.
        canvas.drawLine(0f, (y + height).toFloat(), contentWidth.toFloat(), (y + height).toFloat(), Theme.wildcardStrokePaint)

        canvas.translate((x + Theme.FORWARDED_MESSAGE_LEFT_MARGIN).toFloat(), (y + Theme.FORWARDED_MESSAGE_TOP_MARGIN).toFloat())

        if (isClicked && forwardFromTextLayout != null) {
            // The rectangle covers the header below its top margin, measured from the translated
            // origin.
            canvas.drawRect(0f, 0f, width.toFloat(), (height - Theme.FORWARDED_MESSAGE_TOP_MARGIN).toFloat(), Theme.clickHighlightPaint)
        }
        if (forwardTextLayout != null) {
            forwardTextLayout!!.draw(canvas)
        }

        // Steps down past the forward text and the gap, matching how bind added them to the
        // height.
        canvas.translate(0f, ((if (forwardTextLayout != null) forwardTextLayout!!.height else 0) + Theme.FORWARDED_MARGIN_BETWEEN_TEXT).toFloat())
        if (forwardFromTextLayout != null) {
            forwardFromTextLayout!!.draw(canvas)
        }

        canvas.restore()
    }

    override fun checkClickedInternal(x: Float, y: Float, contentWidth: Int): Boolean {
        // The hit area runs from the sub view's x to the caller's contentWidth. All bounds are
        // strict, so a touch exactly on an edge does not count.
        return x > this.x && x < contentWidth && y > this.y && y < this.y + height
    }
}
