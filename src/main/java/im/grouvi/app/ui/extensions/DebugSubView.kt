/*
 * Draws a small two-line label with the message's serial and counted serial next to the message
 * row.
 */
package im.grouvi.app.ui.extensions

import android.graphics.Canvas
import android.text.Layout
import android.text.StaticLayout

import im.grouvi.app.Theme
import im.grouvi.app.entity.ContentMessage
import im.grouvi.app.helpers.LayoutHelper

class DebugSubView : SubView() {
    private var layout: StaticLayout? = null

    fun bind(message: ContentMessage, y: Int) {
        super.bind(y)

        val name = "s: ${message.serial}" + "\n" + "k: ${message.countedSerial}"

        layout = StaticLayout(name, Theme.debugPaint, Theme.CONTENT_WIDTH,
                Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false)
        // Width uses only the first line.
        width = layout!!.getLineWidth(0).toInt()
        height = layout!!.height

        // Own messages get the label 5 dp from the left; others get it 5 dp from the right screen
        // edge.
        x = if (message.isMine) LayoutHelper.dp(5f) else (LayoutHelper.screenWidth - width - LayoutHelper.dp(5f))
        this.y = (y + Theme.PADDING_BUBBLE_TOP + Theme.PADDING_BUBBLE_BOTTOM - height) / 2
    }

    override fun drawInternal(canvas: Canvas) {
        canvas.save()
        canvas.translate(x.toFloat(), y.toFloat())
        layout?.draw(canvas)
        canvas.restore()
    }
}
