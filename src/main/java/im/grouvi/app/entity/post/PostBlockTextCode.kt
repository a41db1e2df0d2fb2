/*
 * Text block whose type is set to TEXT_CODE.
 */
package im.grouvi.app.entity.post

class PostBlockTextCode : PostBlockText() {

    init {
        type = PostBlockType.TEXT_CODE
    }
}
