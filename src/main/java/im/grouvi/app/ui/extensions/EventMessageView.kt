/*
 * Draws an event message as centered text over a background drawable that is sized to the text
 * plus padding. bind stores the cache and flags and requests layout. onMeasure computes leftPos,
 * which onDraw then uses, and it takes the height from the cache plus margins and padding. A
 * highlighted bind uses the highlighted background until a 2-second timer clears it.
 */
package im.grouvi.app.ui.extensions

import android.content.Context
import android.graphics.Canvas
import android.os.Handler
import android.view.View
import im.grouvi.app.Theme
import im.grouvi.app.entity.EventMessageCache
import im.grouvi.app.entity.MessageCache

class EventMessageView(context: Context) : View(context) {
    private var eventCache: EventMessageCache? = null
    private var highlight: Boolean = false
    private var smallMargin: Boolean = false
    private var leftPos: Int = 0

    /**
     * Only the extra top spacing depends on smallMargin, and the bottom margin is always added.
     */
    private val topMargin: Int
        get() = if (smallMargin) 0 else Theme.EVENT_MARGIN_TOP_EXTRA

    fun bind(cache: MessageCache, highlight: Boolean, smallMargin: Boolean) {
        // Any other MessageCache subtype throws ClassCastException here.
        this.eventCache = cache as EventMessageCache
        this.highlight = highlight
        this.smallMargin = smallMargin

        if (highlight) {
            // Handler() uses the calling thread's looper, so bind has to run on a thread that has
            // one. After 2000 ms the flag is cleared and the view is redrawn.
            Handler().postDelayed(object : Runnable {
                override fun run() {
                    this@EventMessageView.highlight = false
                    invalidate()
                }
            }, 2000)
        }

        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)

        // Centers the text layout horizontally. For example, a width of 1080 and a layout width of
        // 600 give a leftPos of 240.
        leftPos = (width - eventCache!!.getTextLayout().width) / 2

        setMeasuredDimension(width, eventCache!!.getLayoutHeight() + Theme.MARGIN_EVENT_BOTTOM + topMargin + Theme.PADDING_EVENT * 2)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val drawable = if (highlight) Theme.EVENT_BACKGROUND_HIGHLIGHTED else Theme.EVENT_BACKGROUND
        canvas.save()
        // Centers the background on the actual text width inside the text layout's box. For a
        // layout width of 600 and a text width of 400, this shifts 100 past leftPos, minus the
        // side padding.
        canvas.translate((leftPos + (eventCache!!.getTextLayout().width - eventCache!!.getLayoutWidth()) / 2 - Theme.PADDING_EVENT_SIDE).toFloat(), topMargin.toFloat())
        drawable?.setBounds(0, 0, eventCache!!.getLayoutWidth() + Theme.PADDING_EVENT_SIDE * 2, eventCache!!.getLayoutHeight() + Theme.PADDING_EVENT * 2)
        drawable?.draw(canvas)
        canvas.restore()

        // The earlier translate was undone by restore, so the text is placed afresh below the top
        // margin and the padding.
        canvas.translate(leftPos.toFloat(), (Theme.PADDING_EVENT + topMargin).toFloat())
        eventCache!!.getTextLayout().draw(canvas)
    }
}
