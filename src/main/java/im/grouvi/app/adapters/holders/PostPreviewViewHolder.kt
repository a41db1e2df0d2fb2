/*
 * Binds one post preview card in a RecyclerView feed: title, image or gradient placeholder, video
 * marker and duration, like, dislike and comment counters, and a "new" label. Views are looked up
 * once at construction and kept in fields. Click handling is wired once in init and reports the
 * adapter position to callbacks owned by the adapter. Because holders are recycled, bind sets
 * every view's content and visibility on each call, so nothing from a previously shown post
 * carries over.
 */
package im.grouvi.app.adapters.holders

import android.graphics.drawable.Drawable
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.facebook.drawee.drawable.ScalingUtils

import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.core.setOnSingleClickListener
import im.grouvi.app.entity.Post
import im.grouvi.app.helpers.ColorHelper
import im.grouvi.app.helpers.DateHelper
import im.grouvi.app.ui.extensions.fresco.ControlledSimpleDrawee

/**
 * Both callbacks get only a position; the adapter resolves it to a post.
 */
class PostPreviewViewHolder(
        itemView: View,
        private val onClick: (position: Int) -> Unit,
        private val onMoreButtonClick: (position: Int) -> Unit
) : RecyclerView.ViewHolder(itemView) {
    companion object {
        @JvmField
        val layoutResourceId = R.layout.view_holder_post_preview
    }

    private val postWrapper: FrameLayout = itemView.findViewById(R.id.post_wrapper)
    private val titleTextView: TextView = itemView.findViewById(R.id.title)
    private val videoDurationTextView: TextView = itemView.findViewById(R.id.video_duration)
    private val videoIcon: ImageView = itemView.findViewById(R.id.video_icon)
    private val likesCountTextView: TextView = itemView.findViewById(R.id.likes_count)
    private val likesIcon: ImageView = itemView.findViewById(R.id.likes_icon)
    private val dislikesCountTextView: TextView = itemView.findViewById(R.id.dislikes_count)
    private val dislikesIcon: ImageView = itemView.findViewById(R.id.dislikes_icon)
    private val commentsCountTextView: TextView = itemView.findViewById(R.id.comments_count)
    private val commentsIcon: ImageView = itemView.findViewById(R.id.comments_icon)
    private val imageView: ControlledSimpleDrawee = itemView.findViewById(R.id.image_view)
    private val dimView: View = itemView.findViewById(R.id.image_dim)
    private val moreButton: ImageView = itemView.findViewById(kg.jia.R.id.more_button)
    private val newLabel: TextView = itemView.findViewById(R.id.new_label)

    /**
     * adapterPosition is read at click time, not captured at bind, so the callback gets the
     * holder's current position, which can be RecyclerView.NO_POSITION if the item is being
     * removed.
     */
    init {
        postWrapper.setOnSingleClickListener { onClick.invoke(adapterPosition) }
        moreButton.setOnSingleClickListener { onMoreButtonClick.invoke(adapterPosition) }
    }

    fun bind(post: Post, isNew: Boolean) {
        // Only null counts as no image here; an empty string still takes the image branch.
        if (post.imageUrl != null) {
            // The image URL goes in the second argument with the first left null, and no
            // placeholder is given.
            imageView.bindMedia(null, post.imageUrl,
                    placeHolder = null,
                    scaleType = ScalingUtils.ScaleType.CENTER_CROP)
            // A darker dim sits over a real image, while a lighter dim is used over the
            // gradient-only case below.
            dimView.setBackgroundColor(App.c(R.color.post_dim_darker))
        } else {
            imageView.bindMedia("")
            dimView.setBackgroundColor(App.c(R.color.post_dim_lighter))
        }
        titleTextView.text = post.title
        // Set after bindMedia on every bind, so each post gets a gradient chosen from its
        // serverId.
        imageView.zoomableDrawee.hierarchy.setPlaceholderImage(ColorHelper.gradientDrawable(post.serverId) as Drawable)
        likesCountTextView.text = post.likesCount.toString()
        dislikesCountTextView.text = post.dislikesCount.toString()
        commentsCountTextView.text = post.commentsCount.toString()
        // The text is computed even when the duration view ends up hidden by the check below.
        videoDurationTextView.text = DateHelper.getDurationString(post.videoDuration)
        // The icon follows isYoutube, not the duration, so a YouTube post with duration 0 shows
        // the icon with no duration text.
        videoIcon.visibility = if (post.isYoutube) View.VISIBLE else View.GONE
        videoDurationTextView.visibility = if (post.videoDuration > 0) View.VISIBLE else View.GONE
        // Zero or negative counts hide both the icon and the number; for example likesCount 0
        // hides the pair, while 3 shows the icon with "3".
        likesIcon.visibility = if (post.likesCount > 0) View.VISIBLE else View.GONE
        likesCountTextView.visibility = if (post.likesCount > 0) View.VISIBLE else View.GONE
        dislikesIcon.visibility = if (post.dislikesCount > 0) View.VISIBLE else View.GONE
        dislikesCountTextView.visibility = if (post.dislikesCount > 0) View.VISIBLE else View.GONE
        commentsIcon.visibility = if (post.commentsCount > 0) View.VISIBLE else View.GONE
        commentsCountTextView.visibility = if (post.commentsCount > 0) View.VISIBLE else View.GONE
        // Whether a post counts as new is decided by the caller, not by anything on the post.
        newLabel.visibility = if (isNew) View.VISIBLE else View.GONE
    }
}
