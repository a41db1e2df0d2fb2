/*
 * A FrameLayout that shows media through Fresco, with an action button and a progress ring on top
 * for downloading the full file. bindMedia stores the display options and calls loadImageToDrawee.
 * That method builds a fresh controller with a low-res thumbnail request and, when possible, the
 * full image request. The controller listener then calls syncControls and may start a download
 * automatically. startDownload takes a Downloader from DownloaderPool and observes it on the main
 * thread; on success the drawee is reloaded, and onFinish clears the downloader and subscription.
 * The lateinit child views are assigned only in onFinishInflate, so the other methods rely on it
 * having run first.
 */
package im.grouvi.app.ui.extensions.fresco

import android.content.Context
import android.graphics.PointF
import android.graphics.drawable.Animatable
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView

import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.drawee.controller.ControllerListener
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder
import com.facebook.drawee.generic.RoundingParams
import com.facebook.drawee.interfaces.DraweeController
import com.facebook.imagepipeline.image.ImageInfo
import com.rey.material.widget.ProgressView

import im.grouvi.app.R
import im.grouvi.app.backend.DownloadSubscriber
import im.grouvi.app.core.Downloader
import im.grouvi.app.core.DownloaderPool
import im.grouvi.app.helpers.Helper
import im.grouvi.app.helpers.MediaHelper
import im.grouvi.app.ui.extensions.fresco.zoomable.AnimatedZoomableController
import im.grouvi.app.ui.extensions.fresco.zoomable.DefaultZoomableController
import im.grouvi.app.ui.extensions.fresco.zoomable.ZoomableDraweeView

import java.io.File

import rx.Subscription
import rx.android.schedulers.AndroidSchedulers

class ControlledSimpleDrawee : FrameLayout {

    constructor (context: Context) : super(context) {
        initializeViews()
    }

    constructor (context: Context, attrs: AttributeSet) : super(context, attrs) {
        initializeViews()
    }

    constructor (context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initializeViews()
    }

    fun initializeViews() {
        // Inflates the layout with this view as its root, so the ids looked up in onFinishInflate
        // belong to this layout.
        inflate(context, R.layout.view_controlled_drawee, this)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        zoomableDrawee = findViewById(R.id.zoomable_drawee_view)
        actionButton = findViewById(R.id.media_action_button)
        progressView = findViewById(R.id.progress_view)

        zoomableDrawee.setAllowTouchInterceptionWhileZoomed(false)

        (zoomableDrawee.zoomableController as? DefaultZoomableController)?.maxScaleFactor = 7f

        // The checks run in priority order: an active download is cancelled first, an already
        // downloaded item fires the click callback, and only otherwise does a new download start.
        actionButton.setOnClickListener {
            if (downloader != null) {
                downloader?.let { it.cancel() }
            } else if (downloaded) {
                onZoomableImageClick?.invoke()
            } else if (downloader == null) {
                startDownload()
            }
        }
    }

    /**
     * Stored as an empty string when bindMedia receives null, so the thumbnail request builder
     * never sees null.
     */
    private var thumbUrl: String = ""
    private var mediaUrl: String? = null
    private var isImage: Boolean = true
    private var onZoomableImageClick: (() -> Unit)? = null
    lateinit var zoomableDrawee: ZoomableDraweeView
    private lateinit var actionButton: ImageView
    private lateinit var progressView: ProgressView
    /**
     * Non-null only while a download is in flight. startDownload sets it, and onFinish or unbind
     * clears it; syncControls uses it to pick the close icon and to show the progress ring.
     */
    private var downloader: Downloader? = null
    private var downloadSubscription: Subscription? = null
    /**
     * Reset to false on every loadImageToDrawee. It becomes true when a full image request was
     * attached or a download succeeded.
     */
    private var downloaded: Boolean = false
    private var showDownloadButton: Boolean = true
    private var isZoomable: Boolean = false
    private var roundingParams: RoundingParams? = null
    private var fadeDuration: Int? = null
    private var sideSize: Float? = null
    private var scaleType: ScalingUtils.ScaleType = ScalingUtils.ScaleType.FIT_CENTER
    private var placeHolder: Int? = null

