package im.grouvi.app.ui.extensions

import android.content.Context
import android.util.AttributeSet

import com.facebook.drawee.generic.RoundingParams

import im.grouvi.app.Theme

/**
 * Avatar with rounded corners that shows an image by URL, without a letters fallback.
 */
class RoundedAvatarView : AbstractAvatarView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override val roundingParams: RoundingParams?
        get() = RoundingParams.fromCornersRadius(Theme.GROUP_AVATAR_CORNER_RADIUS.toFloat())

    fun load(url: String) {
        loadImage(url)
    }
}
