/*
 * Draws a code block as monospace text inside a rounded box that is both filled and outlined.
 * initDimensions narrows the text width by horizontal padding on both sides and grows
 * contentHeight by the top and bottom padding. The overridden start positions move the text inside
 * that padding. draw paints the box first, then translates to the text start and draws the text on
 * top, so the box never covers it.
 */
package im.grouvi.app.entity.post.drawer

import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import im.grouvi.app.Theme
import im.grouvi.app.entity.post.PostBlockTextCode
import im.grouvi.app.helpers.LayoutHelper

class PostBlockTextCodeDrawer(postBlock: PostBlockTextCode) : PostBlockTextDrawer(postBlock) {

    override var typeface: Typeface
        get() {
            return Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL)
        }
        // The typeface is fixed for this block, so assignments are ignored.
        set(value) {
        }

    override val postBlock: PostBlockTextCode
        get() = super.postBlock as PostBlockTextCode

    override val textLayoutStartPositionX: Float
        get() = super.textLayoutStartPositionX + paddingHorizontalPixels

    override val textLayoutStartPositionY: Float
        get() = super.textLayoutStartPositionY + paddingTopPixels
    
    /**
     * Code uses size 16 instead of the base 20; the base textPaint still adds textSizeIncrement
     * and converts it through LayoutHelper.sp.
     */
    override var textSize: Int = 16

    private var paddingHorizontalPixels = LayoutHelper.dp(10.0f)
    private var paddingTopPixels = LayoutHelper.dp(8.0f)
    private var paddingBottomPixels = LayoutHelper.dp(24.0f)

    override fun draw(canvas: Canvas) {
        // The box spans the screen width minus both margins and the full contentHeight, which by
        // drawing time includes the text height and the vertical padding.
        val r = RectF(0.0f, 0.0f,
                (Resources.getSystem().displayMetrics.widthPixels - 2 * horizontalMarginPixels).toFloat(),
                contentHeight.toFloat())
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        val cornerRadius = 10f
        p.strokeWidth = 1f

        canvas.save()
        canvas.translate(horizontalMarginPixels.toFloat(), yPosition)
        p.color = Theme.COLOR_CODE_TEXT_BACKGROUND
        p.style = Paint.Style.FILL
        canvas.drawRoundRect(r, cornerRadius, cornerRadius, p)

        // The same rectangle is stroked after the fill so the outline sits on top of the
        // background.
        p.color = Color.DKGRAY
        p.style = Paint.Style.STROKE
        canvas.drawRoundRect(r, cornerRadius, cornerRadius, p)
        canvas.restore()

        // As in the base draw, this translation is not undone, so the canvas stays offset at the
        // text start afterward.
        canvas.translate(textLayoutStartPositionX, textLayoutStartPositionY)
        drawTextLayout(canvas)
    }

    override fun initDimensions() {
        super.initDimensions()
        textLayoutWidthPixels -= paddingHorizontalPixels * 2
        contentHeight += paddingTopPixels + paddingBottomPixels
    }
}
