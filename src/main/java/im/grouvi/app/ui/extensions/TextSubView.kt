/*
 * Draws a message's StaticLayout inside a parent view and turns taps on ClickableSpan text into a
 * selected link. checkClickedInternal maps the tap to a character, selects the first span there in
 * the SpannableString, stores that span's text in link and invalidates the parent. drawInternal
 * then paints the selection as a highlight path under the text. The selection lives in the
 * spannable itself, so resetClicked removes it there. bind must run before drawing or hit testing
 * because the layout and spannable are lateinit.
 */
package im.grouvi.app.ui.extensions

import android.graphics.Canvas
import android.text.Selection
import android.text.SpannableString
import android.text.StaticLayout
import android.text.style.ClickableSpan
import android.view.View

import im.grouvi.app.Theme

class TextSubView(private val parent: View) : SubView() {

    private var highlightPath: LinkPath? = null
    private lateinit var textLayout: StaticLayout
    private lateinit var bubbleSpannable: SpannableString

    private var isHighlighted = false

    var link: String? = null
        private set

    /**
     * Reports true at most once per highlight, because it clears the flag and resets the click
     * state before returning.
     */
    fun wasHighlighted(): Boolean {
        if (isHighlighted) {
            isHighlighted = false
            resetClicked()
            return true
        }
        return false
    }

    fun bind(bubbleSpannable: SpannableString, textLayout: StaticLayout, y: Int) {
        super.bind(y)
        this.highlightPath = LinkPath()
        this.textLayout = textLayout
        this.bubbleSpannable = bubbleSpannable
        // The top margin is counted in the height, so space below this subview starts after both
        // the margin and the text.
        this.height = textLayout.height + Theme.MARGIN_TEXT_TOP
    }

    override fun drawInternal(canvas: Canvas) {
        canvas.save()
        canvas.translate(Theme.MARGIN_TEXT_SIDE.toFloat(), (this.y + Theme.MARGIN_TEXT_TOP).toFloat())
        if (!isClicked && !isHighlighted) {
            textLayout.draw(canvas)
        } else {
            val selectionStart = Selection.getSelectionStart(bubbleSpannable)
            val selectionEnd = Selection.getSelectionEnd(bubbleSpannable)
            // Selection.getSelectionStart returns -1 when the spannable has no selection, and then
            // no path is computed.
            if (selectionStart >= 0) {
                highlightPath?.setCurrentLayout(textLayout, selectionStart, 0f)
                textLayout.getSelectionPath(selectionStart, selectionEnd, highlightPath)
            }
            textLayout.draw(canvas, highlightPath, Theme.highlightPaint, 0)
        }
        canvas.restore()
    }

    override fun checkClickedInternal(x: Float, y: Float): Boolean {
        val yOffset = y - this.y
        // yOffset is the tap's distance from this subview's top, used for the line lookup and the
        // bounds test.
        val line = textLayout.getLineForVertical(yOffset.toInt())
        val chOffset = textLayout.getOffsetForHorizontal(line, x)
        val lineLeft = textLayout.getLineLeft(line)
        // getOffsetForHorizontal returns the nearest character even past a line's end. This test
        // limits hits to the line's drawn width and the layout's height, so blank space beside
        // short lines selects nothing.
        if (lineLeft <= x && lineLeft + textLayout.getLineWidth(line) >= x && yOffset > 0 && yOffset <= textLayout.height) {
            val personSpans = bubbleSpannable!!.getSpans(chOffset, chOffset, ClickableSpan::class.java)
            if (personSpans != null && personSpans.isNotEmpty()) {
                // When spans overlap at the offset, only the first returned span is selected.
                Selection.setSelection(bubbleSpannable!!, bubbleSpannable!!.getSpanStart(personSpans[0]), bubbleSpannable!!.getSpanEnd(personSpans[0]))
                // link holds the span's visible text, taken from the same start and end as the
                // selection.
                link = bubbleSpannable!!.toString().substring(bubbleSpannable!!.getSpanStart(personSpans[0]), bubbleSpannable!!.getSpanEnd(personSpans[0]))
                parent.invalidate()
                return true
            }
        }
        return false
    }

    override fun resetClicked() {
        // A highlighted link keeps its selection here, and it is cleared only later through
        // wasHighlighted.
        if (isClicked && !isHighlighted) {
            Selection.removeSelection(bubbleSpannable)
            parent.invalidate()
        }
        super.resetClicked()
    }
}
