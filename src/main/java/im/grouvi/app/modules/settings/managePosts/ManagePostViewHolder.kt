/*
 * Binds one post search row: it loads the thumbnail, sets the highlighted title and the relative
 * date, and reports clicks with the row's adapter position.
 */
package im.grouvi.app.modules.settings.managePosts

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import im.grouvi.app.R
import im.grouvi.app.helpers.DateHelper
import im.grouvi.app.helpers.LayoutHelper
import im.grouvi.app.ui.extensions.PostSearchAvatarView

class ManagePostViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    companion object {
        const val layoutResourceId: Int = R.layout.view_holder_post_search
    }

    private val postWrapper = itemView.findViewById<LinearLayout>(R.id.post_wrapper)
    private val titleTextView = itemView.findViewById<TextView>(R.id.title)
    private val subtitleTextVIew = itemView.findViewById<TextView>(R.id.subtitle)
    private val imageView: PostSearchAvatarView = itemView.findViewById(R.id.image_view)

    fun bind(postItem: ManagePostsModule.PostItem, onClick: ((position: Int) -> Unit)? = null) {
        imageView.loadThumb(postItem, 70)
        titleTextView.text = LayoutHelper.getHighlightedSpannable(postItem.title)
        subtitleTextVIew.text = DateHelper.getRelativeDate(postItem.date)

        // The listener is replaced on every bind, so a recycled holder never keeps an old
        // callback. The position is read at click time, so it stays current after items move.
        postWrapper.setOnClickListener{
            // NO_POSITION means the holder is no longer tied to a row, so the click is ignored.
            if (adapterPosition != RecyclerView.NO_POSITION)
            onClick?.invoke(adapterPosition)
        }
    }
}
