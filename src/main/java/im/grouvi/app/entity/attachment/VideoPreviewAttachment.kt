/*
 * Extends the image link preview with video metadata kept in details: size, duration, provider
 * source, embed HTML and URL, a high-quality thumbnail and a video id. The constructors set
 * subtype VIDEO rather than type, and isVideo is fixed to true.
 */
package im.grouvi.app.entity.attachment

import android.database.Cursor

class VideoPreviewAttachment : ImagePreviewAttachment {
    constructor() {
        subtype = LinkPreviewType.VIDEO
    }

    constructor(cursor: Cursor) : super(cursor) {
        subtype = LinkPreviewType.VIDEO
    }

    /**
     * width and embedWidth read and write the same embed_width key, as do height and embedHeight
     * with embed_height, so setting either one updates both.
     */
    override var width: Int
        get() = (details.get("embed_width") as? Number)?.toInt() ?: 0
        set(width) {
            details.put("embed_width", width)
        }

    override var height: Int
        get() = (details.get("embed_height") as? Number)?.toInt() ?: 0
        set(height) {
            details.put("embed_height", height)
        }

    var source: String?
        get() = details.get("source") as? String
        set(source) {
            details.put("source", source)
        }

    /**
     * A missing or non-numeric value reads as 0, here and in the other Int getters.
     */
    var duration: Int
        get() = (details.get("duration") as? Number)?.toInt() ?: 0
        set(duration) {
            details.put("duration", duration)
        }

    var embedWidth: Int
        get() = (details.get("embed_width") as? Number)?.toInt() ?: 0
        set(embedWidth) {
            details.put("embed_width", embedWidth)
        }

    var embedHeight: Int
        get() = (details.get("embed_height") as? Number)?.toInt() ?: 0
        set(embedHeight) {
            details.put("embed_height", embedHeight)
        }

    var embedHtml: String?
        get() = details.get("embed_html") as? String
        set(embedHtml) {
            details.put("embed_html", embedHtml)
        }

    var embedSource: String?
        get() = details.get("embed_src") as? String
        set(embedSource) {
            details.put("embed_src", embedSource)
        }

    /**
     * True only when source equals "youtube" exactly, case included; a null source gives false.
     */
    val isYoutube: Boolean
        get() = "youtube" == source

    override val isVideo: Boolean
        get() = true

    fun getHqThumbUrl(): String? {
        return details.get("hqimage_url") as? String
    }

    var youtubeVideoId: String?
        get() = details.get("item_id") as? String
        set(videoId) {
            details.put("item_id", videoId)
        }
}
