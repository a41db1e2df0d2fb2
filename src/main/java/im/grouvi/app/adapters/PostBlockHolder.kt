/*
 * Wraps a PostBlockView in a RecyclerView holder; bind casts itemView back and hands it the
 * drawer.
 */
package im.grouvi.app.adapters

import android.support.v7.widget.RecyclerView

import im.grouvi.app.entity.post.drawer.PostBlockDrawer
import im.grouvi.app.ui.extensions.PostBlockView

class PostBlockHolder(itemView: PostBlockView) : RecyclerView.ViewHolder(itemView) {
    fun bind(drawer: PostBlockDrawer) {
        (itemView as PostBlockView).bind(drawer)
    }
}
