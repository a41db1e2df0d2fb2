/*
 * Binds a post's header row in a RecyclerView, showing the header image when the post has an image
 * URL and hiding it otherwise. The text padding view is toggled the opposite way, so exactly one
 * of the two is visible after every bind.
 */
package im.grouvi.app.adapters.holders

import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.View

import com.facebook.drawee.drawable.ScalingUtils

import im.grouvi.app.R
import im.grouvi.app.entity.Post
import im.grouvi.app.ui.extensions.fresco.ControlledSimpleDrawee

import kotlinx.android.extensions.LayoutContainer

class PostHeaderHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {
    fun bind(post: Post) {
        // TextUtils.isEmpty treats a null and an empty URL alike, so both take the hidden-image
        // branch.
        if (!TextUtils.isEmpty(post.imageUrl)) {
            containerView.findViewById<ControlledSimpleDrawee>(R.id.post_image).visibility = View.VISIBLE
            // The full image URL and the thumbnail URL are both handed to the drawee, cropped to
            // fill its bounds.
            containerView.findViewById<ControlledSimpleDrawee>(R.id.post_image).bindMedia(
                    post.imageUrl, post.thumbUrl,
                    scaleType = ScalingUtils.ScaleType.CENTER_CROP,
                    placeHolder = R.drawable.image_placeholder)
        } else {
            // GONE rather than INVISIBLE, so the image takes up no space and the padding view
            // below stands in for it.
            containerView.findViewById<ControlledSimpleDrawee>(R.id.post_image).visibility = View.GONE
        }
        // Extra top padding is only needed when there is no header image
        containerView.findViewById<View>(R.id.text_extra_top_padding).visibility =
                if (TextUtils.isEmpty(post.imageUrl)) View.VISIBLE else View.GONE
    }
}
