/*
 * Binds one post row in search results: a thumbnail, the title with the search text highlighted,
 * and a relative creation date. The click listener is attached once and reports the adapter
 * position at click time.
 */
package im.grouvi.app.adapters.holders

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import im.grouvi.app.R
import im.grouvi.app.core.setOnSingleClickListener
import im.grouvi.app.entity.Post
import im.grouvi.app.helpers.DateHelper
import im.grouvi.app.helpers.LayoutHelper
import im.grouvi.app.ui.extensions.PostSearchAvatarView

class PostSearchViewHolder(itemView: View, private val onClick: (position: Int) -> Unit) : RecyclerView.ViewHolder(itemView) {
    companion object {
        @JvmField
        val layoutResourceId = R.layout.view_holder_post_search
    }

    private val postWrapper: LinearLayout = itemView.findViewById(R.id.post_wrapper)
    private val titleTextView: TextView = itemView.findViewById(R.id.title)
    private val subtitleTextVIew: TextView = itemView.findViewById(R.id.subtitle)
    private val imageView: PostSearchAvatarView = itemView.findViewById(R.id.image_view)

    init {
        // As with the other holders, the position is read when clicked, so it reflects moves since
        // binding.
        postWrapper.setOnSingleClickListener { onClick.invoke(adapterPosition) }
    }

    fun bind(post: Post, highlightText: String) {
        // The 70 is passed straight through to the avatar view's thumbnail loader.
        imageView.loadThumb(post, 70)
        // highlightText comes from the caller on each bind, so the highlight follows the current
        // query.
        titleTextView.text = LayoutHelper.getHighlightedSpannable(post.title, highlightText = highlightText)
        subtitleTextVIew.text = DateHelper.getRelativeDate(post.createdAt)
    }
}
