package im.grouvi.app.ui.extensions

import android.content.Context
import android.util.AttributeSet
import android.view.View

import com.facebook.drawee.generic.RoundingParams

import im.grouvi.app.Theme
import im.grouvi.app.entity.GroupChannel

/**
 * The large group avatar of the group info screen, with wider corners and the full-size image.
 */
class GroupAvatarViewBig : GroupAvatarView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override val roundingParams: RoundingParams?
        get() = RoundingParams.fromCornersRadius(Theme.GROUP_AVATAR_BIG_CORNER_RADIUS.toFloat())

    /**
     * Falls back to the thumbnail when the group has no full-size avatar.
     */
    fun loadWithClickListener(channel: GroupChannel, listener: View.OnClickListener) {
        isLarge = true
        load(channel.avatar ?: channel.avatarThumb, channel.displayTitle, channel.color)
        setOnClickListener(listener)
    }
}
