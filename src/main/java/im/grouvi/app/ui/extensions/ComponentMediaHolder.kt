/*
 * Binds one tile of a media group of up to four items and shows its download, upload and
 * video-conversion progress. bindCompMedia stores the group count and position, picks corner
 * rounding and a placeholder from them, then attaches to any transfer already running in
 * DownloaderPool, UploaderPool or ConverterPool. If no upload or conversion is running yet, it
 * listens on that pool's subject for one whose path matches. Every Rx subscription is kept in
 * transferSubscriptions under a string key, so each kind is attached at most once until unbind
 * clears them all. A downloaded local file takes priority over the URL when the image is loaded.
 */
package im.grouvi.app.ui.extensions

import android.graphics.Canvas
import android.text.StaticLayout
import android.view.View

import com.facebook.drawee.generic.GenericDraweeHierarchy
import com.facebook.drawee.generic.RoundingParams
import com.facebook.drawee.view.DraweeHolder

import im.grouvi.app.R
import im.grouvi.app.Theme
import im.grouvi.app.backend.ActionSubscriber
import im.grouvi.app.backend.DownloadSubscriber
import im.grouvi.app.core.ConverterPool
import im.grouvi.app.core.Downloader
import im.grouvi.app.core.DownloaderPool
import im.grouvi.app.core.Uploader
import im.grouvi.app.core.UploaderPool
import im.grouvi.app.core.VideoConverter
import im.grouvi.app.helpers.MediaHelper
import im.grouvi.app.ui.extensions.fresco.progressbar.CircleProgressBarDrawable

import java.io.File

import rx.Subscriber
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.subjects.Subject

/**
 * The parent view is invalidated whenever the progress overlay changes so that draw runs again.
 */
class ComponentMediaHolder(private val parent: View, invalidater: CircularProgress.Invalidater, draweeHolder: DraweeHolder<GenericDraweeHierarchy>) : BaseMediaHolder(draweeHolder) {

    /**
     * Holds originalMediaPath when one is given, otherwise the path derived from mediaUrl;
     * loadImageToDrawee and the video check in bindCompMedia only use it when the file exists.
     */
    private var localMediaPath: String? = null
    private val circularProgress: CircularProgress
    /**
     * subscribeForDownloader dereferences this with !!, so it must be set before that call;
     * onFinish resets it to null.
     */
    private var downloader: Downloader? = null
    private var isUploading = false
    /**
     * Reset on every bind; only subscribeForUploader and subscribeForConverter turn it on, so the
     * circular overlay appears only while an upload or conversion is tracked.
     */
    private var progressVisible = false
    private var multimediaCount = 0
    private var mediaPosition = 0
    /**
     * These keys index transferSubscriptions. setSubscription ignores a key that is already
     * present, so a second subscription of the same kind is dropped until unbind or onFinish
     * removes the key.
     */
    private val DOWNLOAD_SUBSCRIPTION = "download_subscription"
    private val UPLOAD_SUBSCRIPTION = "upload_subscription"
    private val UPLOADER_POOL_SUBSCRIPTION = "uploader_pool_subscription"
    private val CONVERTER_SUBSCRIPTION = "converter_subscription"
    private val CONVERTER_POOL_SUBSCRIPTION = "converter_pool_subscription"
    private val transferSubscriptions: HashMap<String, Subscription>

