/*
 * Builds an Android ACTION_SEND intent for sharing a chat message with another app.
 * shareContentToExternalApp picks one case in a fixed priority order: a given text block, then
 * article, link preview, contact, user and group attachments, then media, and last the plain
 * message text. Most cases collect a text and an optional URL, which getShareText joins and wraps
 * in a localized template. The group and media cases return their own intent without that
 * wrapping.
 */
package im.grouvi.app.helpers

import android.content.Intent
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import im.grouvi.app.App.Companion.s
import im.grouvi.app.GsonFactory
import im.grouvi.app.R
import im.grouvi.app.core.toJsonString
import im.grouvi.app.entity.ContentMessage
import im.grouvi.app.entity.Post
import im.grouvi.app.entity.attachment.AttachmentType.ARTICLE
import im.grouvi.app.entity.attachment.AttachmentType.CONTACT
import im.grouvi.app.entity.attachment.AttachmentType.GROUP
import im.grouvi.app.entity.attachment.AttachmentType.LINK_PREVIEW
import im.grouvi.app.entity.attachment.AttachmentType.USER
import im.grouvi.app.entity.attachment.ContactAttachment
import im.grouvi.app.entity.attachment.GroupAttachment
import im.grouvi.app.entity.attachment.ImageAttachment
import im.grouvi.app.entity.attachment.LinkPreviewAttachment
import im.grouvi.app.entity.attachment.MediaAttachment
import im.grouvi.app.entity.attachment.UserAttachment
import im.grouvi.app.entity.attachment.VideoAttachment
import java.io.File

object ShareHelper {

    /**
     * When app is given, the intent is limited to that package; a null app leaves it open to any
     * handler through setPackage(null). A non-null mediaAttachment takes the place of the
     * message's first media attachment.
     */
    fun shareContentToExternalApp(
        contentMessage: ContentMessage?,
        sharedTextBlock : String? = null,
        mediaAttachment : MediaAttachment? = null,
        app: String? = null,
    ): Intent {

        var sharedText: String? = null
        var sharedUrl: String? = null
        // An empty message text becomes null, so later branches and EXTRA_TEXT treat it like no
        // text at all.
        val text = contentMessage?.text?.let { text ->
            if (text.isNotEmpty()) {
                text
            } else {
                null
            }
        }

        val media = mediaAttachment ?: contentMessage?.mediaAttachments()?.firstOrNull()

        // Branches are tested top to bottom and the first true one wins, so a message with both an
        // article and media is shared as an article.
        when {
            // A text block from the caller beats every attachment and only the post URL is added
            // to it; if the message does not parse as a Post, the block is shared alone.
            !sharedTextBlock.isNullOrEmpty() -> {
                getPostFromMessage(contentMessage)?.let { post ->
                    sharedUrl = post.url
                }
                sharedText = sharedTextBlock
            }
            contentMessage?.getAttachment(ARTICLE) != null -> {
                getPostFromMessage(contentMessage).let { post ->
                    sharedText = post?.title
                    sharedUrl = post?.url
                }
            }
            contentMessage?.getAttachment(LINK_PREVIEW) != null -> {
                (contentMessage.getAttachment(LINK_PREVIEW) as LinkPreviewAttachment?)?.apply {
                    sharedText = (title ?: text)
                    sharedUrl = url
                }
            }
            contentMessage?.getAttachment(CONTACT) != null -> {
                (contentMessage.getAttachment(CONTACT) as ContactAttachment?)?.apply {
                    // The contact's name and number fill the URL slot, so after joining they
                    // follow the message text; a missing part becomes an empty string.
                    sharedUrl = "${name ?: ""} ${number ?: ""}"
                }
                sharedText = text
            }
            contentMessage?.getAttachment(USER) != null -> {
                (contentMessage.getAttachment(USER) as UserAttachment?)?.apply {
                    sharedText = user.deeplinkUrl
                }
            }
            contentMessage?.getAttachment(GROUP) != null -> {
                (contentMessage.getAttachment(GROUP) as GroupAttachment?)?.apply {
                    sharedText = s(R.string.share_join_link,
                            group.name,
                            s(R.string.app_name),
                            group.deeplinkUrl)
                }

                // Returns early, so the group invite text is sent as it is, without the
                // getShareText template.
                return createSimpleTextShareIntent(sharedText, app)
            }
            media != null -> {

                val intent = Intent(Intent.ACTION_SEND).apply {
                    setPackage(app)
                    putExtra(Intent.EXTRA_TEXT, text)

                    // The stream and a MIME type are set only when the media file exists;
                    // otherwise the intent carries just the text. Media that is neither an image
                    // nor a video gets the stream but no type.
                    val file = File(media.smartMediaPath)
                    if (file.exists()) {
                        putExtra(Intent.EXTRA_STREAM, MediaHelper.getFileUriViaFileProvider(file))
                        if(media is ImageAttachment) {
                            type = "image/jpeg"
                        } else if(media is VideoAttachment) {
                            type = "video/*"
                        }
                    }
                }

                return intent
            }
            else -> {
                sharedText = text
            }
        }

        // listOfNotNull drops a missing title or URL, so a single value is passed on without the
        // separator.
        sharedText = getShareText(
                listOfNotNull(
                        sharedText,
                        sharedUrl
                )
        )

        return createSimpleTextShareIntent(sharedText, app)
    }

    private fun createSimpleTextShareIntent(sharedText: String?, app: String?): Intent {
        return Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            setPackage(app)
            putExtra(Intent.EXTRA_TEXT, sharedText)
        }
    }

    /**
     * Example: ["Title", "url"] joins to "Title >>\n url", which fills the first slot of the
     * template, and "<app name> - <deeplink url>" fills the second.
     */
    private fun getShareText(sharedText: List<String>): String {
        val text = sharedText.joinToString(" >>\n ")
        val site = "${s(R.string.app_name)} - ${s(R.string.deeplink_api_url)}"

        return s(R.string.post_text_share_external_text, text, site)
    }

    /**
     * Serializes the message to JSON and reads it back as a Post; a JsonParseException is printed
     * and gives null.
     */
    private fun getPostFromMessage(content: ContentMessage?): Post? {
        return try {
            GsonFactory.gson.fromJson(content?.toJsonString(), object : TypeToken<Post>() {}.type)
        } catch (exception: JsonParseException) {
            exception.printStackTrace()
            null
        }
    }
}
