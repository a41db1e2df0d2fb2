/*
 * Quote block tagged TEXT_QUOTE, with an author defaulting to empty.
 */
package im.grouvi.app.entity.post

class PostBlockTextQuote : PostBlockText() {

    init {
        type = PostBlockType.TEXT_QUOTE
    }

    var author = ""
}
