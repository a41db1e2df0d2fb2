/*
 * Picks a drawer class from a post block's runtime class, then copies the display settings onto it
 * and initializes it. Blocks it does not recognize give null.
 */
package im.grouvi.app.entity.post.drawer

import android.graphics.Typeface

import im.grouvi.app.entity.attachment.ImageAttachment
import im.grouvi.app.entity.attachment.ImagePreviewAttachment
import im.grouvi.app.entity.attachment.VideoPreviewAttachment
import im.grouvi.app.entity.post.PostBlock
import im.grouvi.app.entity.post.PostBlockAttachment
import im.grouvi.app.entity.post.PostBlockText
import im.grouvi.app.entity.post.PostBlockTextCode
import im.grouvi.app.entity.post.PostBlockTextH1
import im.grouvi.app.entity.post.PostBlockTextH2
import im.grouvi.app.entity.post.PostBlockTextH3
import im.grouvi.app.entity.post.PostBlockTextListItem
import im.grouvi.app.entity.post.PostBlockTextQuote
import im.grouvi.app.entity.post.PostBlockTextSubtitle

object PostBlockDrawerFactory {
    fun create(
        postBlock: PostBlock,
        nightMode: Boolean,
        fontSizeIncrement: Float,
        typeFace: String
    ): PostBlockDrawer? {
        var result: PostBlockDrawer? = null
        // Branch order matters: is also matches subclasses, so H3 and H2 must come before H1, and
        // every text subclass must come before PostBlockText; moving PostBlockText up would send
        // all of them to the plain text drawer.
        when (postBlock) {
            is PostBlockTextH3 -> {
                result = PostBlockTextH3Drawer(postBlock)
            }
            is PostBlockTextH2 -> {
                result = PostBlockTextH2Drawer(postBlock)
            }
            is PostBlockTextH1 -> {
                result = PostBlockTextH1Drawer(postBlock)
            }
            is PostBlockTextCode -> {
                result = PostBlockTextCodeDrawer(postBlock)
            }
            is PostBlockTextQuote -> {
                result = PostBlockTextQuoteDrawer(postBlock)
            }
            is PostBlockTextListItem -> {
                result = PostBlockListItemDrawer(postBlock)
            }
            is PostBlockTextSubtitle -> {
                result = PostBlockTextSubtitleDrawer(postBlock)
            }
            is PostBlockText -> {
                result = PostBlockTextDrawer(postBlock)
            }
            is PostBlockAttachment -> {
                // An attachment that is null or of none of the three checked kinds leaves result
                // null.
                val attachment = postBlock.attachment
                if (attachment is VideoPreviewAttachment) {
                    result = PostBlockVideoPreviewAttachmentDrawer(postBlock)
                } else if (attachment is ImagePreviewAttachment) {
                    result = PostBlockImagePreviewAttachmentDrawer(postBlock)
                } else if (attachment is ImageAttachment) {
                    result = PostBlockImageAttachmentDrawer(postBlock)
                }
            }
        }
        // The settings are copied before init so initDimensions and prepareLayouts see them; init
        // runs only when a drawer was made.
        result?.let {
            it.textSizeIncrement = fontSizeIncrement
            // Only the exact string georgia selects serif; any other value, including a different
            // letter case, gives sans-serif.
            it.typeface = if (typeFace == "georgia") Typeface.SERIF else Typeface.SANS_SERIF
            it.nightMode = nightMode
            it.init()
        }

        return result
    }
}
