/*
 * Draws a list item as a marker built from the string returned by displayOrder() at the left
 * margin, followed by the item text. The text is shifted right and narrowed by the marker's width
 * plus a gap. initDimensions shrinks the textLayoutWidthPixels value that prepareLayouts reads, so
 * the text only narrows when it runs first.
 */
package im.grouvi.app.entity.post.drawer

import android.graphics.Canvas
import android.text.Layout
import android.text.StaticLayout
import im.grouvi.app.entity.post.PostBlockTextListItem
import im.grouvi.app.helpers.LayoutHelper
import kotlin.math.roundToInt

class PostBlockListItemDrawer(postBlock: PostBlockTextListItem) : PostBlockTextDrawer(postBlock) {

    override var topMarginPixels = LayoutHelper.dp(8.0f)
    override var bottomMarginPixels = LayoutHelper.dp(24.0f)

    override val postBlock: PostBlockTextListItem
        get() = super.postBlock as PostBlockTextListItem

    override val textLayoutStartPositionX: Float
        get() = super.textLayoutStartPositionX + paddingStartPixels

    private lateinit var bulletLayout: StaticLayout
    private var paddingStartPixels = 0

    override fun initDimensions() {
        super.initDimensions()
        // The marker is laid out in a fixed 40dp box with the body's paint, so a longer marker
        // wraps, and only its first line counts toward the padding.
        bulletLayout = StaticLayout(postBlock.displayOrder(), textPaint, LayoutHelper.dp(40.0f), 
                Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false)
        // If the marker's first line measures 18px and dp(10) yields 20px, the padding is 38px,
        // and the text both starts 38px further right and loses 38px of width.
        paddingStartPixels = bulletLayout.getLineWidth(0).roundToInt() + LayoutHelper.dp(10.0f)
        textLayoutWidthPixels -= paddingStartPixels
    }

    override fun draw(canvas: Canvas) {
        canvas.save()
        // The marker is drawn at the plain horizontal margin, inside the padding the text is
        // pushed past. save and restore keep this offset from adding to the text translation
        // below.
        canvas.translate(horizontalMarginPixels.toFloat(), textLayoutStartPositionY)
        bulletLayout.draw(canvas)
        canvas.restore()

        canvas.translate(textLayoutStartPositionX, textLayoutStartPositionY)
        drawTextLayout(canvas)
    }

}
