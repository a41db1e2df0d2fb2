/*
 * Read-only view of a media item's URLs, local paths, size and kind.
 */
package im.grouvi.app.entity.attachment

interface IMediaItem {

    val mediaUrl: String?

    val smartMediaPath: String

    val mediaPath: String

    val thumbUrl: String?

    val size: Long

    val isImage: Boolean

    val isVideo: Boolean

}
