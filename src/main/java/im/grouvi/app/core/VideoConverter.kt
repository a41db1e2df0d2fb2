/*
 * Produces a video file at the attachment's media path from its original media path, either by
 * transcoding with trims applied or by copying the file unchanged, and reports progress. start()
 * subscribes the deferred work on the io scheduler, samples progress every 25 ms and delivers it
 * on the main thread into progressSubject. It also builds observable, which emits the output path
 * once the work completes. On success the attachment's size, width and height are updated, and the
 * converter removes itself from ConverterPool after the work returns.
 */
package im.grouvi.app.core

import android.media.ThumbnailUtils
import android.provider.MediaStore
import android.util.Log
import im.grouvi.app.entity.ImageParams
import im.grouvi.app.entity.attachment.VideoAttachment
import im.grouvi.app.helpers.MediaHelper
import im.grouvi.app.video.VideoTranscoder
import java.io.File
import java.util.concurrent.TimeUnit
import rx.Observable
import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import rx.subjects.BehaviorSubject

class VideoConverter(attachment: VideoAttachment) {
    private val TAG = "VideoConverter"

    /**
     * This is created only inside the deferred work, so cancel() does nothing until that work has
     * started.
     */
    var transcoder: VideoTranscoder? = null

    val path = attachment.mediaPath

    // The original path is read once, when the converter is created
    private val progressObservable = attachment.originalMediaPath.let { originalMediaPath ->
        Observable.create<Float> { subscriber ->
            val file = File(path)

            val onAction = object : VideoTranscoder.OnAction {
                override fun onPreConvert() { }
                override fun onProgress(progress: Int) {
                    // Transcoder progress arrives as an integer percentage and is scaled to a
                    // fraction, so 45 becomes 0.45.
                    subscriber.onNext(progress.toFloat() / 100f)
                }

                // A cancelled run, or a copy whose thumbnail fails, ends subscribers with an error.
                override fun onCancelled() {
                    subscriber.onError(RuntimeException("Video conversion cancelled"))
                }

                override fun onException(exception: Exception) {
                    subscriber.onError(exception)
                }

                override fun onCompleted(imageParams: ImageParams) {
                    // Subscribers are signalled after the attachment's size and dimensions are
                    // set.
                    attachment.size = imageParams.size
                    attachment.width = imageParams.width
                    attachment.height = imageParams.height

                    subscriber.onCompleted()
                }
            }

            try {
                transcoder = VideoTranscoder()
                transcoder!!.apply {
                    inputFilePath = originalMediaPath
                    outputFilePath = path
                    this.onAction = onAction
                    parseMetadata()
                    // Trim values are multiplied by 1000 before they are handed over, so a
                    // trimStart of 3 gives a startTime of 3000.
                    startTime = attachment.trimStart * 1000
                    endTime = attachment.trimEnd * 1000
                    Log.v(TAG, "transcoding video $originalMediaPath status: $isNeedTranscoding; trim $startTime-$endTime; output path $path")
                    if (isNeedTranscoding) {
                        run()
                    } else {
                        // When no transcoding is needed, the original is copied to the output path
                        // and a mini thumbnail is made only to read the video's width and height.
                        // The size reported is the source file's length.
                        val inputFile = file
                        val soure = File(originalMediaPath!!)
                        MediaHelper.copyFile(soure, inputFile)

                        val bm = ThumbnailUtils.createVideoThumbnail(originalMediaPath, MediaStore.Video.Thumbnails.MINI_KIND)
                        if (bm != null) {
                            val height = bm.height
                            val width = bm.width

                            val size = soure.length()

                            onAction.onCompleted(ImageParams(size, width, height))

                            bm.recycle()
                        } else {
                            onAction.onCancelled()
                        }
                    }
                }
            } catch (e: Exception) {
                onAction.onException(e)
            }

            // This is reached once the try block returns, whether it finished normally or went
            // through onException, so the pool entry is dropped in either case.
            ConverterPool.removeConverter(path)
        }
    }

    val progressSubject = BehaviorSubject.create<Float>()
    var observable: Observable<String>? = null
        private set

    fun start() {
        this.progressObservable.sample(25, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(progressSubject)

        observable = Observable.create { subscriber ->
            progressSubject.subscribe(object : Subscriber<Float>() {
                override fun onNext(t: Float?) {}
                override fun onCompleted() {
                    subscriber.onNext(path)
                    subscriber.onCompleted()
                }

                override fun onError(e: Throwable?) {
                    subscriber.onError(e)
                }
            })
        }
    }

    fun cancel() {
        if (transcoder != null) {
            // This only sets a flag on the transcoder; whether and when conversion stops is left
            // to VideoTranscoder.
            transcoder!!.cancelCurrentVideoConversion = true
        }
    }
}
