/*
 * Link preview whose url points at an image, exposed as an IMediaItem so media code can handle it
 * like other media. Size, width, height and thumb URL live in the details map. The numeric getters
 * accept any Number, since Gson may parse map numbers as Double, and they return 0 when the value
 * is absent. The local path is the media cache folder plus a file name guessed from the url. ratio
 * caches the helper's result for width and height.
 */
package im.grouvi.app.entity.attachment

import android.database.Cursor
import android.webkit.URLUtil
import im.grouvi.app.helpers.MediaHelper

open class ImagePreviewAttachment : LinkPreviewAttachment, IMediaItem {

    /**
     * Transient so Gson skips the cache; 0 marks a value not yet computed.
     */
    @Transient
    private var ratioCache: Float = 0.toFloat()

    init {
        this.subtype = LinkPreviewType.IMAGE
    }

    constructor() : super()

    constructor(cursor: Cursor) : super(cursor) {
        this.subtype = LinkPreviewType.IMAGE
    }

    override val mediaUrl: String?
        get() = url

    /**
     * smartMediaPath and mediaPath produce the same path. guessFileName works from the URL alone,
     * with no content disposition or MIME type.
     */
    override val smartMediaPath: String
        get() = MediaHelper.getMediaCacheFolderPath() + URLUtil.guessFileName(
            this.url,
            null,
            null
        )

    override val mediaPath: String
        get() = MediaHelper.getMediaCacheFolderPath() + URLUtil.guessFileName(
            url,
            null,
            null
        )

    override var thumbUrl: String?
        get() {
            val url = details["thumb_url"] as? String
            // A missing or non-string value reads as an empty string, never null, despite the
            // nullable type.
            return url ?: ""
        }
        set(thumbUrl) {
            details["thumb_url"] = thumbUrl
        }

    override var size: Long
        get() {
            var size: Long = 0
            val s = details["size"]
            // A stored Double such as 2048.0 becomes 2048L; any non-number leaves 0.
            if (s is Number) {
                size = s.toLong()
            }
            return size
        }
        set(size) {
            details["size"] = size
        }

    open var width: Int
        get() {
            var width = 0
            val w = details["width"]
            if (w is Number) {
                width = w.toInt()
            }
            return width
        }
        set(width) {
            details["width"] = width
        }

    open var height: Int
        get() {
            var height = 0
            val h = details["height"]
            if (h is Number) {
                height = h.toInt()
            }
            return height
        }
        set(height) {
            details["height"] = height
        }

    override val isImage: Boolean
        get() = true

    override val isVideo: Boolean
        get() = false

    /**
     * Computed once and cached. If the helper returns 0, it is recomputed on the next call.
     */
    val ratio: Float
        get() {
            if (ratioCache == 0f) {
                ratioCache = MediaHelper.getImageRatio(this.width, this.height)
            }
            return ratioCache
        }

}
