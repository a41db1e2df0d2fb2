/*
 * Renders one chat-list row for a ChannelItem that holds either a group or a direct channel, and
 * forwards taps and long presses to optional lambdas by adapter position. The views are found once
 * in init. bind then recomputes every view's text, visibility, alpha and activated state on each
 * call, so a recycled row keeps nothing from the item it showed before. The holder itself is the
 * listener for both clicks, and single clicks go through setOnSingleClickListener.
 */
package im.grouvi.app.adapters.holders

import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.core.setOnSingleClickListener
import im.grouvi.app.entity.ChannelItem
import im.grouvi.app.entity.DirectChannel
import im.grouvi.app.entity.GroupChannel
import im.grouvi.app.helpers.DateHelper
import im.grouvi.app.helpers.TextHelper
import im.grouvi.app.ui.extensions.GroupAvatarView
import im.grouvi.app.ui.extensions.UserAvatarView

/**
 * Either callback may be null. The row still registers both listeners and simply invokes nothing.
 */
class ChannelItemViewHolder(
        convertView: View,
        private val onClick: ((position: Int) -> Unit)? = null,
        private val onLongClick: ((position: Int) -> Unit)? = null
) : RecyclerView.ViewHolder(convertView), View.OnClickListener, View.OnLongClickListener {

    private val groupAvatarView: GroupAvatarView
    private val userAvatarView: UserAvatarView
    private val title: TextView
    private val userName: TextView
    private val subtitle: TextView
    private val date: TextView
    private val counter: TextView
    private val muteIcon: View
    private val itemDivider: View
    private val pinnedIcon: View

    init {
        title = convertView.findViewById(R.id.title)
        userName = convertView.findViewById(R.id.user_name)
        subtitle = convertView.findViewById(R.id.subtitle)
        date = convertView.findViewById(R.id.date)
        counter = convertView.findViewById(R.id.counter)
        muteIcon = convertView.findViewById(R.id.mute_icon)
        itemDivider = convertView.findViewById(R.id.item_divider)
        pinnedIcon = convertView.findViewById(R.id.pinned_icon)
        groupAvatarView = convertView.findViewById(kg.jia.R.id.group_avatar_view)
        userAvatarView = convertView.findViewById(R.id.user_avatar_view)
        convertView.setOnSingleClickListener(this)
        convertView.setOnLongClickListener(this)
    }

    fun bind(channelItem: ChannelItem, hideItemDivider: Boolean, searchTerm: String) {
        val membership = channelItem.membership
        val channel = channelItem.channel
        val lastMessage = channelItem.lastMessage
        val muted = membership.muted
        val isGroup = channel is GroupChannel
        muteIcon.visibility = if (muted) View.VISIBLE else View.GONE
        itemDivider.visibility = if (hideItemDivider) View.GONE else View.VISIBLE
        // The sender-name prefix is hidden at the start of every bind and is shown again only by
        // the last-message branch below.
        userName.visibility = View.GONE
        title.text = TextHelper.getHighlightedSearchTerm(channel.getTitleSpannable(R.color.grey), searchTerm)
        userName.alpha = if (muted) MUTED_ALPHA else NORMAL_ALPHA
        subtitle.alpha = if (muted) MUTED_ALPHA else NORMAL_ALPHA
        subtitle.setTextColor(App.c(channelItem.subtitleTextColor))
        // The subtitle comes from the first case that matches, in priority order: ban, deleted
        // channel, non-blank significant text, unread replies in a group, pending spammers or
        // requests in a group, last-message preview, then the no-messages text. For example, a
        // group with 3 unread messages and 2 replies shows the replies plural even though it also
        // has a last message.
        if (membership.banType.isBanned) {
            subtitle.setText(R.string.group_chat_you_are_blocked)
        } else if (channel.deleted) {
            subtitle.setText(if (channel is GroupChannel) R.string.group_preview_deleted_group else R.string.group_preview_deleted_users)
        } else if (!channelItem.significantText.isBlank()) {
            subtitle.text = channelItem.significantText
        } else if (isGroup && channelItem.unreadCount > 0 && membership.repliesCount > 0) {
            subtitle.text = App.sp(R.plurals.group_n_replies, membership.repliesCount)
        } else if (isGroup && membership.spammersCount + membership.requestsCount > 0) {
            subtitle.text = membership.managementText
        } else if (lastMessage != null) {
            subtitle.text = lastMessage.getPreviewTextSpannable(R.color.grey, R.color.steel_grey, subtitle.paint)
            // The sender prefix is shown only for other people's messages in groups, and only when
            // the preview name is not empty.
            if (!lastMessage.isMine && isGroup && !lastMessage.previewUserName.isNullOrEmpty()) {
                userName.visibility = View.VISIBLE
                userName.text = "${lastMessage.previewUserName}: "
            }
        } else {
            subtitle.setText(R.string.group_no_messages_yet)
        }
        // The counter shows for unread items unless the user is banned. For example, 150 unread
        // shows 99+ and 7 shows 7. The date is highlighted only when the channel is unmuted and is
        // not a mandatory-privacy group.
        if (channelItem.unreadCount > 0 && !membership.banType.isBanned) {
            counter.visibility = View.VISIBLE
            counter.text = if (channelItem.unreadCount > 99) "99+" else channelItem.unreadCount.toString() + ""
            date.isActivated = !muted && !(channel is GroupChannel && channel.privacy.isMandatory)
        } else {
            counter.visibility = View.GONE
            date.isActivated = false
        }
        // The cast to GroupChannel is reached only after isGroup is true, because the &&
        // short-circuits. That keeps direct channels away from it.
        counter.background = ContextCompat.getDrawable(App.context, if (isGroup && (channel as GroupChannel).privacy.isMandatory)
            R.drawable.mandatory_groups_new_messages_counter_bg
        else
            R.drawable.icon_group_unread_messages
        )
        counter.isActivated = !muted
        date.text = DateHelper.getFormattedShortDateForChannelItem(channelItem.sortDate)
        // This line must come after the counter block, because it reads the counter's visibility.
        // The pin then shows only for pinned items with no visible unread counter. Moved earlier,
        // it would read the previous item's counter state.
        pinnedIcon.visibility = if (membership.pinned && counter.visibility != View.VISIBLE) View.VISIBLE else View.GONE
        // For a group or a direct channel exactly one avatar view is visible and loaded. Any other
        // channel type hides both avatars.
        groupAvatarView.visibility = if (isGroup) View.VISIBLE else View.GONE
        val direct = channel is DirectChannel
        userAvatarView.visibility = if (direct) View.VISIBLE else View.GONE
        if (isGroup) {
            groupAvatarView.loadThumb(channel as GroupChannel)
        } else if (direct) {
            userAvatarView.load((channel as DirectChannel).user)
        }
    }

    /**
     * The position is read at tap time. NO_POSITION, for example while the row is being removed,
     * is dropped so the callback never receives it.
     */
    override fun onClick(v: View) {
        if (adapterPosition == RecyclerView.NO_POSITION) return
        onClick?.invoke(adapterPosition)
    }

    override fun onLongClick(v: View): Boolean {
        if (adapterPosition == RecyclerView.NO_POSITION) return false
        onLongClick?.invoke(adapterPosition)
        // The long press counts as consumed whenever the holder has a position, even if no
        // callback was supplied.
        return true
    }

    companion object {
        /**
         * Muted rows dim the subtitle and the user name to this alpha, and unmuted rows get full
         * opacity.
         */
        private const val MUTED_ALPHA = 0.55f
        private const val NORMAL_ALPHA = 1f
        val contentResourceId: Int
            get() = R.layout.view_holder_channel_item
    }
}
