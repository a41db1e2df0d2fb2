/*
 * Draws the read-more text of a message at the theme margins. A click counts only inside the width
 * of the text's first line, across the subview's full height.
 */
package im.grouvi.app.ui.extensions

import android.graphics.Canvas
import android.text.StaticLayout

import im.grouvi.app.Theme
import im.grouvi.app.entity.ContentMessageCache

class ReadMoreSubView : SubView() {
    private var textStaticLayout: StaticLayout? = null

    private var touchableSpaceWidth: Int = 100

    override fun drawInternal(canvas: Canvas) {
        canvas.save()
        canvas.translate(
            (x + Theme.MARGIN_TEXT_SIDE).toFloat(),
            (y + Theme.MARGIN_TOP_READMORE).toFloat()
        )
        textStaticLayout?.draw(canvas)
        canvas.restore()
    }

    override fun checkClickedInternal(
        x: Float, y: Float,
        contentWidth: Int
    ): Boolean {
        // The comparisons are strict, so a point on an edge does not count as a click.
        return (x > this.x && x < this.x + touchableSpaceWidth && y > this.y && y < this.y + height)
    }

    fun bind(cache: ContentMessageCache, y: Int) {
        super.bind(y)
        textStaticLayout = cache.getReadMoreText()
        width = cache.getWidth()
        // The height is the read-more line plus its top margin, with the bottom margin added only
        // for edited messages.
        height = Theme.HEIGHT_READMORE + Theme.MARGIN_TOP_READMORE
        if (cache.contentMessage.editedAt != null) {
            height += Theme.MARGIN_BOTTOM_READMORE
        }
        // With no layout the width is 0, so no point can count as a click.
        touchableSpaceWidth = if (textStaticLayout != null) textStaticLayout!!.getLineWidth(0).toInt() else 0
    }
}
