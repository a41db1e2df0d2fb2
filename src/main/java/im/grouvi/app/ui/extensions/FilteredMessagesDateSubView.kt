/*
 * Formats a message's creation date, including the year, into a text layout and sizes itself from
 * that layout. drawInternal right-aligns the text to the width it is given, so bind must come
 * first.
 */
package im.grouvi.app.ui.extensions

import android.graphics.Canvas
import android.text.Layout
import android.text.StaticLayout
import im.grouvi.app.Theme
import im.grouvi.app.entity.ContentMessage
import im.grouvi.app.helpers.DateHelper
import im.grouvi.app.helpers.LayoutHelper

class FilteredMessagesDateSubView : SubView() {
    private var timeLayout: StaticLayout? = null

    init {
        isVisible = true
    }

    fun bind(message: ContentMessage) {
        val date = DateHelper.getFormattedDateWithYear(message.createdAt)
        timeLayout = StaticLayout(date, Theme.filteredMessagesTimePaint, LayoutHelper.screenMinWidth,
                Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false)

        // Height is the text height plus the top and bottom margins. Width is the first line plus
        // the right margin.
        height = (if (timeLayout != null) timeLayout!!.height else 0) + Theme.FILTERED_MESSAGE_DATE_MARGIN_TOP + Theme.FILTERED_MESSAGE_DATE_MARGIN_BOTTOM
        width = (if (timeLayout != null) timeLayout!!.getLineWidth(0).toInt() else 0) + Theme.FILTERED_MESSAGE_DATE_MARGIN_RIGHT
    }

    fun drawInternal(canvas: Canvas, contentWidth: Int) {
        canvas.save()
        // Because width includes the right margin, the text ends that margin before the right
        // edge.
        x = contentWidth - width
        canvas.translate(x.toFloat(), (y + Theme.FILTERED_MESSAGE_DATE_MARGIN_TOP).toFloat())
        if (timeLayout != null) {
            timeLayout!!.draw(canvas)
        }
        canvas.restore()
    }
}
