/*
 * Represents an article that Gson fills from JSON and that is also stored as a database row: the
 * Cursor constructor reads a row and bindUpdate writes the same columns back. Its body is a list
 * of post blocks kept in one column as a JSON string, and galleryItems pulls the media attachments
 * out of those blocks for display.
 */
package im.grouvi.app.entity

import android.content.ContentValues
import android.database.Cursor

import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken

import im.grouvi.app.GsonFactory
import im.grouvi.app.core.getLong
import im.grouvi.app.core.getString
import im.grouvi.app.core.toJsonString
import im.grouvi.app.entity.attachment.IMediaItem
import im.grouvi.app.entity.attachment.ImagePreviewAttachment
import im.grouvi.app.entity.attachment.MediaAttachment
import im.grouvi.app.entity.attachment.VideoPreviewAttachment
import im.grouvi.app.entity.post.PostBlock
import im.grouvi.app.entity.post.PostBlockAttachment

import com.google.gson.annotations.SerializedName

class Article() : Model() {

    var id = 0L
    var url: String? = null

    /**
     * The JSON key is author_name, but the database column is author.
     */
    @SerializedName("author_name")
    var author: String = ""
    var title: String = ""
    var description: String = ""
    var thumbUrl: String? = null
    var imageUrl: String? = null
    val blocks: MutableList<PostBlock> = mutableListOf()

    /**
     * A missing or null column leaves the field at its default.
     */
    constructor(cursor: Cursor) : this() {
        cursor.getLong("id")?.let { id = it }
        cursor.getString("url")?.let { url = it }
        cursor.getString("author")?.let { author = it }
        cursor.getString("title")?.let { title = it }
        cursor.getString("description")?.let { description = it }
        cursor.getString("thumb_url")?.let { thumbUrl = it }
        cursor.getString("image_url")?.let { imageUrl = it }
        // The blocks column holds the JSON written by bindUpdate; a parse failure is logged and
        // leaves blocks empty instead of failing the whole row.
        cursor.getString("blocks")?.let { jsonString ->
            val items = try {
                GsonFactory.gson.fromJson<MutableList<PostBlock>>(
                    jsonString,
                    object : TypeToken<List<PostBlock>>() {}.type
                )
            } catch (e: JsonParseException) {
                e.printStackTrace()
                null
            }
            // items is null both after a parse error and when the stored JSON is the literal null.
            items?.let { blocks.addAll(it) }
        }
    }

    override fun bindUpdate(values: ContentValues) {
        values.put("id", id)
        values.put("author", author)
        values.put("title", title)
        values.put("description", description)
        values.put("thumb_url", thumbUrl)
        values.put("image_url", imageUrl)
        values.put("url", url)
        // All blocks go into one column as a JSON string, the form the Cursor constructor parses
        // back.
        values.put("blocks", blocks.toJsonString())
    }

    private var _mediaItems: List<IMediaItem>? = null
    /**
     * Built on the first call and cached, so blocks added later are not reflected; full media
     * attachments come first, then image previews that are not video previews.
     */
    fun galleryItems(): List<IMediaItem> {
        if (_mediaItems == null) {
            _mediaItems = buildList<IMediaItem> {
                addAll(
                    blocks
                        .filterIsInstance<PostBlockAttachment>()
                        .mapNotNull { block -> block.attachment }
                        .filterIsInstance<MediaAttachment>()
                )
                addAll(
                    blocks
                        .filterIsInstance<PostBlockAttachment>()
                        .mapNotNull { block -> block.attachment }
                        .filterIsInstance<ImagePreviewAttachment>()
                        .filterNot { attachment -> attachment is VideoPreviewAttachment }
                )
            }
        }
        return _mediaItems ?: emptyList()
    }
}