    /**
     * Count and position are assigned before setRoundingParams and the placeholder getter run,
     * because both read them.
     */
    fun bindCompMedia(
            mediaUrl: String?, thumbUrl: String? = null, originalMediaPath: String? = null, isImage: Boolean = true, width: Int, height: Int,
            isMediaUploaded: Boolean = false, isUploading: Boolean = false, videoDurationLayout: StaticLayout? = null,
            videoSizeLayout: StaticLayout? = null, singleMediaParams: SingleMediaParams? = null,
            gifMetaLayout: StaticLayout? = null, multimediaCount: Int = 1, mediaPosition: Int = 0) {
        this.isUploading = isUploading
        // Without this reset, a reused holder would keep drawing the previous item's overlay.
        this.progressVisible = false
        this.multimediaCount = multimediaCount
        this.mediaPosition = mediaPosition
        setRoundingParams()
        // Centres the progress circle on the tile using integer division; for example x=10, y=20,
        // width=200, height=100 gives (110, 70).
        circularProgress.setBounds(x + (width / 2), y + (height / 2))
        localMediaPath = if (originalMediaPath != null) originalMediaPath else if (mediaUrl != null) MediaHelper.getMediaPath(mediaUrl) else null
        // Reattaches to a download that is already running, so a rebound tile keeps showing its
        // progress.
        downloader = if (mediaUrl != null) DownloaderPool.getDownloader(mediaUrl) else null
        if (downloader != null) {
            subscribeForDownloader()
        }
        if (isUploading) {
            // An item that has already finished uploading starts with its downloading progress at
            // 1f, which is full.
            if (isMediaUploaded) {
                circularProgress.setDownloadingProgress(1f)
            }
            // A null mediaUrl is looked up as the path of an empty string.
            val mediaPathTemp: String = MediaHelper.getMediaPath(mediaUrl ?: "")
            // If the upload is already registered, progress is tracked directly. Otherwise the
            // pool subject is watched for an uploader that appears later.
            val uploader = UploaderPool.getUploader(mediaPathTemp)
            if (uploader != null) {
                subscribeForUploader(uploader)
            } else {
                subscribeForUploaderPool()
            }
            // Only videos are converted, so conversion progress is tracked only when isImage is
            // false.
            if (!isImage) { // upload video
                val converter: VideoConverter? = ConverterPool.getConverter(mediaPathTemp)
                if (converter != null) {
                    subscribeForConverter(converter)
                } else {
                    subscribeForConverterPool()
                }
            }
        }
        // A video whose file is already on disk counts as downloaded, so onClick will not start a
        // download for it.
        if (!isImage && localMediaPath != null && File(localMediaPath).exists()) {
            downloaded = true
        }
        bindMedia(mediaUrl, thumbUrl, isImage, width, height,
                true, false, singleMediaParams, videoDurationLayout, videoSizeLayout,
                gifMetaLayout, placeholder)
    }

    /**
     * Cancels every transfer subscription so pool callbacks cannot update a holder that has been
     * rebound to other media; clearing the map lets the next bind subscribe again.
     */
    override fun unbind() {
        super.unbind()
        for (subscription in transferSubscriptions.values) {
            subscription.unsubscribe()
        }
        transferSubscriptions.clear()
    }

    /**
     * Prefers the local file, resized, when it exists and marks the item as downloaded. Otherwise
     * the base class loads the image from its URL.
     */
    override fun loadImageToDrawee() {
        if ((localMediaPath != null) && (File(localMediaPath).exists())) {
            downloaded = true
            val controllerBuilder = getControllerBuilder()
            loadThumb(controllerBuilder)
            controllerBuilder?.setImageRequest(MediaHelper.getImageRequestWithResize(localMediaPath!!))
            draweeHolder.controller = controllerBuilder?.build()
        } else {
            super.loadImageToDrawee()
        }
    }

    /**
     * A tap is consumed only for a video that is neither downloaded nor downloading. Setting
     * downloading first sends later taps to the base handler instead of starting a second
     * download.
     */
    override fun onClick(): Boolean {
        if (!isImage && !downloaded && !downloading) {
            val gdh = draweeHolder.hierarchy as GenericDraweeHierarchy
            gdh.setProgressBarImage(CircleProgressBarDrawable())
            downloading = true
            startDownload()
            return true
        }
        return super.onClick()
    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        if (progressVisible) {
            circularProgress.draw(canvas)
        }
    }

    /**
     * Downloads to MediaHelper.getMediaPath(mediaUrl), the same path that loadImageToDrawee later
     * finds through localMediaPath.
     */
    private fun startDownload() {
        downloader = DownloaderPool.startDownloader(mediaUrl, MediaHelper.getMediaPath(mediaUrl))
        subscribeForDownloader()
        circularProgress.setDownloadingProgress(0f)
        parent.invalidate()
    }

