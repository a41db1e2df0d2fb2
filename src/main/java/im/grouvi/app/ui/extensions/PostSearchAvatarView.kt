/*
 * Shows a post or channel avatar with rounded corners, either as a downloaded thumbnail or as a
 * generated placeholder. Each public entry point first turns the avatar width into icon insets.
 * The post paths try the thumbnail and fall back to a placeholder keyed by the post id. The
 * channel path always shows a placeholder keyed by the channel id. The placeholder stacks an
 * id-based gradient under a post icon, inset by the stored paddings.
 */
package im.grouvi.app.ui.extensions

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.util.AttributeSet

import com.facebook.drawee.generic.RoundingParams

import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.Theme
import im.grouvi.app.entity.GroupChannel
import im.grouvi.app.entity.Post
import im.grouvi.app.helpers.ColorHelper
import im.grouvi.app.helpers.Helper
import im.grouvi.app.helpers.LayoutHelper
import im.grouvi.app.modules.settings.managePosts.ManagePostsModule

/**
 * Class to show posts avatar view.
 */
open class PostSearchAvatarView : AbstractAvatarView {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override val roundingParams: RoundingParams?
        get() = RoundingParams.fromCornersRadius(Theme.GROUP_AVATAR_CORNER_RADIUS.toFloat())

    /**
     * Insets for the placeholder icon, set by setPlaceholderIconPaddings and read by
     * showPostAvatarPlaceholder, so they must be computed before the placeholder is built.
     */
    private var horizontalPadding: Int = 0
    private var verticalPadding: Int = 0

    fun loadThumb(postItem: ManagePostsModule.PostItem, avatarWidth: Int) {
        setPlaceholderIconPaddings(avatarWidth)
        loadControlledThumb(postItem.avatarThumb, postItem.id)
    }

    fun loadThumb(post: Post, avatarWidth: Int) {
        setPlaceholderIconPaddings(avatarWidth)
        loadControlledThumb(post.thumbUrl, post.serverId)
    }

    private fun loadControlledThumb(thumbUrl: String?, postId: Long) {
        // The placeholder is used when thumbnail downloads are not allowed or the URL is null or
        // empty; only an allowed, non-empty URL is loaded.
        if (Helper.isThumbnailDownloadAllowed()) {
            if (!thumbUrl.isNullOrEmpty()) {
                loadImage(thumbUrl!!)
                return
            }
        }
        showPostAvatarPlaceholder(postId)
    }

    fun showPostAvatarPlaceholder(channel: GroupChannel, avatarWidth: Int) {
        setPlaceholderIconPaddings(avatarWidth)
        showPostAvatarPlaceholder(channel.id)
    }

    private fun showPostAvatarPlaceholder(itemId: Long = 0) {
        // The gradient is chosen by ColorHelper from the id, so a given item gets the same
        // placeholder background each time it is shown.
        val placeholderBackgroundDrawable = ColorHelper.gradientDrawable(itemId)
        val cornerRadius = Theme.GROUP_AVATAR_CORNER_RADIUS.toFloat()
        // Eight values give an x and a y radius for each of the four corners, so all corners match
        // the avatar's corner radius.
        placeholderBackgroundDrawable.cornerRadii = floatArrayOf(cornerRadius,
                cornerRadius,
                cornerRadius,
                cornerRadius,
                cornerRadius,
                cornerRadius,
                cornerRadius,
                cornerRadius)

        val postsAvatarPlaceholderIcon: Drawable? = App.d(R.drawable.post_placeholder_icon)

        // If the icon resource cannot be loaded, no placeholder is set, and whatever placeholder
        // the hierarchy already had stays.
        if(postsAvatarPlaceholderIcon != null) {
            val layers = arrayOf<Drawable>(placeholderBackgroundDrawable, postsAvatarPlaceholderIcon)
            val drawable = LayerDrawable(layers)
            drawable.setLayerInset(0, 0, 0, 0, 0)
            // The background fills the whole layer, while the icon is inset on both sides by the
            // paddings, which centres it.
            drawable.setLayerInset(1, horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)
            avatarDraweeView.zoomableDrawee.hierarchy?.setPlaceholderImage(drawable)
        }
    }

    private fun setPlaceholderIconPaddings(avatarWidth: Int) {
        val avatarWidthPx: Int = LayoutHelper.dp(avatarWidth.toFloat())
        // If dp(40f) returned 80 px, the horizontal inset would be 80*20/100 = 16 px and the
        // vertical inset 80*23.75/100 = 19 px per side. That leaves the icon a 48 by 42 px area.
        // The integer math truncates, so 81 px also gives 16.
        horizontalPadding = avatarWidthPx * 20 / 100
        verticalPadding = (avatarWidthPx * 23.75 / 100).toInt()
    }
}
