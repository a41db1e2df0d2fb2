package im.grouvi.app.ui.extensions

import android.content.Context
import android.util.AttributeSet

import com.facebook.drawee.generic.RoundingParams

import im.grouvi.app.Theme
import im.grouvi.app.entity.GroupChannel
import im.grouvi.app.helpers.ColorHelper
import im.grouvi.app.modules.settings.manageGroups.ManageGroupsModule
import im.grouvi.app.modules.settings.reportedGroups.ReportedGroupsModule

/**
 * Rounded-square group avatar: the group's thumbnail, or its initials on the group colour.
 */
open class GroupAvatarView : AbstractAvatarWithLettersView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override val roundingParams: RoundingParams?
        get() = RoundingParams.fromCornersRadius(Theme.GROUP_AVATAR_CORNER_RADIUS.toFloat())

    fun loadThumb(channel: GroupChannel) {
        load(channel.avatarThumb, channel.displayTitle, channel.color)
    }

    /**
     * Items carry no colour, so it is derived from the group id like everywhere else.
     */
    fun load(groupItem: ManageGroupsModule.GroupItem) {
        load(groupItem.avatarThumb, groupItem.title, ColorHelper.colorForId(groupItem.id))
    }

    fun load(groupItem: ReportedGroupsModule.ReportedGroupItem) {
        load(groupItem.pictureThumb, groupItem.title, ColorHelper.colorForId(groupItem.id))
    }
}