    /**
     * The key guard makes repeated calls, from bind and from startDownload, attach only one
     * subscriber.
     */
    private fun subscribeForDownloader() {
        if (!transferSubscriptions.containsKey(DOWNLOAD_SUBSCRIPTION)) {
            setSubscription(DOWNLOAD_SUBSCRIPTION, downloader!!.subject, object : DownloadSubscriber<Float>() {
                override fun onSuccess() {
                    // Once the download succeeds, reloading takes the local-file branch of
                    // loadImageToDrawee.
                    downloading = (false)
                    downloaded = (true)

                    loadImageToDrawee()
                }

                override fun onFailure() {
                    downloading = (false)
                    parent.invalidate()
                }

                override fun onNoConnection() {
                }

                // Removing the key after the download ends lets a later startDownload subscribe
                // again.
                override fun onFinish() {
                    downloader = null
                    transferSubscriptions[DOWNLOAD_SUBSCRIPTION]?.unsubscribe()
                    transferSubscriptions.remove(DOWNLOAD_SUBSCRIPTION)
                }

                // Download progress goes to the drawee's own progress bar, not to
                // circularProgress.
                override fun onProgress(progress: Float) {
                    val gdh = draweeHolder.hierarchy as GenericDraweeHierarchy
                    gdh.setProgress(progress, false)
                }
            })
        }
    }

    /**
     * The overlay is shown and set to 0 on every call, even when an upload subscription already
     * exists and the rest is skipped.
     */
    private fun subscribeForUploader(uploader: Uploader) {
        progressVisible = true
        circularProgress.setUploadingProgress(0f)
        parent.invalidate()
        if (!transferSubscriptions.containsKey(UPLOAD_SUBSCRIPTION)) {
            setSubscription(UPLOAD_SUBSCRIPTION, uploader.progressSubject, object : ActionSubscriber<Float?>() {
                override fun onNext(progress: Float?) {
                    circularProgress.setUploadingProgress(progress!!)
                }
            })
        }
    }

    private fun subscribeForConverter(converter: VideoConverter) {
        progressVisible = true
        circularProgress.setConvertingProgress(0f)
        parent.invalidate()
        if (!transferSubscriptions.containsKey(CONVERTER_SUBSCRIPTION)) {
            setSubscription(CONVERTER_SUBSCRIPTION, converter.progressSubject, object : ActionSubscriber<Float?>() {
                override fun onNext(progress: Float?) {
                    circularProgress.setConvertingProgress(progress!!)
                }
            })
        }
    }


    /**
     * The pool subscription stays active after a match and is only cancelled by unbind. Matches
     * compare the uploader's path with the media path derived from mediaUrl.
     */
    private fun subscribeForUploaderPool() {
        if (!transferSubscriptions.containsKey(UPLOADER_POOL_SUBSCRIPTION)) {
            setSubscription(UPLOADER_POOL_SUBSCRIPTION, UploaderPool.uploaderSubject, object : ActionSubscriber<Uploader>() {
                override fun onNext(uploader: Uploader) {
                    if (uploader.path == MediaHelper.getMediaPath(mediaUrl)) {
                        subscribeForUploader(uploader)
                    }
                }
            })
        }
    }

    /**
     * Works like subscribeForUploaderPool, but for VideoConverter instances published by
     * ConverterPool.
     */
    private fun subscribeForConverterPool() {
        if (!transferSubscriptions.containsKey(CONVERTER_POOL_SUBSCRIPTION)) {
            setSubscription(CONVERTER_POOL_SUBSCRIPTION, ConverterPool.converterSubject, object : ActionSubscriber<VideoConverter>() {
                override fun onNext(converter: VideoConverter) {
                    if (converter.path == MediaHelper.getMediaPath(mediaUrl)) {
                        subscribeForConverter(converter)

                    }
                }
            })
        }
    }

    /**
     * Callbacks are moved to the Android main thread, so subscribers can update the drawee and
     * invalidate views directly.
     */
    private fun <T> setSubscription(subscriptionType: String, subject: Subject<T, T>, subscriber: Subscriber<T>) {
        if (!transferSubscriptions.containsKey(subscriptionType)) {
            val subscription = subject.observeOn(AndroidSchedulers.mainThread()).subscribe(subscriber)
            transferSubscriptions[subscriptionType] = subscription
        }
    }

