/*
 * Draws one media item (image, video or gif) onto a canvas through a Fresco DraweeHolder, and
 * tracks whether it is downloading or downloaded. bindMedia stores the URLs, flags and text
 * layouts, sets the placeholder and rounding, then calls loadImageToDrawee. That method builds a
 * controller that requests the thumbnail as the low-res image and, for images or videos already
 * present, the full media. The shared controllerListener updates the downloading and downloaded
 * flags when Fresco finishes or fails. draw reads those flags to choose the download, cancel or
 * play icon, and onClick starts or cancels a download. Position and size must be set before draw
 * or checkClicked give meaningful results.
 */
package im.grouvi.app.ui.extensions

import android.graphics.Canvas
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.text.StaticLayout

import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.drawee.generic.GenericDraweeHierarchy
import com.facebook.drawee.generic.RoundingParams
import com.facebook.drawee.view.DraweeHolder
import com.facebook.imagepipeline.image.ImageInfo
import com.facebook.imagepipeline.request.ImageRequest

import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.Theme
import im.grouvi.app.helpers.Helper
import im.grouvi.app.helpers.LayoutHelper
import im.grouvi.app.helpers.MediaHelper
import im.grouvi.app.ui.extensions.fresco.progressbar.CircleProgressBarDrawable

import java.io.File

open class BaseMediaHolder(protected val draweeHolder: DraweeHolder<GenericDraweeHierarchy>) {

    private val metaBackground: Drawable? = App.d(R.drawable.rounded_corner_bg)

    var mediaUrl = ""
    var thumbUrl: String? = null
    private var showDownloadButton = true

    private var videoMetaLayout: StaticLayout? = null
    private var videoDurationLayout: StaticLayout? = null
    private var videoSizeLayout: StaticLayout? = null
    private var gifMetaLayout: StaticLayout? = null
    private val videoMetaIcon: Drawable? = Theme.VIDEO_ICON

    private var placeholder: Int? = null

    /**
     * Badge geometry. setVideoMetaLayout stores it in absolute canvas coordinates, while
     * setGifMetaLayoutParams stores it relative to the holder's origin, so drawGifMeta first
     * translates to x, y.
     */
    private var metaWidth = 0
    private var metaHeight = 0
    private var metaX = 0
    private var metaY = 0

    private var singleMediaParams: SingleMediaParams? = null

    private var isVideoLinkPreview = false

    var downloaded = false
    var downloading = false
    var isImage = true

    var x = 0
    var y = 0
    var width = 0
    var height = 0

    /**
     * Zero corner radius with a zero-width border. bindMedia copies this into the hierarchy, so a
     * change only takes effect at the next bind.
     */
    var roundingParams =
            RoundingParams
                    .fromCornersRadius(0f)
                    .setBorder(
                            Theme.COLOR_MEDIA_BORDER,
                            0f
                    )

    /**
     * Every controller from getControllerBuilder gets this listener. On success, downloaded
     * becomes true only for images that MediaHelper finds in the Fresco cache; for videos,
     * loadImageToDrawee sets downloaded from the local file check instead.
     */
    private val controllerListener: BaseControllerListener<ImageInfo> = object : BaseControllerListener<ImageInfo>() {
        override fun onFinalImageSet(id: String?, imageInfo: ImageInfo?, animatable: Animatable?) {
            if (isImage && MediaHelper.existsInFrescoCache(mediaUrl)) {
                downloaded = true
            }
            downloading = false
        }

        // Clearing both flags makes draw show the download icon again and lets onClick retry.
        override fun onFailure(id: String?, throwable: Throwable?) {
            downloading = false
            downloaded = false
        }
    }

    open fun setPosition(x: Int, y: Int) {
        this.x = x;
        this.y = y;
    }

    fun setSize(width: Int, height: Int) {
        this.width = width;
        this.height = height;
    }

