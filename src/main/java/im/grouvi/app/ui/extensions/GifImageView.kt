/*
 * A Fresco drawee view that plays a Giphy image. load sets the view's aspect ratio from the image
 * size, shows a fixed-height thumbnail as the low-resolution image, then swaps in the original
 * animation, which plays automatically.
 */
package im.grouvi.app.ui.extensions

import android.content.Context
import android.util.AttributeSet
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.request.ImageRequest
import im.grouvi.app.entity.GiphyImage
import im.grouvi.app.helpers.MediaHelper

class GifImageView : SimpleDraweeView {
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    fun load(gif: GiphyImage) {
        updateViewSize(gif.width!!, gif.height!!)

        // Passing the old controller lets Fresco reuse it when the view is bound to another gif.
        val controller = Fresco.newDraweeControllerBuilder()
            .setLowResImageRequest(MediaHelper.getGifThumbnailRequest(gif.fixedHeightThumbUrl!!))
            .setImageRequest(ImageRequest.fromUri(gif.originalUrl))
            .setAutoPlayAnimations(true)
            .setOldController(getController())
            .build()
        setController(controller)
    }

    private fun updateViewSize(width: Int, height: Int) {
        // Zero or negative sizes keep the previous aspect ratio. For example, 480 by 270 gives 480
        // / 270 ≈ 1.78.
        if (width > 0 && height > 0) {
            aspectRatio = width.toFloat() / height
        }
    }
}
