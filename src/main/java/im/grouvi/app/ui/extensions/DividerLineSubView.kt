/*
 * Draws one horizontal divider line, which is visible from construction.
 */
package im.grouvi.app.ui.extensions

import android.graphics.Canvas

import im.grouvi.app.Theme

class DividerLineSubView : SubView() {
    private var rightMargin = 0
    private var paint = Theme.dividerLinePaint

    init {
        isVisible = true;
    }

    fun bindView(rightMargin: Int) {
        this.rightMargin = rightMargin + Theme.FILTERED_MESSAGE_DIVIDER_LINE_MARGIN_RIGHT
        y = Theme.FILTERED_MESSAGE_DIVIDER_MARGIN_TOP
    }

    /**
     * The line ends rightMargin short of contentWidth, measured from the translated x.
     */
    fun drawInternal(canvas: Canvas, contentWidth: Int) {
        canvas.save()
        val x = x
        val y = y
        val right = contentWidth - rightMargin
        canvas.translate(x.toFloat(), y.toFloat())
        // With translation, the line runs from x to x + contentWidth - rightMargin.
        canvas.drawLine(0f, 0f, right.toFloat(), 0f, paint)
        canvas.restore()
    }
}