    /**
     * Every field is overwritten on each call, so options left out revert to their defaults.
     * Passing isZoomable false does not turn zoom off if an earlier binding turned it on.
     */
    fun bindMedia(mediaUrl: String?, thumbUrl: String? = null,
                  isImage: Boolean = true,
                  onZoomableImageClick: (() -> Unit)? = null,
                  showDownloadButton: Boolean = true,
                  isZoomable: Boolean = false,
                  roundingParams: RoundingParams? = null,
                  fadeDuration: Int? = null,
                  sideSize: Float? = null,
                  scaleType: ScalingUtils.ScaleType = ScalingUtils.ScaleType.FIT_CENTER,
                  placeHolder: Int? = null) {
        this.thumbUrl = thumbUrl ?: ""
        this.mediaUrl = mediaUrl
        this.isImage = isImage
        this.onZoomableImageClick = onZoomableImageClick
        this.showDownloadButton = showDownloadButton
        this.isZoomable = isZoomable
        this.roundingParams = roundingParams
        this.fadeDuration = fadeDuration
        this.sideSize = sideSize
        this.scaleType = scaleType
        this.placeHolder = placeHolder

        if (isZoomable) {
            zoomableDrawee.enableZoom()
            setTapListener(this)
        }
        loadImageToDrawee()
    }

    /**
     * Drops the subscription and the reference without calling cancel, so this view stops getting
     * progress updates; the button and progress ring are left as they are.
     */
    fun unbind () {
        downloadSubscription?.let { it.unsubscribe() }
        downloadSubscription = null
        downloader = null
    }

    private fun loadImageToDrawee() {
        val controllerListener = object : BaseControllerListener<ImageInfo>() {
            override fun onFinalImageSet(id: String?, imageInfo: ImageInfo?, animatable: Animatable?) {
                syncControls()
                // Auto-download applies only to images whose full request was not attached, and
                // only when Helper allows image downloads; other media wait for a button press.
                if (!downloaded && isImage) {
                    if (Helper.isImageDownloadAllowed()) {
                        startDownload()
                    }
                }
            }

            override fun onFailure(id: String?, throwable: Throwable?) {
                syncControls()
            }
        }

        val draweeControllerBuilder = Fresco.newDraweeControllerBuilder()
                .setControllerListener(controllerListener as ControllerListener<ImageInfo>)
                .setAutoPlayAnimations(true) as PipelineDraweeControllerBuilder

        // Passing the current controller lets Fresco reuse it instead of allocating a new one on
        // every rebind.
        draweeControllerBuilder.setOldController(zoomableDrawee.controller)

        val thumbnailRequest = MediaHelper.getControlledThumbnailRequest(
                thumbUrl, Helper.isThumbnailDownloadAllowed())

        // A null thumbnail request just means no low-res image is shown while the full one loads.
        thumbnailRequest?.let {
            draweeControllerBuilder.setLowResImageRequest(it)
        }

        val hierarchy = GenericDraweeHierarchyBuilder(resources)
                .setActualImageScaleType(scaleType)
                .build()

        placeHolder?.let { hierarchy.setPlaceholderImage(it) }
        roundingParams?.let { hierarchy.setRoundingParams(it) }
        fadeDuration?.let { hierarchy.setFadeDuration(it) }

        downloaded = false
        // For non-image media, downloaded reflects whether the file already exists at the local
        // media path. For images, it becomes true whenever getControlledImageRequest returns a
        // request. Example: a video whose file is missing gets no full request, stays not
        // downloaded, and syncControls shows the download arrow.
        mediaUrl?.let {
            if (!isImage) {
                val mediaPath = MediaHelper.getMediaPath(it)
                val file = File(mediaPath)
                downloaded = file.exists()
            }

            if (isImage || downloaded) {
                val imageRequest = MediaHelper.getControlledImageRequest(
                        it, Helper.isImageDownloadAllowed(), sideSize)

                if (imageRequest != null) {
                    draweeControllerBuilder.setImageRequest(imageRequest)
                    downloaded = true
                }
            }
        }

        // The hierarchy is replaced before the controller is attached, so the new controller draws
        // into the new placeholder, rounding and fade settings.
        zoomableDrawee.hierarchy = hierarchy

        zoomableDrawee.controller = draweeControllerBuilder.build() as DraweeController
    }

