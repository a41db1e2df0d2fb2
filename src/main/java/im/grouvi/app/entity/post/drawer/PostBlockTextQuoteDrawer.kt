/*
 * Draws a quote block: a light-gray vertical bar at the left margin, the italic quote text shifted
 * right past the bar and padding, and an optional right-aligned author line below it.
 * initDimensions narrows the text width and adds vertical padding to contentHeight. prepareLayouts
 * then builds the author layout at that width and adds its height. The bar drawn in draw therefore
 * spans the padding, the text and the author. Selecting all covers both the quote text and the
 * author.
 */
package im.grouvi.app.entity.post.drawer

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.text.Layout
import android.text.Selection
import android.text.SpannableString
import android.text.StaticLayout

import im.grouvi.app.Theme
import im.grouvi.app.adapters.PostBlockClickedItem
import im.grouvi.app.entity.post.PostBlockTextQuote
import im.grouvi.app.helpers.LayoutHelper
import im.grouvi.app.ui.extensions.LinkPath

class PostBlockTextQuoteDrawer(postBlock: PostBlockTextQuote) : PostBlockTextDrawer(postBlock) {

    private var strokeWidth = LayoutHelper.dp(3.0f)
    private val paddingLeftPixels = LayoutHelper.dp(10.0f)
    private val paddingTopPixels = LayoutHelper.dp(8.0f)
    private val paddingBottomPixels = LayoutHelper.dp(24.0f)

    override val postBlock: PostBlockTextQuote
        get() = super.postBlock as PostBlockTextQuote

    private var displayAuthor: SpannableString? = null
    private var authorLayout: StaticLayout? = null

    /**
     * The text width loses the left padding plus the bar width (10dp + 3dp = 13dp), and the height
     * gains the top and bottom padding (8dp + 24dp = 32dp).
     */
    override fun initDimensions() {
        super.initDimensions()
        textLayoutWidthPixels -= paddingLeftPixels + strokeWidth
        contentHeight += paddingTopPixels + paddingBottomPixels
    }

    override fun prepareLayouts() {
        super.prepareLayouts()
        // A null or blank author gets no layout, so authorLayout stays null and both the height
        // step and the author branch in draw add nothing.
        if (!postBlock.author.isNullOrBlank()) {
            displayAuthor = SpannableString("- ${postBlock.author}")
            // This uses the text width already narrowed in initDimensions, and ALIGN_OPPOSITE
            // pushes the author line to the trailing edge.
            authorLayout = StaticLayout(
                displayAuthor,
                textPaint,
                textLayoutWidthPixels,
                Layout.Alignment.ALIGN_OPPOSITE,
                1.0f,
                0.0f,
                false
            )
        }
        contentHeight += authorLayout?.height ?: 0
    }

    override fun draw(canvas: Canvas) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.color = Color.LTGRAY
        paint.strokeWidth = strokeWidth.toFloat()

        // Vertical quote bar along the left edge
        canvas.save()
        // The line is centered on its x coordinate, so shifting by half the stroke width puts its
        // left edge exactly at horizontalMarginPixels.
        canvas.translate(horizontalMarginPixels + (paint.strokeWidth / 2), 0f)
        canvas.drawLine(0f, 0f, 0f, contentHeight.toFloat(), paint)
        canvas.restore()

        canvas.save()
        canvas.translate(textLayoutStartPositionX, textLayoutStartPositionY)
        drawTextLayout(canvas)
        canvas.restore()

        if (authorLayout != null) {
            // The author line starts at the same x as the quote text and sits directly below it,
            // offset by the full text layout height.
            canvas.translate(textLayoutStartPositionX, textLayoutStartPositionY + textLayout.height.toFloat())

            val layout = authorLayout!!
            if (textSelected) {
                // The highlight follows the selection on the author string, which selectAll sets
                // to cover the whole string.
                val start = Selection.getSelectionStart(displayAuthor)
                val end = Selection.getSelectionEnd(displayAuthor)
                val path = LinkPath()
                path.setCurrentLayout(layout, start, 0f)
                layout.getSelectionPath(start, end, path)
                layout.draw(canvas, path, Theme.highlightPaint, 0)
            } else {
                layout.draw(canvas)
            }
        }
    }

    override val textLayoutStartPositionX: Float
        get() = super.textLayoutStartPositionX + strokeWidth + paddingLeftPixels

    override val textLayoutStartPositionY: Float
        get() = super.textLayoutStartPositionY + paddingTopPixels

    override var typeface: Typeface
        get() = Typeface.create(super.typeface, Typeface.ITALIC)
        set(value) {
            super.typeface = value
        }

    /**
     * Besides selecting the body text, this selects the author string and sets clickedItem to the
     * quote text and the author, joined by a newline and a dash.
     */
    override fun selectAll() {
        super.selectAll()
        if (displayAuthor != null) {
            Selection.selectAll(displayAuthor)
            PostBlockClickedItem().apply {
                value = "${postBlock.text} \n - ${postBlock.author}"
                clickedItem = this
            }
        }
    }
}
