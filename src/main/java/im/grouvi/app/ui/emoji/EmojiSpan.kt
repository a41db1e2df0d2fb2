/*
 * Draws an emoji drawable as an ImageSpan whose line metrics can be forced to fixed values. When
 * built with font metrics, the span reports a square whose side is the absolute ascent plus
 * descent, sizes the drawable to that square in getSize, and copies those metrics into the line.
 * Without them it keeps the drawable's own width and substitutes fixed dp-based metrics. draw then
 * places the drawable at the line bottom, or centred for baseline alignment.
 */
package im.grouvi.app.ui.emoji

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.text.style.ImageSpan
import im.grouvi.app.helpers.LayoutHelper

/**
 * An [ImageSpan] which can pad out its drawn [Drawable] according
 * to [android.graphics.Paint.FontMetricsInt].
 *
 *
 * @constructor creates a new [EmojiSpan] with the given [Drawable] and with the use of
 * the [android.graphics.Paint.FontMetricsInt] param to rewrite the `FontMetricsInt` calculated by `TextView`.
 */
class EmojiSpan(private val myDrawable: Drawable?, verticalAlignment: Int,
                private val fm: Paint.FontMetricsInt?) : ImageSpan(myDrawable, verticalAlignment) {
    private var size: Int = 0

    init {

        if (fm != null) {
            // For ascent -30 and descent 8 the square is 38 px; a null fm leaves size at 0.
            this.size = Math.abs(fm.descent) + Math.abs(fm.ascent)

            if (this.size == 0) {
                this.size = LayoutHelper.dp(20f)
            }
        }
    }

    override fun getDrawable(): Drawable? = myDrawable

    override fun draw(canvas: Canvas, text: CharSequence, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
        val myDrawable = drawable
        if (myDrawable != null) {
            canvas.save()


            // Default placement puts the drawable's bottom edge on the line bottom. For baseline
            // alignment with top 0, bottom 40 and a drawable 38 tall, the offset is 20 - 19 = 1.
            var transY = bottom - myDrawable.bounds.bottom
            if (mVerticalAlignment == ALIGN_BASELINE) {
                // baseline-aligned spans are centered vertically within the line
                transY = top + (bottom - top) / 2 - (myDrawable.bounds.bottom - myDrawable.bounds.top) / 2
            }


            canvas.translate(x, transY.toFloat())
            myDrawable.draw(canvas)
            canvas.restore()

        }
    }

    override fun getSize(paint: Paint, text: CharSequence, start: Int, end: Int, fontMetricsInt: Paint.FontMetricsInt?): Int {
        // A null argument gets a scratch object, so the metric writes below do not reach the
        // caller.
        val fm = fontMetricsInt ?: Paint.FontMetricsInt()
        if (this.fm == null) {

            val size = super.getSize(paint, text, start, end, fm)

            val dp = LayoutHelper.dp(8f)
            val dp2 = LayoutHelper.dp(10f)
            // With d = dp(8f) and e = dp(10f), top and ascent become -(e + d) and bottom and
            // descent become e - d, so the line box sits mostly above the baseline.
            fm.top = -dp2 - dp
            fm.bottom = dp2 - dp
            fm.ascent = -dp2 - dp
            fm.leading = 0
            fm.descent = dp2 - dp

            return size
        } else {
            fm.ascent = this.fm.ascent
            fm.descent = this.fm.descent
            fm.top = this.fm.top
            fm.bottom = this.fm.bottom
            if (drawable != null) {
                // Bounds are reset on every measure so the drawn square matches the width
                // returned.
                drawable!!.setBounds(0, 0, this.size, this.size)
            }
            return this.size
        }
    }
}
