/*
 * Chat message row variant that places a right-aligned date, with a divider line, above the
 * regular message content. For messages that are not posts it also draws a right-pointing arrow.
 * It reuses ChatMessageView's binding and drawing and shifts the content down by the date sub
 * view's height, with no top margin.
 */
package im.grouvi.app.ui.extensions

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import im.grouvi.app.Theme
import im.grouvi.app.entity.ChatItem
import im.grouvi.app.helpers.LayoutHelper

class FilteredMessageView(context: Context) : ChatMessageView(context) {
    private val dividerLineSubView = DividerLineSubView()
    private val filteredMessageDateSubView = FilteredMessagesDateSubView()

    private var arrowDrawable: Drawable? = Theme.FILTERED_MESSAGE_ARROW_RIGHT

    override val topMargin: Int
        get() = 0

    /**
     * Own messages are pulled left by a fixed margin, and the arrow's position is mirrored from
     * the same value.
     */
    override val contentXPos: Int
        get() = super.contentXPos - (if (message.isMine) Theme.FILTERED_MESSAGE_MINE_MARGIN else 0)

    override val contentYPos: Int
        get() = super.contentYPos + filteredMessageDateSubView.height

    fun bind(chatItem: ChatItem, listener: ChatItem.Listener,
             viewListener: ChatItem.ViewListener, userInfoHidden: Boolean) {
        // The last two flags are always false for this row.
        super.bind(chatItem, listener, viewListener, userInfoHidden, false, false)
    }

    override fun bindViews() {
        filteredMessageDateSubView.bind(message)
        // The divider needs the date's width, so the date has to be bound first.
        dividerLineSubView.bindView(filteredMessageDateSubView.width)

        super.bindViews()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        layoutWidth = MeasureSpec.getSize(widthMeasureSpec)
        // The height spec is ignored, and the height is always the content height plus the date
        // strip.
        setMeasuredDimension(layoutWidth, contentHeight + filteredMessageDateSubView.height)
    }

    override fun onDraw(canvas: Canvas) {
        // The divider and date are painted first, so the message content draws over them.
        dividerLineSubView.drawInternal(canvas, layoutWidth)
        filteredMessageDateSubView.drawInternal(canvas, layoutWidth)
        super.onDraw(canvas)

        if (notPostMessage() && arrowDrawable != null) {
            val drawable = arrowDrawable
            // The arrow sits contentXPos plus a fixed margin inside the right edge. arrowY centers
            // it on contentHeight measured from the view's top.
            val arrowX = layoutWidth - contentXPos - drawable!!.intrinsicWidth - Theme.FILTERED_MESSAGE_ARROW_ICON_MARGIN_RIGHT
            val arrowY = contentHeight / 2 - drawable.intrinsicHeight / 2
            LayoutHelper.setDrawableBounds(drawable, arrowX, arrowY)
            drawable.draw(canvas)
        }
    }
}
