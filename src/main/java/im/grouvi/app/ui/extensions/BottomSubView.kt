/*
 * Draws a message's time text, and a status icon if one is set, at the bottom-right of its
 * content. bind copies the layout, icon and widths from the cache and picks between a separate
 * time row and a time inlined in the last text line, then hands the adjusted y to the base class.
 * drawInternal reads only the fields bind set, so bind must run before each draw.
 */
package im.grouvi.app.ui.extensions

import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.text.StaticLayout
import im.grouvi.app.Theme
import im.grouvi.app.entity.ContentMessageCache

class BottomSubView : SubView() {

    private var contentWidth: Int = 0
    private var incrementHeight = false

    private var bottomTimeLayout: StaticLayout? = null
    private var bottomTimeStatusIcon: Drawable? = null
    private var bottomRightWidth: Int = 0

    fun bind(cache: ContentMessageCache, yValue: Int) {
        var y = yValue
        contentWidth = cache.getWidth()
        incrementHeight = false
        bottomTimeLayout = cache.getBottomTimeLayout()
        bottomTimeStatusIcon = cache.getBottomTimeStatusIcon()
        height = 0

        // Right-alignment width is the time's first-line width plus the icon width, and the icon
        // counts only for own messages. For example, 40 px of text and a 16 px icon give 56.
        bottomRightWidth = (bottomTimeLayout?.getLineWidth(0) ?: 0).toInt()
        bottomTimeStatusIcon?.let {
            if (cache.contentMessage.isMine) {
                bottomRightWidth += it.intrinsicWidth
            }
        }

        // A separate row is as tall as the text plus both margins. Otherwise the time moves up by
        // INLINED_TIME_Y_POSITION into the last line and takes a fixed height.
        if (cache.shouldIncrementBottomSubviewHeight) {
            incrementHeight = true
            height += bottomTimeLayout?.height ?: 0
            height += Theme.MARGIN_TOP_SINGLE_LINE_WUTH_ONLY_TIME + Theme.MARGIN_BOTTOM_SINGLE_LINE_WUTH_ONLY_TIME
        } else {
            y -= Theme.INLINED_TIME_Y_POSITION
            height = Theme.INLINED_TIME_HEIGHT
        }
        super.bind(y)
    }

    override fun drawInternal(canvas: Canvas) {
        val save = canvas.save()
        // Places the right edge of time plus icon MARGIN_TIME_RIGHT inside contentWidth, and
        // lowers it by the top margin only in the separate-row case.
        canvas.translate(
                (contentWidth - bottomRightWidth - Theme.MARGIN_TIME_RIGHT).toFloat(),
                (y + if (incrementHeight) Theme.MARGIN_TOP_SINGLE_LINE_WUTH_ONLY_TIME else 0).toFloat())
        bottomTimeLayout?.draw(canvas)
        bottomTimeStatusIcon?.let {
            // This translation adds to the first one, so the icon starts after the text's width
            // plus MARGIN_DELIVERED_LEFT.
            canvas.translate((bottomTimeLayout?.getLineWidth(0) ?: 0.0f) + Theme.MARGIN_DELIVERED_LEFT, 0.0f)
            it.draw(canvas)
        }
        canvas.restoreToCount(save)
    }

}
