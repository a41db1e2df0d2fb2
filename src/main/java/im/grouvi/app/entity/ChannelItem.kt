package im.grouvi.app.entity

import im.grouvi.app.App.Companion.s
import im.grouvi.app.R

import java.util.Date

class ChannelItem(
        val membership: Membership,
        val channel: Channel,
        val lastMessage: Message? = null
) : Comparable<ChannelItem> {

    // A ban date takes precedence; otherwise the latest of the membership and last message dates
    val sortDate: Date by lazy {
        val dates = mutableListOf<Date>()

        if (membership.banType.isBanned)
            membership.bannedAt?.let { dates.add(it) }

        if (dates.isEmpty()) {
            if (!channel.deleted) {
                membership.managementUpdatedAt?.let { dates.add(it) }

                membership.joinedAt?.let { dates.add(it) }
            }

            lastMessage?.createdAt?.let { dates.add(it) }
        }

        if (dates.size > 1)
            dates.sortByDescending { it }

        dates.firstOrNull() ?: Date(0)
    }

    val unreadCount: Int by lazy {
        val messageSerial = lastMessage?.countedSerial
        val lastReadSerial = membership.lastReadCountedSerial

        if (!membership.open && lastReadSerial != null && messageSerial != null)
            (messageSerial - lastReadSerial).toInt() else 0
    }

    val significantText: String by lazy {
        val texts = mutableListOf<String>()
        if (!membership.open) {
            when (channel) {
                is GroupChannel -> {
                    if (!membership.lastSeenTitle.isNullOrEmpty() && membership.lastSeenTitle != channel.name)
                        texts.add(s(R.string.event_message_group_name_changed))
                    if (membership.lastSeenPrivacy != null && membership.lastSeenPrivacy != channel.privacy.rawValue) {
                        val become = if (channel.isPrivate) R.string.event_message_private else R.string.event_message_public
                        texts.add(s(R.string.event_message_group_became, s(become)))
                    }
                    if (membership.lastSeenRole != null && membership.lastSeenRole != membership.role.rawValue) {
                        val become = if (membership.role.isAdmin) R.string.significant_change_admin else R.string.significant_change_member
                        texts.add(s(become, s(R.string.main_user_title)))
                    }
                }
                is DirectChannel -> {
                    if (membership.lastSeenFullName.isNotEmpty() && membership.lastSeenFullName != channel.user.fullName)
                        texts.add(s(R.string.event_message_changed_name, membership.lastSeenFullName, channel.user.fullName))
                }
            }
        }

        texts.joinToString(", ")
    }

    val subtitleTextColor: Int
        get() {
            return when {
                membership.banType.isBanned -> R.color.red
                channel.deleted -> R.color.red
                !membership.muted
                        && channel is GroupChannel
                        && membership.spammersCount + membership.requestsCount > 0 -> R.color.red
                else -> {
                    if (significantText.isBlank() && (membership.muted || channel !is GroupChannel || unreadCount <= 0 || membership.repliesCount <= 0))
                        R.color.grey
                    else
                        R.color.blue
                }
            }
        }

    override fun compareTo(other: ChannelItem): Int {
        if (membership.pinned && !other.membership.pinned)
            return -1
        if (!membership.pinned && other.membership.pinned)
            return 1

        return other.sortDate.compareTo(sortDate)
    }
}
