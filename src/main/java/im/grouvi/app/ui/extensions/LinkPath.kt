/*
 * A Path that shifts each added rectangle by a vertical offset and clips it to the horizontal
 * bounds of its text line in a StaticLayout. setCurrentLayout must be called before rectangles are
 * added, since it sets the layout, the starting line and the offset.
 */
package im.grouvi.app.ui.extensions

import android.graphics.Path
import android.text.StaticLayout

class LinkPath : Path() {
    private var lastTop = -1f
    private var heightOffset = 0f
    private var currentLayout: StaticLayout? = null
    private var currentLine: Int = 0

    fun setCurrentLayout(layout: StaticLayout, start: Int, yOffset: Float) {
        currentLayout = layout
        currentLine = layout.getLineForOffset(start)
        // Resets the sentinel so the first rectangle does not advance the line.
        lastTop = -1f
        heightOffset = yOffset
    }

    override fun addRect(left: Float, top: Float, right: Float, bottom: Float, dir: Path.Direction) {
        var modTop = top
        var modBottom = bottom
        modTop += heightOffset
        modBottom += heightOffset
        // Each new top is taken to be the next line down, so rectangles must arrive in line order.
        if (lastTop == -1f) {
            lastTop = modTop
        } else if (lastTop != modTop) {
            lastTop = modTop
            currentLine++
        }
        val lineRight = currentLayout!!.getLineRight(currentLine)
        val lineLeft = currentLayout!!.getLineLeft(currentLine)
        // A rectangle starting at or past the line's right edge is dropped.
        if (left >= lineRight) {
            return
        }
        // Clamps the rectangle to the span lineLeft..lineRight.
        super.addRect(if (left < lineLeft) lineLeft else left, modTop, if (right > lineRight) lineRight else right, modBottom, dir)
    }
}
