/*
 * Describes one image or video on the device: path, size, orientation, duration and trim bounds.
 * An entry is built either from all fields at once or from a type and a path, in which case
 * updateInfoFromFile reads size and duration from the file and throws when any comes out zero.
 * Equality and hashing use mediaId alone, so entries built from a path, which keep mediaId 0, all
 * equal each other.
 */
package im.grouvi.app.entity

import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import im.grouvi.app.helpers.MediaHelper

class MediaEntry {
    var bucketId: Int = 0
    var mediaId: Int = 0
    var dateTaken: Long = 0
    var path: String? = null
    var orientation: Int = 0
    var width: Int = 0
    var height: Int = 0
    var isVideo: Boolean = false
    var duration: Long = 0

    var trimTimeStart: Long = 0
    var trimTimeEnd: Long = 0

    constructor()

    constructor(bucketId: Int, mediaId: Int, dateTaken: Long, path: String, orientation: Int,
                width: Int, height: Int, isVideo: Boolean, duration: Long) {
        this.bucketId = bucketId
        this.mediaId = mediaId
        this.dateTaken = dateTaken
        this.path = path
        this.orientation = orientation
        this.width = width
        this.height = height
        this.isVideo = isVideo
        this.duration = duration
    }

    constructor(mediaType: MediaHelper.MediaType, path: String) {
        this.path = path
        isVideo = mediaType == MediaHelper.MediaType.VIDEO
        // Reads the file at once, so the constructor throws when the file can't be measured.
        updateInfoFromFile()
    }

    fun updateInfoFromFile() {
        if (isVideo) {
            // The retriever is released in finally, even when reading fails.
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(path)
                // A missing or non-numeric key makes the parse throw, and that exception goes to
                // the caller.
                duration = java.lang.Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH))
                height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT))
            } finally {
                retriever.release()
            }

            if (duration == 0L || width == 0 || height == 0) {
                throw Exception("Width/Height/duration can not be zero")
            }
        } else {
            val options = BitmapFactory.Options()
            // Only the bounds are decoded, so the size is read without loading any pixels.
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(path, options)

            width = options.outWidth
            height = options.outHeight

            if (width == 0 || height == 0) {
                throw Exception("Width/Height can not be zero")
            }
        }
    }

    override fun equals(other: Any?): Boolean {
        when {
            other == null -> return false
            // Any MediaEntry, or instance of a subclass, with the same mediaId counts as equal.
            !MediaEntry::class.java.isAssignableFrom(other.javaClass) -> return false
            this.mediaId == (other as MediaEntry).mediaId -> return true
            else -> return false
        }
    }

    override fun hashCode(): Int {
        return mediaId
    }
}
