/*
 * Wraps an event message for display, building and caching a centred text layout of its text plus
 * that layout's width and height. All three caches start empty, are filled once by the constructor
 * through setCachedFields, and each getter reuses the stored value afterwards.
 */
package im.grouvi.app.entity

import android.text.Layout
import android.text.StaticLayout

import im.grouvi.app.Theme
import im.grouvi.app.helpers.TextHelper

import kotlin.math.max

// MessageCache class for EventMessage
class EventMessageCache(message: Message?): MessageCache(message) {

    private val TAG = "EventMessageCache"

    private var textLayout: StaticLayout? = null
    private var layoutWidth: Int? = null
    private var layoutHeight: Int? = null

    /**
     * The message must be an EventMessage; any other type, or null, makes this cast throw during
     * construction.
     */
    val eventMessage = message as EventMessage

    init {
        setCachedFields()
    }

    override fun setCachedFields() {
        super.setCachedFields()
        getTextLayout()
        getLayoutWidth()
        getLayoutHeight()
    }

    override fun getItemId(): Long {
        return eventMessage.serial
    }

    fun getTextLayout(): StaticLayout {
        if(textLayout == null) {
            val text = TextHelper.getLTRText(eventMessage.text)
            // Wraps text at the fixed event width, centred, with normal line spacing and no extra
            // font padding.
            textLayout = StaticLayout(text, Theme.eventPaint, Theme.WIDTH_EVENT, Layout.Alignment.ALIGN_CENTER, 1F, 0F, false)
        }
        return textLayout!!
    }

    // Width of the widest line in the text layout
    fun getLayoutWidth(): Int {
        if(layoutWidth == null) {
            var width = getTextLayout().getLineWidth(0)
            for (i in 1 until getTextLayout().lineCount) {
                width = max(width, getTextLayout().getLineWidth(i))
            }
            // Truncates toward zero, so a widest line of 120.7 pixels gives 120.
            layoutWidth = width.toInt()
        }
        return layoutWidth!!
    }

    fun getLayoutHeight(): Int {
        if(layoutHeight == null) {
            layoutHeight = getTextLayout().height
        }
        return layoutHeight!!
    }

    override fun getViewType(): Int {
        return 2
    }
}
