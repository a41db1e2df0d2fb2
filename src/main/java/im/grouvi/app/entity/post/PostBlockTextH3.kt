/*
 * Extends H1; this init runs after H1's, so type ends TEXT_H3.
 */
package im.grouvi.app.entity.post

class PostBlockTextH3 : PostBlockTextH1() {

    init {
        type = PostBlockType.TEXT_H3
    }
}
