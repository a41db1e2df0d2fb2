/*
 * Sends one content message, uploading its media first when it has any. Each media attachment gets
 * a media and a thumbnail stream that compress the file (image scaling or video conversion) and
 * upload it on IO threads, writing the resulting URL back onto the attachment. Once every stream
 * finishes, the message is marked pending, saved and then published. Publishing goes over the
 * socket when connected, otherwise through the REST API. Running converters and uploaders are kept
 * in lists guarded by the sender's monitor so that cancel can stop them from another thread.
 */
package im.grouvi.app.jobs

import android.util.Log

import com.facebook.drawee.backends.pipeline.Fresco

import im.grouvi.app.App
import im.grouvi.app.backend.ApiClient
import im.grouvi.app.core.ConverterPool
import im.grouvi.app.core.MessagesManager
import im.grouvi.app.core.Uploader
import im.grouvi.app.core.UploaderPool
import im.grouvi.app.core.VideoConverter
import im.grouvi.app.core.mqtt.SocketManager
import im.grouvi.app.core.subscribeAsync
import im.grouvi.app.core.subscribeInBackground
import im.grouvi.app.entity.ContentMessage
import im.grouvi.app.entity.Status
import im.grouvi.app.entity.attachment.AttachmentType
import im.grouvi.app.entity.attachment.MediaAttachment
import im.grouvi.app.entity.attachment.VideoAttachment
import im.grouvi.app.helpers.MediaHelper

import java.io.File

import rx.Observable
import rx.Subscriber
import rx.exceptions.CompositeException
import rx.schedulers.Schedulers
import rx.subjects.ReplaySubject

class MessageSender(internal val message: ContentMessage) {
    private val MIN_IMAGE_SIZE = 1024
    private val IMAGE_QUALITY = 80
    private val THUMBNAIL_SIZE = 100
    private val THUMBNAIL_QUALITY = 50

    /**
     * Converters still running for this message; entries are removed when their stream terminates.
     */
    private val converters = mutableListOf<VideoConverter>()
    internal val uploaders = mutableListOf<Uploader>()
    /**
     * Holds the upload credentials request, created lazily by the first uploadFile call and shared
     * by every later upload.
     */
    private var subject: ReplaySubject<Map<String, String>>? = null

    fun send() {
        if (message.hasMedia()) {
            // mergeDelayError lets every upload run to its end even if one fails, so successful
            // URLs are still stored on their attachments; a CompositeException is delivered only
            // when more than one stream failed.
            Observable
                .mergeDelayError(uploadMediaAttachments(message.mediaAttachments()))
                .subscribe(object : Subscriber<String>() {
                    override fun onCompleted() {
                        // Update message data after upload completed
                        message.status = Status.PENDING
                        // Publish once the updated message has been saved
                        MessagesManager.update(message).subscribeAsync {
                            publishMessage(message)
                        }
                    }

                    override fun onError(e: Throwable) {
                        // A single failure arrives as the plain exception and is not logged here,
                        // only the failed status is saved.
                        if (e is CompositeException) {
                            e.exceptions.forEach { Log.e("MESSAGESENDER", "Send Failed: $it") }
                        }

                        message.status = Status.FAILED
                        MessagesManager.update(message).subscribeInBackground()
                        // The sender leaves the pool on failure, so a later retry needs a new
                        // sender; the URLs already uploaded keep those parts from being redone.
                        MessageSenderPool.removeSender(message.uuid)
                    }

                    // URLs are ignored here because doOnNext in uploadMediaAttachments has already
                    // written them onto the attachment.
                    override fun onNext(uploadedFileUrl: String) {
                    }
                })
        } else {
            publishMessage(message)
        }
    }

    /**
     * Emits two inner streams per attachment. A part already uploaded just emits its stored URL,
     * e.g. media uploaded but thumbnail not gives the existing mediaUrl plus a fresh thumbnail
     * compress-and-upload.
     */
    fun uploadMediaAttachments(attachments: List<MediaAttachment>): Observable<Observable<String>> {
        return Observable
            .from(attachments)
            .map { it }
            .flatMap { attachment ->
                val mediaUploading = if (!attachment.isMediaUploaded) {
                    // Images are scaled synchronously inside map; videos use flatMap because
                    // conversion completes asynchronously through the converter's observable.
                    val compressing = if (attachment.type == AttachmentType.IMAGE) {
                        Observable.just(attachment).map { compressImage(it) }
                    } else {
                        Observable.just(attachment).flatMap { compressVideo(it) }
                    }
                    // subscribeOn moves compression and upload off the subscribing thread, letting
                    // the media and thumbnail parts of each attachment run concurrently.
                    compressing
                        .flatMap { uploadFile(it) }
                        .doOnNext { attachment.mediaUrl = it }
                        .subscribeOn(Schedulers.io())
                } else {
                    Observable.just(attachment.mediaUrl)
                }

                val thumbUploading = if (!attachment.isThumbUploaded) {
                    Observable.just(attachment)
                        .map {
                            if (attachment.type == AttachmentType.IMAGE) {
                                compressImageThumbnail(it)
                            } else {
                                compressVideoThumbnail(it)
                            }
                        }
                        .flatMap { uploadFile(it) }
                        .doOnNext { attachment.thumbUrl = it }
                        .subscribeOn(Schedulers.io())
                } else {
                    Observable.just(attachment.thumbUrl)
                }

                Observable.just(mediaUploading, thumbUploading)
            }
    }

