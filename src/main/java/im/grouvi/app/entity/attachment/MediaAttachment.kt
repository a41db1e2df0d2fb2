/*
 * Models a stored image or video attachment whose fields are kept in the details map, plus
 * transient caches for derived paths and the aspect ratio. parseMediaAttachment turns a row into
 * the image, video or base class. A picked MediaEntry instead becomes an unsent attachment whose
 * media and thumbnail URLs are random "local/" names. The path and ratio caches are filled on
 * first read and not refreshed if mediaUrl, thumbUrl, width or height change later. bindUpdate
 * adds the order column to what the parent writes.
 */
package im.grouvi.app.entity.attachment

import android.content.ContentValues
import android.database.Cursor
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.text.TextUtils
import android.webkit.URLUtil
import im.grouvi.app.App
import im.grouvi.app.core.getInt
import im.grouvi.app.core.getString
import im.grouvi.app.core.LogHelper
import im.grouvi.app.entity.MediaEntry
import im.grouvi.app.helpers.MediaHelper
import java.io.File
import java.util.Locale
import java.util.UUID

open class MediaAttachment : Attachment, IMediaItem {
    companion object Parser {
        fun parseMediaAttachment(cursor: Cursor): MediaAttachment {
            // A missing type column becomes a string that matches no type, which gives the base
            // class.
            val rawType = cursor.getString("attachment_type") ?: "no_type"
            return when (AttachmentType.fromRawValue(rawType)) {
                AttachmentType.IMAGE -> ImageAttachment(cursor)
                AttachmentType.VIDEO -> VideoAttachment(cursor)
                else -> MediaAttachment(cursor)
            }
        }

        fun parseMediaAttachment(entry: MediaEntry): MediaAttachment {
            return if (entry.isVideo) {
                VideoAttachment(entry)
            } else {
                ImageAttachment(entry)
            }
        }
    }

    /**
     * Gson skips transient fields, so these caches are never serialized with the attachment.
     */
    @Transient
    private var ratioCache: Float? = null
    @Transient
    private var _mediaPath: String? = null
    @Transient
    private var thumbPathCache: String? = null
    @Transient
    private var videoThumbPathCache: String? = null
    @Transient
    private var _smartMediaPath: String? = null

    @Transient
    override val shareable: Boolean = true

    /**
     * Position among media attachments, stored in its own attachment_order column rather than in
     * details.
     */
    var mediaOrder: Int = 0

    constructor() {
    }

    constructor(cursor: Cursor) : super(cursor) {
        mediaOrder = cursor.getInt("attachment_order") ?: 0
    }

    constructor(entry: MediaEntry) {
        val fileName = URLUtil.guessFileName(entry.path, null, null)
        // Videos keep the source extension from its last dot, e.g. "clip.mp4" gives ".mp4"; images
        // are always named ".jpg".
        val extension = fileName.substring(fileName.lastIndexOf("."))
        val ext = (if (entry.isVideo) extension else ".jpg")
        // The two URLs get separate random UUIDs under the "local/" prefix, which isMediaUploaded
        // and isThumbUploaded check.
        mediaUrl = "local/" + UUID.randomUUID().toString().toLowerCase() + ext
        thumbUrl = "local/" + UUID.randomUUID().toString().toLowerCase() + ext
        width = entry.width
        height = entry.height
        originalMediaPath = entry.path
        trimStart = entry.trimTimeStart
        trimEnd = entry.trimTimeEnd
    }

    override fun bindUpdate(values: ContentValues) {
        super.bindUpdate(values)
        values.put("attachment_order", mediaOrder)
    }

    override var mediaUrl: String?
        get() = details["url"] as? String
        set(value) {
            details["url"] = value
        }

    override var thumbUrl: String?
        get() = details["thumb_url"] as? String ?: ""
        set(value) {
            details["thumb_url"] = value
        }

    var originalMediaPath: String?
        get() = details["original_media_path"] as? String
        set(value) {
            details["original_media_path"] = value
        }

    override var size: Long
        get() = (details["size"] as? Number)?.toLong() ?: 0L
        set(value) {
            details["size"] = value
        }

    var width: Int
        get() = (details["width"] as? Number)?.toInt() ?: 0
        set(value) {
            details["width"] = value
        }

    var height: Int
        get() = (details["height"] as? Number)?.toInt() ?: 0
        set(value) {
            details["height"] = value
        }

    var trimStart: Long
        get() = (details["trim_start"] as? Number)?.toLong() ?: 0
        set(value) {
            details["trim_start"] = value
        }

    var trimEnd: Long
        get() = (details["trim_end"] as? Number)?.toLong() ?: 0
        set(value) {
            details["trim_end"] = value
        }

    override val isImage: Boolean
        get() = type == AttachmentType.IMAGE

    override val isVideo: Boolean
        get() = type == AttachmentType.VIDEO

    /**
     * True once mediaUrl no longer carries the "local/" prefix given at creation.
     */
    val isMediaUploaded: Boolean
        get() = !mediaUrl!!.startsWith("local/")

    val isThumbUploaded: Boolean
        get() = !thumbUrl!!.startsWith("local/")

    val ratio: Float
        get() {
            // Computed on first read only, so later width or height changes leave the cached ratio
            // unchanged.
            if (ratioCache == null) {
                ratioCache = MediaHelper.getImageRatio(width, height)
            }
            return ratioCache ?: 1.0f
        }

    override val mediaPath: String
        get() = _mediaPath ?: (MediaHelper.getMediaCacheFolderPath() + URLUtil.guessFileName(mediaUrl, null, null)).also {
            _mediaPath = it
        }

    val thumbPath: String
        get() = thumbPathCache ?: (MediaHelper.getMediaCacheFolderPath() + URLUtil.guessFileName(
            thumbUrl, null, null
        )).also { thumbPathCache = it }

    val videoThumbPath: String
        get() {
            // Takes the media file name up to its first dot and appends ".jpg", e.g. "abc.mp4"
            // gives "abc.jpg" in the cache folder.
            if (videoThumbPathCache == null) {
                val fileName = URLUtil.guessFileName(mediaUrl, null, null)
                videoThumbPathCache = MediaHelper.getMediaCacheFolderPath() +
                        fileName.substring(0, fileName.indexOf(".")) + ".jpg"
            }
            return videoThumbPathCache!!
        }

    override val smartMediaPath: String
        get() {
            if (_smartMediaPath == null) {
                // A non-empty original path wins; otherwise the cache path is used, and the choice
                // is cached.
                _smartMediaPath = if (!TextUtils.isEmpty(originalMediaPath)) originalMediaPath else mediaPath
            }
            return _smartMediaPath ?: ""
        }

    val formattedSize: String
        get() = MediaHelper.formatFileSize(size)

    val duration: String
        get() {
            val file = File(smartMediaPath)
            val retriever = MediaMetadataRetriever()
            var result: String
            try {
                retriever.setDataSource(App.context, Uri.fromFile(file))
                val time: String = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                // Duration metadata is in milliseconds; e.g. 125000 gives 125 seconds, formatted
                // as "02:05".
                val timeInSeconds = time.toLong() / 1000
                val minutes = timeInSeconds / 60
                val seconds = timeInSeconds % 60
                result = String.format(Locale.US, "%02d:%02d", minutes, seconds)
            } catch (e: Exception) {
                result = "00:00"
                LogHelper.e(e)
            } finally {
                // Released on every path, including failure, to free the retriever's native
                // resources.
                retriever.release()
            }
            return result
        }
}
