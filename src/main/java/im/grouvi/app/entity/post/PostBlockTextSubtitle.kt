/*
 * Text block with view count and date strings; its type stays TEXT.
 */
package im.grouvi.app.entity.post

class PostBlockTextSubtitle : PostBlockText() {

    init {
        type = PostBlockType.TEXT
    }

    var viewsCount = ""
    var createdDate = ""
}
