package im.grouvi.app.entity

/**
 * What a written image or video file turned out as: its length in bytes and its pixel size.
 */
data class ImageParams(
        val size: Long,
        val width: Int,
        val height: Int
)
