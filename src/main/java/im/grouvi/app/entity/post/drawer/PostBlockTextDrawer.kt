/*
 * Lays out, draws and handles touches for a text block. initDimensions sets the text width to the
 * screen width minus both margins. prepareLayouts builds a StaticLayout of the display text at
 * that width and adds its height to contentHeight, and draw renders it at the text start position.
 * Touch and long-click handlers set a Selection on the same spannable that the layout holds,
 * record what was hit in clickedItem, and set needRedraw so the highlight appears or clears.
 * Subclasses change width, padding, typeface and text size through the open members, and those
 * changes must be made before prepareLayouts reads them.
 */
package im.grouvi.app.entity.post.drawer

import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Paint
import android.text.Layout
import android.text.Selection
import android.text.SpannableString
import android.text.StaticLayout
import android.text.TextPaint
import android.text.style.ClickableSpan
import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.Theme
import im.grouvi.app.adapters.PostBlockClickedItem
import im.grouvi.app.entity.match.Tag
import im.grouvi.app.entity.post.PostBlockText
import im.grouvi.app.helpers.LayoutHelper
import im.grouvi.app.ui.extensions.LinkPath

open class PostBlockTextDrawer(postBlock: PostBlockText) : PostBlockDrawer(postBlock), PostBlockDrawer.Clickable, PostBlockDrawer.LongClickable {

    override var clickedItem: PostBlockClickedItem? = null
    protected var textSelected = false

    override var horizontalMarginPixels = LayoutHelper.dp(16.0f)

    override val postBlock: PostBlockText
        get() = super.postBlock as PostBlockText
    
    protected open val textLayoutStartPositionX: Float
        get() = xPosition

    protected open val textLayoutStartPositionY: Float
        get() = yPosition

    open var textSize = 20

    lateinit var textLayout: StaticLayout
    private lateinit var displayText: SpannableString
    var textLayoutWidthPixels = 0

    override fun initDimensions() {
        super.initDimensions()
        val screenWidth = Resources.getSystem().displayMetrics.widthPixels
        textLayoutWidthPixels = screenWidth - horizontalMarginPixels * 2
    }

    override fun prepareLayouts() {
        displayText = postBlock.displayText()
        // A spacing add of 12f puts 12 extra pixels between lines, and that spacing is included in
        // the height added to contentHeight.
        textLayout = StaticLayout(displayText, textPaint, textLayoutWidthPixels, Layout.Alignment.ALIGN_NORMAL, 1.0f, 12f, false)
        contentHeight += textLayout.height
    }

    open fun draw(canvas: Canvas) {
        canvas.translate(textLayoutStartPositionX, textLayoutStartPositionY)
        drawTextLayout(canvas)
    }

    protected open fun drawTextLayout(canvas: Canvas) {
        // When text is selected, the selection range is turned into a path, and the layout draws
        // that path with Theme.postHighlightPaint beneath the text. LinkPath receives the layout
        // and start offset before the path is filled.
        if (textSelected) {
            val start = Selection.getSelectionStart(displayText)
            val linkPath = LinkPath().apply {
                setCurrentLayout(textLayout, start, 0f)
            }
            val end = Selection.getSelectionEnd(displayText)
            textLayout.getSelectionPath(start, end, linkPath)
            textLayout.draw(canvas, linkPath, Theme.postHighlightPaint, 0)
        } else {
            textLayout.draw(canvas)
        }
    }

    override fun onActionDown(x: Float, y: Float) {
        // Touch coordinates are made relative to the text start so they match the layout's own
        // coordinates. A point below the last line maps to the last line.
        val startX = x - textLayoutStartPositionX
        val startY = y - textLayoutStartPositionY
        val line = textLayout.getLineForVertical(startY.toInt())
        val off = textLayout.getOffsetForHorizontal(line, startX)

        // Only the first clickable span at the touched offset is used. With none, clickedItem is
        // cleared and no selection or redraw happens.
        val spans = displayText.getSpans(off, off, ClickableSpan::class.java).toList()
        clickedItem = null
        if (spans.isNotEmpty()) {
            val span = spans[0]
            val start = displayText.getSpanStart(span)
            Selection.setSelection(displayText, start, displayText.getSpanEnd(span))
            textSelected = true
            // A tag matches only if its location equals the span's start. Without a match the span
            // is still highlighted, but clickedItem stays null.
            val tag: Tag? = postBlock.tags.firstOrNull { it?.location == start }
            if (tag != null) {
                val clickedItem = PostBlockClickedItem().apply {
                    type = PostBlockClickedItem.Type.LINK
                    value = tag.value
                    this.tag = tag
                }
                this.clickedItem = clickedItem
            }
            needRedraw = true
        }
    }

    override fun onActionUp(x: Float, y: Float) {
        removeSelection()
    }

    override fun onActionCancel(x: Float, y: Float) {
        removeSelection()
    }

    /**
     * A long click toggles the selection: an active one is cleared; otherwise all the text is
     * selected and clickedItem carries the full post text, with no type set.
     */
    override fun onActionLongClick() {
        if (textSelected) {
            removeSelection()
        } else {
            selectAll()
            textSelected = true
            needRedraw = true
        }
    }

    fun reset() {
        removeSelection()
    }

    protected open fun selectAll() {
        Selection.selectAll(displayText)
        clickedItem = PostBlockClickedItem().apply {
            value = postBlock.text
        }
    }

    /**
     * Does nothing when no text is selected, so up and cancel events without a prior selection
     * trigger no redraw.
     */
    private fun removeSelection() {
        if (textSelected) {
            Selection.removeSelection(displayText)
            textSelected = false
            needRedraw = true
        }
    }

    /**
     * A fresh paint is built on each access, reading nightMode, textSize and textSizeIncrement at
     * that moment; link and text colours switch between night and day values.
     */
    protected open val textPaint: TextPaint
        get() {
            return TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                linkColor = App.c(if (nightMode) R.color.orange else R.color.link_blue_color)
                textSize = LayoutHelper.sp(this@PostBlockTextDrawer.textSize + textSizeIncrement)
                color = if (nightMode) Theme.COLOR_TEXT_NIGHT_MODE else Theme.COLOR_TEXT_DAY_MODE
                typeface = this@PostBlockTextDrawer.typeface
            }
        }
}
