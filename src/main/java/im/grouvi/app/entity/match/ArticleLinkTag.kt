/*
 * A tag of type ARTICLE_LINK whose getArticleId gives null for non-numeric values.
 */
package im.grouvi.app.entity.match

import im.grouvi.app.entity.TagType

class ArticleLinkTag : Tag() {
    init {
        type = TagType.ARTICLE_LINK
    }

    fun getArticleId(): Long? {
        return value.toLongOrNull()
    }
}
