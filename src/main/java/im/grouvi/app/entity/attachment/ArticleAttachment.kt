/*
 * Wraps an Article kept in the details map under the "article" key and exposes its fields as
 * read-only properties. Each read of article turns that entry into JSON and parses it with the
 * shared Gson instance, so every property below parses again. A missing or unparseable entry gives
 * a fresh Article() instead of null.
 */
package im.grouvi.app.entity.attachment

import android.database.Cursor
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import im.grouvi.app.GsonFactory
import im.grouvi.app.core.toJsonString
import im.grouvi.app.entity.Article

class ArticleAttachment : Attachment {

    @Transient
    override val shareable: Boolean = true

    init {
        this.type = AttachmentType.ARTICLE
    }

    constructor(cursor: Cursor) : super(cursor) {
        this.type = AttachmentType.ARTICLE
    }

    var article: Article
        get() {
            val json = details["article"].toJsonString()
            var article: Article? = null
            if (json != null) {
                try {
                    val token = object : TypeToken<Article?>() {}
                    article = GsonFactory.gson.fromJson<Article>(json, token.type)
                } catch (e: JsonParseException) {
                    e.printStackTrace()
                }

            }
            if (article == null) {
                article = Article()
            }
            return article
        }
        set(article) {
            // Stores the Article object itself; after a database load the entry is whatever Gson
            // built from attachment_data, and the getter's JSON round trip handles both forms.
            details["article"] = article
        }

    val id: Long
        get() = article.id

    val url: String?
        get() = article.url

    val title: String
        get() = article.title

    val description: String
        get() = article.description

    val thumbUrl: String?
        get() = article.thumbUrl

    val imageUrl: String?
        get() = article.imageUrl

}