    fun bindMedia(mediaUrl: String?,
                  thumbUrl: String? = null,
                  isImage: Boolean = true,
                  width: Int,
                  height: Int,
                  showDownloadButton: Boolean = true,
                  isVideoLinkPreview: Boolean = false,
                  singleMediaParams: SingleMediaParams? = null,
                  videoDurationLayout: StaticLayout? = null,
                  videoSizeLayout: StaticLayout? = null,
                  gifMetaLayout: StaticLayout? = null,
                  placeholder: Int? = null) {
        // A null URL becomes an empty string, so the MediaHelper and File calls below always get a
        // non-null value.
        this.mediaUrl = mediaUrl ?: ""
        this.thumbUrl = thumbUrl
        this.isImage = isImage
        this.width = width
        this.height = height

        this.showDownloadButton = showDownloadButton
        this.isVideoLinkPreview = isVideoLinkPreview
        this.singleMediaParams = singleMediaParams
        this.videoDurationLayout = videoDurationLayout
        this.videoSizeLayout = videoSizeLayout
        this.gifMetaLayout = gifMetaLayout
        this.placeholder = placeholder

        draweeHolder.hierarchy.setPlaceholderImage(placeholder ?: R.color.chat_wildcard_background)
        draweeHolder.hierarchy.roundingParams = roundingParams

        // The gif badge position is computed once, from the width and height just set; a later
        // setSize does not move it.
        gifMetaLayout?.let { setGifMetaLayoutParams() }

        loadImageToDrawee()
    }

    /**
     * Only the flags are reset; the URLs, layouts and current controller stay as they are.
     */
    open fun unbind() {
        isVideoLinkPreview = false

        downloading = false
        downloaded = false
    }

    fun onDetach() {
        draweeHolder.onDetach()
    }

    open fun loadImageToDrawee() {
        val controllerBuilder = getControllerBuilder()

        loadThumb(controllerBuilder)

        // For a video, the full request is only made when its file exists at MediaHelper's path or
        // it is a link preview. For example, a video not on disk loads only its thumbnail, and
        // draw shows the download icon.
        if (!isImage)
            downloaded = File(MediaHelper.getMediaPath(mediaUrl)).exists() || isVideoLinkPreview

        if (isImage || downloaded) {
            // When MediaHelper returns no request, downloading stays false and only the thumbnail
            // request is sent.
            MediaHelper.getControlledImageRequest(mediaUrl, Helper.isImageDownloadAllowed())?.let { request ->
                controllerBuilder?.setImageRequest(request)

                downloading = true
                if (showDownloadButton)
                    draweeHolder.hierarchy.setProgressBarImage(CircleProgressBarDrawable())
            }
        }

        // The controller is replaced even when only the thumbnail request was set.
        draweeHolder.controller = controllerBuilder?.build()
    }

    fun loadThumb(controllerBuilder: PipelineDraweeControllerBuilder?) {
        thumbUrl?.let {
            MediaHelper.getControlledThumbnailRequest(it, Helper.isThumbnailDownloadAllowed())?.let { request ->
                controllerBuilder?.setLowResImageRequest(request)
            }
        }
    }

    /**
     * Returns true when the click started or cancelled a download, and false when the media is
     * already downloaded, so the caller can handle opening it.
     */
    open fun onClick(): Boolean {
        if (!downloaded && !downloading) {
            val controllerBuilder = getControllerBuilder()

            loadThumb(controllerBuilder)

            // Unlike loadImageToDrawee, this passes true instead of the user's auto-download
            // setting.
            MediaHelper.getControlledImageRequest(mediaUrl, true, 100f)?.let { request ->
                if (isImage)
                    draweeHolder.hierarchy.setProgressBarImage(CircleProgressBarDrawable())

                downloading = true
                controllerBuilder?.setImageRequest(request)
                draweeHolder.controller = controllerBuilder?.build()
            }
        } else if (downloading) {
            val controllerBuilder = getControllerBuilder()

            loadThumb(controllerBuilder)

            // Cancelling swaps the full request for an empty-URI request and rebuilds the
            // controller. downloading is not changed here; only the listener callbacks reset it.
            controllerBuilder?.setImageRequest(ImageRequest.fromUri(""))
            draweeHolder.controller = controllerBuilder?.build()
        } else if (downloaded)
            return false

        return true
    }

    /**
     * setOldController lets Fresco reuse the holder's current controller instead of creating a new
     * one each time.
     */
    fun getControllerBuilder() =
            Fresco.newDraweeControllerBuilder()
                    ?.setControllerListener(controllerListener)
                    ?.setAutoPlayAnimations(true)
                    ?.setOldController(draweeHolder.controller)

