/*
 * An EditText that draws a fixed prefix before the typed text. setPrefix stores the prefix with a
 * trailing space and, on its first call only, widens the left padding to the prefix width plus 5
 * dp. onDraw then paints the prefix into that padding on the first line's baseline.
 */
package im.grouvi.app.ui.extensions

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.widget.EditText

import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.helpers.LayoutHelper

class PrefixEditText : EditText {

    private var prefix: String = ""
    /**
     * A value of -1f means the prefix padding has not been applied yet; once it is set,
     * calculatePrefix does nothing.
     */
    internal var mOriginalLeftPadding = -1f

    constructor(context: Context) : super(context) {}

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {}

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {}

    fun setPrefix(customPrefix: String) {
        this.prefix = "$customPrefix "
        calculatePrefix()
        invalidate()
    }

    private fun calculatePrefix() {
        // Only the first prefix sizes the padding. A later, longer prefix is still drawn but keeps
        // the old left padding.
        if (mOriginalLeftPadding == -1f) {
            var prefixWidth = 0f
            val w = FloatArray(prefix.length)
            // The prefix width is the sum of the per-character widths under the current text
            // paint, so it follows the text size set before this call.
            paint.getTextWidths(prefix, w)
            for (i in w) {
                prefixWidth += i
            }

            mOriginalLeftPadding = compoundPaddingLeft.toFloat()
            setBackgroundColor(App.c(R.color.white))
            setPadding((prefixWidth + LayoutHelper.dp(5f)).toInt(), LayoutHelper.dp(13f), LayoutHelper.dp(5f), LayoutHelper.dp(15f))
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawText(prefix, LayoutHelper.dp(5f).toFloat(), getLineBounds(0, null).toFloat(), paint)
    }
}
