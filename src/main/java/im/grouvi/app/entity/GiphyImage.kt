/*
 * Carries one GIF's URLs and dimensions and turns them into a GifPreviewAttachment.
 */
package im.grouvi.app.entity

import im.grouvi.app.entity.attachment.GifPreviewAttachment

class GiphyImage {

    var originalUrl: String? = null
    var thumbUrl: String? = null
    var smallUrl: String? = null

    var fixedHeightThumbUrl: String? = null

    var size: Int? = 0
    var width: Int? = 0
    var height: Int? = 0

    /**
     * Builds a new attachment on each read; only originalUrl, thumbUrl and the non-null numeric
     * fields are copied, so null numbers leave the attachment's own defaults.
     */
    val attachment: GifPreviewAttachment
        get() {
            val gifAttachment = GifPreviewAttachment()
            gifAttachment.url = originalUrl
            gifAttachment.thumbUrl = thumbUrl

            if (width != null) {
                gifAttachment.width = width!!
            }
            if (height != null) {
                gifAttachment.height = height!!
            }
            if (size != null) {
                gifAttachment.size = size!!.toLong()
            }

            return gifAttachment
        }
}