    /**
     * The inequalities are strict, so edges don't count: with x = 10 and width = 100, only 10 < px
     * < 110 hits.
     */
    fun checkClicked(x: Float, y: Float) = x > this.x && x < this.x + width && y > this.y && y < this.y + height


    /**
     * Layers are painted in this order: image, download or cancel button, time badge, gif badge,
     * then the video play icon and meta badge on top.
     */
    open fun draw(canvas: Canvas) {
        // Bounds are reset every frame because x, y and the size can change between draws.
        draweeHolder.topLevelDrawable?.run {
            setBounds(x, y, x + width, y + height)
            draw(canvas)
        }

        if (showDownloadButton) {
            if (!downloaded && !downloading) {
                Theme.DOWNLOAD_ICON?.let {
                    drawButton(canvas, it)
                }
            } else if (downloading) {
                Theme.CANCEL_DOWNLOAD_ICON?.let {
                    drawButton(canvas, it)
                }
            }
        }

        drawSingleMediaBottomTime(canvas)

        drawGifMeta(canvas)

        drawVideoElements(canvas)
    }

    private fun drawVideoElements(canvas: Canvas) {
        if (!isImage) {
            // The play icon appears only for a local file or a link preview. An undownloaded video
            // shows the download icon from draw instead.
            if (downloaded || isVideoLinkPreview) {
                Theme.PLAY_ICON?.let {
                    drawButton(canvas, it)
                }
            }

            // Recomputed each frame because the downloaded flag decides between the size text and
            // the duration text.
            setVideoMetaLayout()

            videoMetaLayout?.let {
                metaBackground?.setBounds(
                        metaX - Theme.PADDING_VIDEO_META,
                        metaY - Theme.PADDING_VIDEO_META_VERTICAL,
                        metaX + metaWidth + Theme.PADDING_VIDEO_META,
                        metaY + metaHeight + Theme.PADDING_VIDEO_META_VERTICAL
                )
                metaBackground?.draw(canvas)

                // The icon is drawn vertically centred on the text, for example metaHeight 40 and
                // icon height 24 put its top at metaY + 8. The canvas is then restored and
                // translated again to the right of the icon plus padding for the text.
                canvas.save()
                videoMetaIcon?.let { icon ->
                    canvas.translate(
                            metaX.toFloat(),
                            (metaY + (metaHeight - icon.intrinsicHeight) / 2).toFloat()
                    )
                    icon.setBounds(0, 0, icon.intrinsicWidth, icon.intrinsicHeight)
                    icon.draw(canvas)
                    canvas.restore()
                    canvas.save()
                    canvas.translate(
                            (metaX + icon.intrinsicWidth + Theme.PADDING_VIDEO_META_ICON).toFloat(),
                            metaY.toFloat()
                    )
                }
                it.draw(canvas)
                canvas.restore()
            }
        }
    }

    private fun setVideoMetaLayout() {
        // Before download, the size is shown if available; after download, or with no size, the
        // duration is shown.
        videoMetaLayout = if (videoSizeLayout != null && !downloaded) videoSizeLayout else videoDurationLayout

        if (videoMetaLayout != null) {
            metaWidth = (videoMetaLayout?.getLineWidth(0)?.toInt() ?: 0) + (videoMetaIcon?.intrinsicWidth
                    ?: 0) + Theme.PADDING_VIDEO_META_ICON
            metaHeight = videoMetaLayout?.height ?: 0
            // The badge sits above the bottom edge by its margin and padding. For example, y 100,
            // height 300, margin 8, padding 4 and metaHeight 30 give metaY 358.
            metaY = y + height - Theme.MARGIN_VIDEO_META - Theme.PADDING_VIDEO_META_VERTICAL - metaHeight

            // In a single-media message, the badge is left-aligned at a fixed margin; otherwise it
            // is right-aligned inside the holder.
            if (singleMediaParams != null) {
                metaX = x + Theme.SINGLE_MEDIA_VIDEO_META_LEFT_MARGIN
            } else {
                metaX = x + width - Theme.MARGIN_VIDEO_META - Theme.PADDING_VIDEO_META - metaWidth
            }
        }
    }

