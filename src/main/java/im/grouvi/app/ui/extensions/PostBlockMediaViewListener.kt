/*
 * Callbacks a media block uses to open a full image or start a video.
 */
package im.grouvi.app.ui.extensions

import im.grouvi.app.entity.attachment.IMediaItem
import im.grouvi.app.entity.attachment.VideoPreviewAttachment

interface PostBlockMediaViewListener {
    fun showImage(attachment: IMediaItem)
    fun playVideo(attachment: VideoPreviewAttachment)
}
