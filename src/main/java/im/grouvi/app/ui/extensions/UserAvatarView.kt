/*
 * A circular avatar view built on AbstractAvatarWithLettersView. Each load overload reduces a
 * User, AvatarInfo or GroupMember to an image URL, a title and a color, and passes them to the
 * base load. The view always supplies circle rounding and the circle shape resource.
 */
package im.grouvi.app.ui.extensions

import android.content.Context
import android.util.AttributeSet

import com.facebook.drawee.generic.RoundingParams

import im.grouvi.app.R
import im.grouvi.app.entity.GroupMember
import im.grouvi.app.entity.User

class UserAvatarView : AbstractAvatarWithLettersView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override val roundingParams: RoundingParams?
        get() = RoundingParams.asCircle()

    override val shapeResource: Int
        get() = R.drawable.circle

    fun load(user: User, isLarge: Boolean = false) {
        this.isLarge = isLarge
        // isLarge is stored first and also picks the full avatar over the thumbnail.
        load(if (isLarge) user.avatar else user.avatarThumb, user.fullName, user.color)
    }

    fun loadItem(avatarInfo: AvatarInfo) {
        load(avatarInfo.avatarThumb, avatarInfo.title, avatarInfo.colorResId)
    }

    fun load(member: GroupMember) {
        val user = member.user
        if (user != null) {
            load(user)
        } else {
            val username = member.username
            if (username != null) {
                showLetters(username, member.color)
            }
        }
    }

    fun showPlaceHolder(placeholder: Int = R.drawable.avatar_placeholder) {
        // The placeholder is set only when the drawee already has a hierarchy.
        if (avatarDraweeView.zoomableDrawee.hierarchy != null) {
            avatarDraweeView.zoomableDrawee.hierarchy.setPlaceholderImage(placeholder)
        }
    }
}
