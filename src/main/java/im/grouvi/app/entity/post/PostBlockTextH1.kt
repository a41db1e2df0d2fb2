/*
 * Heading block tagged TEXT_H1; open so H2 and H3 extend it.
 */
package im.grouvi.app.entity.post

open class PostBlockTextH1 : PostBlockText() {

    init {
        type = PostBlockType.TEXT_H1
    }
}
