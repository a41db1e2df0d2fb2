/*
 * Post block with an optional attachment and caption, tagged ATTACHMENT.
 */
package im.grouvi.app.entity.post

import im.grouvi.app.entity.attachment.Attachment

class PostBlockAttachment : PostBlock() {

    init {
        type = PostBlockType.ATTACHMENT
    }

    var attachment: Attachment? = null

    var caption = ""
}
