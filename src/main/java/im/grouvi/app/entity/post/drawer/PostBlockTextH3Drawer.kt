/*
 * Draws a third-level heading: the inherited bold header styling at size 18, with a 16dp top
 * margin.
 */
package im.grouvi.app.entity.post.drawer

import im.grouvi.app.entity.post.PostBlockTextH3
import im.grouvi.app.helpers.LayoutHelper

class PostBlockTextH3Drawer(postBlock: PostBlockTextH3) : PostBlockTextH1Drawer(postBlock) {

    override var textSize: Int = 18
    override var topMarginPixels: Int = LayoutHelper.dp(16.0f)
}
