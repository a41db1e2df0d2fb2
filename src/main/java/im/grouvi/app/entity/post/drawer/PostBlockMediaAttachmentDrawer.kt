/*
 * Lays out media attachment blocks whose subclasses supply the media size in dp. initDimensions
 * scales that size to fit the screen width, centres the media with a horizontal margin and adds
 * its height to contentHeight. prepareLayouts then builds an optional centred caption and adds its
 * height plus a gap. drawCaption places the caption just below the scaled media height, so it
 * relies on the width and height set in initDimensions. The typeface is always sans serif, and the
 * caption paint picks it up.
 */
package im.grouvi.app.entity.post.drawer

import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.Theme
import im.grouvi.app.entity.post.PostBlockAttachment
import im.grouvi.app.helpers.LayoutHelper

abstract class PostBlockMediaAttachmentDrawer(postBlock: PostBlockAttachment) : PostBlockAttachmentDrawer(postBlock) {

    protected abstract val mediaWidth: Float
    protected abstract val mediaHeight: Float
    private var captionLayoutWidthPixels: Int = 0
    private var captionHorizontalMarginPixels = LayoutHelper.dp(16.0f)
    private var captionVerticalMarginPixels = LayoutHelper.dp(8.0f)
    private var captionTextSize = 14f
    private var captionTextLayout: StaticLayout? = null
    var width: Int = 0
    var height: Int = 0

    override var typeface: Typeface
        get() {
            return Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
        }
        // The typeface is fixed for this block, so assignments are ignored.
        set(value) {
        }
    
    override fun initDimensions() {
        super.initDimensions()

        val mediaWidthPixels = LayoutHelper.dp(mediaWidth)
        val mediaHeightPixels = LayoutHelper.dp(mediaHeight)
        val screenWidthPixels = Resources.getSystem().displayMetrics.widthPixels

        // Width is capped at the screen width and height is scaled by the same ratio. For example,
        // 800x600 pixels on a 720px screen gives width 720 and height 720*600/800 = 540, with
        // integer division truncating.
        width = if (mediaWidthPixels > screenWidthPixels) screenWidthPixels else mediaWidthPixels
        // A zero media width gives height 0 instead of dividing by zero.
        height = if (mediaWidthPixels == 0) 0 else width * mediaHeightPixels / mediaWidthPixels
        contentHeight += height
        // Narrower media is centred by splitting the leftover screen width evenly between both
        // sides; full-width media gets no margin.
        horizontalMarginPixels = if (width < screenWidthPixels) (screenWidthPixels - width) / 2 else 0

        // The caption width does not follow the media width: it spans the screen minus 16dp on
        // each side.
        captionLayoutWidthPixels = screenWidthPixels - captionHorizontalMarginPixels * 2
    }

    override fun prepareLayouts() {
        // With a null or empty caption no layout is built and no height is added, so drawCaption
        // has nothing to draw when captionTextLayout is null.
        if (!TextUtils.isEmpty(caption)) {
            captionTextLayout = StaticLayout(caption, captionTextPaint, captionLayoutWidthPixels,
                    Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false)

            contentHeight += (captionTextLayout?.height ?: 0) + captionVerticalMarginPixels
        }
    }

    protected fun drawCaption(canvas: Canvas) {
        canvas.save()
        // The caption starts one vertical margin below the media's scaled height, matching the gap
        // added to contentHeight.
        canvas.translate(captionHorizontalMarginPixels.toFloat(), height.toFloat() + captionVerticalMarginPixels)
        captionTextLayout?.draw(canvas)
        canvas.restore()
    }

    /**
     * A new paint is built on each access, so the current textSizeIncrement is read whenever the
     * caption is laid out.
     */
    private val captionTextPaint: TextPaint
        get() {
            return TextPaint(TextPaint.ANTI_ALIAS_FLAG).apply {
                linkColor = App.c(R.color.blue)
                textSize = LayoutHelper.sp(captionTextSize + textSizeIncrement)
                color = Theme.COLOR_IMAGE_CAPTION
                typeface = this@PostBlockMediaAttachmentDrawer.typeface
            }
        }

}