    /**
     * Radii follow Fresco's order of top-left, top-right, bottom-right, bottom-left. For two
     * items, position 0 rounds the left side and position 1 the right side. For three items,
     * position 2 rounds both bottom corners. For four items, each position rounds its own corner.
     * A count or position outside these cases leaves roundingParams as it was.
     */
    private fun setRoundingParams() {
        when (multimediaCount) {
            1 -> {
                val rounding = RoundingParams.fromCornersRadius(Theme.MEDIA_CORNER_RADIUS).setBorder(Theme.COLOR_MEDIA_BORDER, 1f)
                roundingParams = rounding

            }
            2 -> when (mediaPosition) {
                0 -> {
                    val leftRounding = RoundingParams.fromCornersRadii(Theme.MEDIA_CORNER_RADIUS, 0f, 0f, Theme.MEDIA_CORNER_RADIUS)
                    roundingParams = leftRounding

                }
                1 -> {
                    val rightRounding = RoundingParams.fromCornersRadii(0f, Theme.MEDIA_CORNER_RADIUS, Theme.MEDIA_CORNER_RADIUS, 0f)
                    roundingParams = rightRounding

                }
            }
            3 -> when (mediaPosition) {
                0 -> {
                    val cornersOneRounding = RoundingParams.fromCornersRadii(Theme.MEDIA_CORNER_RADIUS, 0f, 0f, 0f)
                    roundingParams = cornersOneRounding

                }
                1 -> {
                    val cornersTwoRounding = RoundingParams.fromCornersRadii(0f, Theme.MEDIA_CORNER_RADIUS, 0f, 0f)
                    roundingParams = cornersTwoRounding
                }
                2 -> {
                    val cornersFourRounding = RoundingParams.fromCornersRadii(0f, 0f, Theme.MEDIA_CORNER_RADIUS, Theme.MEDIA_CORNER_RADIUS)
                    roundingParams = cornersFourRounding
                }
            }
            4 -> when (mediaPosition) {
                0 -> {
                    val topLeft = RoundingParams.fromCornersRadii(Theme.MEDIA_CORNER_RADIUS, 0f, 0f, 0f)
                    roundingParams = topLeft
                }
                1 -> {
                    val topRight = RoundingParams.fromCornersRadii(0f, Theme.MEDIA_CORNER_RADIUS, 0f, 0f)
                    roundingParams = topRight
                }
                2 -> {
                    val bottomLeft = RoundingParams.fromCornersRadii(0f, 0f, 0f, Theme.MEDIA_CORNER_RADIUS)
                    roundingParams = bottomLeft
                }
                3 -> {
                    val bottomRight = RoundingParams.fromCornersRadii(0f, 0f, Theme.MEDIA_CORNER_RADIUS, 0f)
                    roundingParams = bottomRight
                }
            }
        }
    }

    /**
     * Matches the rounding layout, but every position not listed falls into the else branch. For
     * example, count 3 with position 2 gets the bottom placeholder. A count outside 1 to 4 gives
     * null.
     */
    private val placeholder: Int?
        get() = when (multimediaCount) {
            1 -> R.drawable.image_placeholder_rounded_courners
            2 -> when (mediaPosition) {
                0 -> R.drawable.image_placeholder_2_left
                else -> R.drawable.image_placeholder_2_right
            }
            3 -> when (mediaPosition) {
                0 -> R.drawable.image_placeholder_4_top_left
                1 -> R.drawable.image_placeholder_4_top_right
                else -> R.drawable.image_placeholder_3_bottom
            }
            4 -> when (mediaPosition) {
                0 -> R.drawable.image_placeholder_4_top_left
                1 -> R.drawable.image_placeholder_4_top_right
                2 -> R.drawable.image_placeholder_4_bottom_left
                else -> R.drawable.image_placeholder_4_bottom_right
            }
            else -> null
        }

    /**
     * The progress drawer and the subscription map are created here, once per holder, and reused
     * across binds.
     */
    init {
        circularProgress = CircularProgress(invalidater)
        transferSubscriptions = HashMap()
    }
}