    private fun syncControls() {
        // The button shows either when downloading is offered and not yet done, or for any
        // non-image. Example: a downloaded video shows the play icon, a downloaded image hides the
        // button, and an undownloaded image with showDownloadButton false hides it too.
        if ((showDownloadButton && !downloaded) || !isImage) {
            actionButton.visibility = View.VISIBLE

            if (!downloaded) {
                actionButton.setImageResource(if (downloader != null)
                    R.drawable.ic_close_white_24dp else R.drawable.ic_arrow_downward_white_24dp)
            } else if (!isImage) {
                actionButton.setImageResource(R.drawable.ic_play_arrow_white_24dp)
            }
        } else {
            actionButton.visibility = View.GONE
        }

        // The progress ring appears only while a downloader exists and the download button is
        // enabled.
        progressView.visibility = if (showDownloadButton && downloader != null) View.VISIBLE else View.GONE
    }

    private fun startDownload() {
        // Does nothing when mediaUrl is null, so no downloader or UI change happens for an empty
        // binding.
        mediaUrl?.let {
            val path = MediaHelper.getMediaPath(it)

            downloader = DownloaderPool.startDownloader(it, path)
            subscribeForDownloader()

            // The UI switches to the in-progress state right away instead of waiting for the first
            // progress event.
            progressView.setProgress(0f)
            actionButton.setImageResource(R.drawable.ic_close_white_24dp)
            progressView.visibility = View.VISIBLE
        }
    }

    private fun subscribeForDownloader() {

        // The null check keeps a second subscription from being attached while one is still
        // active.
        if (downloadSubscription == null) {
            downloadSubscription = downloader!!.subject
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : DownloadSubscriber<Float>() {
                        override fun onSuccess() {
                            downloaded = true

                            // Reloading with downloaded already true changes nothing by itself,
                            // because loadImageToDrawee resets the flag. It recomputes the flag
                            // from the request or the file on disk that now exists.
                            loadImageToDrawee()

                            if (!isImage) {
                                actionButton.setImageResource(R.drawable.ic_play_arrow_white_24dp)
                            } else {
                                actionButton.visibility = View.GONE
                            }
                        }

                        override fun onFailure() {
                            actionButton.setImageResource(R.drawable.ic_arrow_downward_white_24dp)
                        }

                        // Clearing both fields here lets the next button press start a new
                        // download rather than cancel a finished one.
                        override fun onFinish() {
                            progressView.visibility = View.GONE
                            downloader = null
                            downloadSubscription!!.unsubscribe()
                            downloadSubscription = null
                        }

                        override fun onProgress(progress: Float) {
                            progressView.setProgress(progress)
                        }

                        override fun onNoConnection() {}
                    })
        }
    }

    private fun setTapListener(controlledSimpleDrawee: ControlledSimpleDrawee) {
        // The cast is unchecked, so this requires the zoomable controller to be an
        // AnimatedZoomableController, or it throws ClassCastException.
        val mAnimatedZoomableController = controlledSimpleDrawee.zoomableDrawee.zoomableController as AnimatedZoomableController

        val tapListener = object : GestureDetector.SimpleOnGestureListener() {
            private val mDoubleTapViewPoint = PointF()
            private val mDoubleTapImagePoint = PointF()

            // Double tap toggles between the original and a 2x zoom around the tapped point
            override fun onDoubleTapEvent(e: MotionEvent): Boolean {
                // Returning false when zoom is off lets the gesture detector handle the double tap
                // as it would by default.
                if (isZoomable) {
                    val viewPoint = PointF(e.x, e.y)
                    val imagePoint = mAnimatedZoomableController.mapViewToImage(viewPoint)
                    when (e.action) {
                        MotionEvent.ACTION_DOWN -> {
                            mDoubleTapViewPoint.set(viewPoint)
                            mDoubleTapImagePoint.set(imagePoint)
                        }
                        MotionEvent.ACTION_UP -> {
                            // Scale 1.5 splits the two states. Example: at scale 1.0 the
                            // controller zooms to 2x around the tapped point, and at 3.0 it
                            // returns to 1x.
                            if (mAnimatedZoomableController.scaleFactor < 1.5) {
                                mAnimatedZoomableController.zoomToPoint(2f, imagePoint, viewPoint,
                                        7, 300, null)
                            } else {
                                mAnimatedZoomableController.zoomToPoint(1f, imagePoint, viewPoint,
                                        7, 300, null)
                            }
                        }
                    }
                    return true
                }
                return false
            }

            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                // The single-tap callback runs only once the detector has ruled out a double tap,
                // so double-tap zooming does not also trigger the click action.
                onZoomableImageClick?.invoke()
                return super.onSingleTapConfirmed(e)
            }

        }
        controlledSimpleDrawee.zoomableDrawee.setTapListener(tapListener)
    }

}