    private fun drawGifMeta(canvas: Canvas) {
        // The gif badge is shown until the file is downloaded, and also while a download is
        // running.
        if (gifMetaLayout != null && (!downloaded || downloading)) {
            canvas.save()
            canvas.translate(x.toFloat(), y.toFloat())
            metaBackground?.setBounds(
                    metaX - Theme.PADDING_VIDEO_META,
                    metaY - Theme.PADDING_VIDEO_META_VERTICAL,
                    metaX + metaWidth + Theme.PADDING_VIDEO_META,
                    metaY + metaHeight + Theme.PADDING_VIDEO_META_VERTICAL
            )
            metaBackground?.draw(canvas)
            canvas.save()
            canvas.translate(metaX.toFloat(), metaY.toFloat())
            gifMetaLayout?.draw(canvas)
            canvas.restore()
            canvas.restore()
        }
    }

    private fun drawSingleMediaBottomTime(canvas: Canvas) {
        // The time badge is always drawn for images. For videos, it is drawn only at density 3 or
        // more, or when the message is at least CONTENT_WIDTH wide.
        if (singleMediaParams != null && (isImage || LayoutHelper.density >= 3 || singleMediaParams!!.messageWidth >= Theme.CONTENT_WIDTH)) {
            canvas.save()

            // The status icon adds width only for the user's own messages.
            val messageTimeWidth =
                    (singleMediaParams?.bottomTimeLayout?.getLineWidth(0)?.toInt() ?: 0) +
                            (if (singleMediaParams!!.isMine) singleMediaParams?.bottomTimeStatusIcon?.intrinsicWidth
                                    ?: 0 else 0)
            val messageTimeHeight = singleMediaParams?.bottomTimeLayout?.height ?: 0

            // The horizontal position is measured from messageWidth, not from x, so the badge
            // lines up with the message's right edge minus SINGLE_MEDIA_TIME_RIGHT.
            canvas.translate(
                    (singleMediaParams!!.messageWidth -
                            messageTimeWidth -
                            Theme.SINGLE_MEDIA_TIME_RIGHT).toFloat(),
                    (y + height -
                            Theme.MARGIN_VIDEO_META -
                            Theme.PADDING_VIDEO_META_VERTICAL -
                            messageTimeHeight).toFloat()
            )

            // Bounds are relative to the translated origin, padding the background around the text
            // and icon.
            metaBackground?.setBounds(
                    -Theme.PADDING_TIME_BACKGROUND,
                    -Theme.PADDING_VIDEO_META_VERTICAL,
                    messageTimeWidth + Theme.PADDING_TIME_BACKGROUND,
                    messageTimeHeight + Theme.PADDING_VIDEO_META_VERTICAL
            )
            metaBackground?.draw(canvas)

            singleMediaParams?.bottomTimeLayout?.draw(canvas)

            singleMediaParams?.bottomTimeStatusIcon?.let {
                // The icon is moved past the text width plus MARGIN_DELIVERED_LEFT; its bounds are
                // not set here.
                canvas.translate(
                        (singleMediaParams?.bottomTimeLayout?.getLineWidth(0) ?: 0f) +
                                Theme.MARGIN_DELIVERED_LEFT,
                        0f
                )
                it.draw(canvas)
            }

            canvas.restore()
        }
    }

    /**
     * The circle and the icon share the holder's centre, which uses integer halves of the width
     * and height.
     */
    private fun drawButton(canvas: Canvas, drawable: Drawable) {
        canvas.drawCircle(
                (x + width / 2).toFloat(), (y + height / 2).toFloat(), Theme.RADIUS_MEDIA_BUTTON.toFloat(),
                Theme.mediaButtonPaint
        )

        LayoutHelper.setDrawableBoundsCenter(drawable, x + width / 2, y + height / 2)
        drawable.draw(canvas)
    }

    private fun setGifMetaLayoutParams() {
        gifMetaLayout?.let {
            metaWidth = it.getLineWidth(0).toInt()
            metaHeight = it.height
            // Unlike setVideoMetaLayout, x and y are left out here, so these values are relative
            // to the holder.
            metaX = width - Theme.MARGIN_VIDEO_META - Theme.PADDING_VIDEO_META - metaWidth
            metaY = height - Theme.MARGIN_VIDEO_META - Theme.PADDING_VIDEO_META_VERTICAL - metaHeight
        }
    }
}
