/*
 * Base type for post blocks; each subclass overwrites type in init.
 */
package im.grouvi.app.entity.post

abstract class PostBlock {

    var type = PostBlockType.TEXT
}