    internal fun compressImage(attachment: MediaAttachment): String {
        val mediaPath = attachment.mediaPath
        // An existing file at mediaPath counts as already compressed, so size, width and height
        // are only refreshed when the file is created here.
        if (!File(mediaPath).exists()) {
            val params = MediaHelper.createScaledImage(
                attachment.originalMediaPath!!, mediaPath, MIN_IMAGE_SIZE, IMAGE_QUALITY, false
            )
            attachment.size = params.size
            attachment.width = params.width
            attachment.height = params.height
        }

        // Prefetch the resized image to the bitmap cache
        Fresco
            .getImagePipeline()
            .prefetchToBitmapCache(MediaHelper.getImageRequestWithResize(mediaPath), App.context)

        return mediaPath
    }

    /**
     * Same skip-if-present rule as compressImage, but the attachment's dimensions are left
     * untouched.
     */
    internal fun compressImageThumbnail(attachment: MediaAttachment): String {
        val thumbPath = attachment.thumbPath
        if (!File(thumbPath).exists()) {
            MediaHelper.createScaledImage(
                attachment.originalMediaPath!!, thumbPath, THUMBNAIL_SIZE, THUMBNAIL_QUALITY
            )
        }

        return thumbPath
    }

    /**
     * Synchronized because cancel and the doOnTerminate callback touch the same converters list
     * from other threads.
     */
    @Synchronized
    internal fun compressVideo(attachment: MediaAttachment): Observable<String> {
        val mediaPath = attachment.mediaPath

        if (File(mediaPath).exists()) return Observable.just(mediaPath)

        File(mediaPath).parentFile.mkdirs()

        // Any non-image attachment reaching this point must be a VideoAttachment, or the cast
        // throws.
        val converter = ConverterPool.startConverter(attachment as VideoAttachment)
        converters.add(converter)
        // doOnTerminate removes the converter on completion or error, but not when the stream is
        // only unsubscribed.
        return converter.observable!!.doOnTerminate {
            synchronized(this@MessageSender) { converters.remove(converter) }
        }
    }

    internal fun compressVideoThumbnail(attachment: MediaAttachment): String {
        val videoThumbPath = attachment.videoThumbPath
        if (!File(videoThumbPath).exists()) {
            MediaHelper.createVideoThumbnail(
                attachment.originalMediaPath!!, videoThumbPath, THUMBNAIL_QUALITY
            )
        }

        return videoThumbPath
    }

    @Synchronized
    internal fun uploadFile(filePath: String): Observable<String> {
        // Upload credentials are requested once and replayed to every upload
        if (subject == null) {
            // Because the subject replays, uploads requested after the credentials have arrived
            // still receive them, and a failed credentials request is replayed as an error to
            // every upload.
            subject = ReplaySubject.create<Map<String, String>>()
            ApiClient
                .service
                .uploadCredentials()
                .subscribeOn(Schedulers.io())
                .subscribe(subject!!)
        }

        return subject!!.flatMap {
            // One uploader is started for each credentials map the subject emits.
            val uploader = UploaderPool.startUploader(filePath, it)
            synchronized(this@MessageSender) { uploaders.add(uploader) }
            uploader.observable!!.doOnTerminate {
                synchronized(this@MessageSender) { uploaders.remove(uploader) }
            }
        }
    }

    internal fun publishMessage(message: ContentMessage) {
        // Removal from the pool happens before the publish is sent, so the sender is gone even if
        // sending then fails.
        MessageSenderPool.removeSender(message.uuid)

        val channelId = message.channelId
        val messageData = hashMapOf<String, Any?>()
        if (message.uuid != null) {
            messageData.put("uuid", message.uuid)
        }
        messageData.put("data", message.messageToData())
        if (message.reply != null) {
            messageData.put("replied_message_id", message.reply!!.serverId)
        }
        if (message.forwardedMessageInfo != null) {
            messageData.put("forwarded_message_id", message.forwardedMessageInfo!!.messageServerId)
        }

        // channel_id goes into the payload only for the socket; the REST call passes the channel
        // as a separate argument.
        if (SocketManager.isConnected) {
            messageData.put("channel_id", channelId)
            SocketManager.sendMessage(messageData)
        } else {
            ApiClient.service.sendMessage(channelId, messageData).subscribeAsync()
        }
    }

    fun cancel() {
        // The lists are copied under the lock and cancelled outside it, so doOnTerminate callbacks
        // that remove entries cannot change a list while it is being iterated.
        val (runningConverters, runningUploaders) = synchronized(this) {
            converters.toList() to uploaders.toList()
        }
        runningConverters.forEach { it.cancel() }
        runningUploaders.forEach { it.cancel() }
    }
}
