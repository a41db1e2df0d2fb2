/*
 * Draws a second-level heading: the inherited bold header styling at size 20, with a 16dp top
 * margin.
 */
package im.grouvi.app.entity.post.drawer

import im.grouvi.app.entity.post.PostBlockTextH2
import im.grouvi.app.helpers.LayoutHelper

class PostBlockTextH2Drawer(postBlock: PostBlockTextH2) : PostBlockTextH1Drawer(postBlock) {

    override var textSize: Int = 20
    override var topMarginPixels = LayoutHelper.dp(16.0f)
}
