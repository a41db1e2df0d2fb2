/*
 * Presents a content message as a post, deriving its title, image, link and article id by falling
 * back from the article attachment to the stored article and then to a YouTube video preview. The
 * companion builds an Article from any content message: one text block per text line, with its
 * tags, then one image block per media attachment after the first.
 */
package im.grouvi.app.entity

import im.grouvi.app.entity.attachment.ArticleAttachment
import im.grouvi.app.entity.attachment.AttachmentType
import im.grouvi.app.entity.attachment.LinkPreviewType
import im.grouvi.app.entity.attachment.MediaAttachment
import im.grouvi.app.entity.attachment.VideoPreviewAttachment
import im.grouvi.app.entity.post.PostBlockAttachment
import im.grouvi.app.entity.post.PostBlockText

open class Post : ContentMessage() {

    var article: Article? = null

    /**
     * Falls back to an empty string, so title is never null even when no source has one.
     */
    val title: String
        get() = articleAttachment?.title
                ?: article?.title
                ?: youtubeAttachment?.title
                ?: ""

    /**
     * Unlike thumbUrl, this also falls back to the first media attachment, ahead of the video
     * preview.
     */
    val imageUrl: String?
        get() = articleAttachment?.imageUrl
                ?: article?.imageUrl
                ?: mediaAttachments().firstOrNull()?.mediaUrl
                ?: youtubeAttachment?.imageUrl

    val thumbUrl: String?
        get() = articleAttachment?.thumbUrl
                ?: article?.imageUrl

    val url: String?
        get() = articleAttachment?.url
                ?: article?.url
                ?: youtubeAttachment?.url

    val articleId: Long?
        get() = articleAttachment?.id
                ?: article?.id

    val articleAttachment: ArticleAttachment?
        get() = getAttachment(AttachmentType.ARTICLE) as? ArticleAttachment

    /**
     * True only when there is no article attachment and the stored article's id is exactly 0; a
     * null article gives false.
     */
    val isInstantView: Boolean
        get() = articleAttachment == null && article?.id == 0L

    /**
     * A video preview that is not YouTube counts as absent, so isYoutube, youtubeVideoId and
     * videoDuration ignore it.
     */
    private val youtubeAttachment: VideoPreviewAttachment?
        get() = (getPreviewAttachment(LinkPreviewType.VIDEO) as? VideoPreviewAttachment)?.takeIf { it.isYoutube }

    val isYoutube: Boolean
        get() = youtubeAttachment != null

    val youtubeVideoId: String?
        get() = youtubeAttachment?.youtubeVideoId

    val videoDuration: Int
        get() = youtubeAttachment?.duration ?: 0

    companion object {
        fun getArticleFromMessage(message: ContentMessage): Article {
            val article = Article().apply {
                blocks.addAll(getTextBlocks(message))

                // dropWhile stops at the first index that is not 0, so only the first media
                // attachment is skipped and gets no image block.
                message.mediaAttachments().withIndex().dropWhile { it.index == 0 }.forEach {
                    blocks.add(getImageBlock(it.value))
                }
            }

            return article
        }

        private fun getTextBlocks(message: ContentMessage): List<PostBlockText> {
            val text = message.text
            var startPosition = 0

            // A null text gives an empty list, so the article then holds only image blocks.
            return text?.lines()?.map {
                val endPosition = startPosition + it.length

                val block = PostBlockText().apply {
                    this.text = text.substring(startPosition, endPosition)
                    // A tag joins a line when its location is in the inclusive range from line
                    // start to line end; it is shifted to be line-relative and its length cut to
                    // fit. For "ab\ncd" with a tag at 4 of length 5, the second line spans 3..5,
                    // giving location 1, length 1.
                    message.tags?.filter {  tag ->
                        tag.location in startPosition..endPosition
                    }?.map { tag ->
                        tag.apply {
                            location -= startPosition
                            length = length.coerceAtMost(it.length - location)
                        }
                    }?.let { lineTags ->
                        tags.addAll(lineTags)
                    }
                }

                // The line separator is skipped: two characters for "\r\n", otherwise one. For
                // "ab\ncd" the lines start at offsets 0 and 3.
                startPosition = endPosition + (if (text.startsWith("\r\n", endPosition)) 2 else 1)

                block
            } ?: listOf()
        }

        private fun getImageBlock(item: MediaAttachment): PostBlockAttachment =
                PostBlockAttachment().apply {
                    attachment = item
                }
    }
}
