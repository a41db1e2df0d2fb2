/*
 * Shows a post's article author in a footer row of a RecyclerView, looking the text view up on
 * each bind.
 */
package im.grouvi.app.adapters.holders

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

import im.grouvi.app.R
import im.grouvi.app.entity.Post

import kotlinx.android.extensions.LayoutContainer

class PostFooterHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {
    fun bind(post: Post) {
        // When the post has no article, the text becomes null and the TextView shows nothing.
        containerView.findViewById<TextView>(R.id.post_author).text = post.article?.author
    }
}
