/*
 * Base drawer for attachment blocks; attachment and caption are read from the block on every
 * access, and subclasses narrow attachment.
 */
package im.grouvi.app.entity.post.drawer

import im.grouvi.app.entity.attachment.Attachment
import im.grouvi.app.entity.post.PostBlockAttachment

abstract class PostBlockAttachmentDrawer(override val postBlock: PostBlockAttachment) : PostBlockDrawer(postBlock) {

    open val attachment: Attachment? get() = postBlock.attachment

    val caption: String get() = postBlock.caption

}
