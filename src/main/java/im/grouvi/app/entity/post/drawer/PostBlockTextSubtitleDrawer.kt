/*
 * Draws a post's small italic footer row: the views count left-aligned in the first half of the
 * width and the created date right-aligned in the second half. The touch, long-click and
 * select-all handlers are empty, so this block ignores taps and selection.
 */
package im.grouvi.app.entity.post.drawer

import android.graphics.Canvas
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint

import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.entity.post.PostBlockTextSubtitle

class PostBlockTextSubtitleDrawer(postBlock: PostBlockTextSubtitle) : PostBlockTextDrawer(postBlock) {
    private lateinit var viewsCountLayout: StaticLayout
    private lateinit var dateLayout: StaticLayout
    override var textSize: Int = 12

    override val postBlock: PostBlockTextSubtitle
        get() = super.postBlock as PostBlockTextSubtitle

    override val textPaint: TextPaint
        get() {
            val paint = super.textPaint
            paint.color = App.c(R.color.post_subtitle)
            paint.typeface = Typeface.create(super.typeface, Typeface.ITALIC)
            return paint
        }

    override fun initDimensions() {
        super.initDimensions()
        // Halving the width lets the two layouts sit side by side in one row.
        textLayoutWidthPixels /= 2
    }

    override fun prepareLayouts() {
        viewsCountLayout = StaticLayout(
            postBlock.viewsCount,
            textPaint,
            textLayoutWidthPixels,
            Layout.Alignment.ALIGN_NORMAL,
            1.0f,
            8.0f,
            false
        )
        dateLayout = StaticLayout(
            postBlock.createdDate,
            textPaint,
            textLayoutWidthPixels,
            Layout.Alignment.ALIGN_OPPOSITE,
            1.0f,
            8.0f,
            false
        )
        // Both layouts share a row, so the height grows only by the taller of the two.
        contentHeight += if (viewsCountLayout.height > dateLayout.height) viewsCountLayout.height else dateLayout.height
    }

    override fun drawTextLayout(canvas: Canvas) {
        canvas.save()
        viewsCountLayout.draw(canvas)
        canvas.restore()

        // Shifting by the width of the views layout (half the text width) moves the date into the
        // right half, where ALIGN_OPPOSITE pushes it to the far edge.
        canvas.translate(viewsCountLayout.width.toFloat(), 0f)
        dateLayout.draw(canvas)
    }

    override fun onActionCancel(x: Float, y: Float) {
    }

    override fun onActionUp(x: Float, y: Float) {
    }

    override fun onActionDown(x: Float, y: Float) {
    }

    override fun onActionLongClick() {
    }

    override fun selectAll() {
    }
}
