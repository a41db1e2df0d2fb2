/*
 * Backs the group info screen. Position 0 is always the group header, and later rows are members,
 * a loading row or a single restriction message. Row count and view type are both derived from
 * membership, channel state and member loading. Binding the loading row is what asks the listener
 * for the next page. The adapter also forwards link clicks from the header to the same listener.
 */
package im.grouvi.app.adapters

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.adapters.holders.GroupInfoViewHolder
import im.grouvi.app.adapters.holders.InfoTextViewHolder
import im.grouvi.app.adapters.holders.LoadingProgressbarViewHolder
import im.grouvi.app.adapters.holders.UserViewHolder
import im.grouvi.app.helpers.UserHelper
import im.grouvi.app.ui.extensions.LinkifyTextView
import im.grouvi.app.viewmodels.GroupInfoViewModel

class GroupInfoAdapter(private val viewModel: GroupInfoViewModel, private val listener: GroupInfoAdapterListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), LinkifyTextView.Listener {
    private val VIEW_TYPE_MEMBER = 1
    private val VIEW_TYPE_LOADING = 2
    private val VIEW_TYPE_RESTRICTION = 3
    private val VIEW_TYPE_GROUP_INFO = 4

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        when(viewHolder) {
            is GroupInfoViewHolder -> {
                val membership = viewModel.membership
                val channel = viewModel.channel
                viewHolder.bind(this, channel, membership, viewModel.mediaCount)
            }
            is UserViewHolder -> {
                // Members are offset by one because position 0 is the group header.
                val groupMember = viewModel.groupMembers[position - 1]
                val userName = groupMember.userFullName

                val verified = groupMember.user?.verified ?: false

                val lastSeenSpannable = groupMember.lastSeenSpannable

                val botLabel = UserHelper.getExternalAppLabel(
                        groupMember.user?.appId,
                        groupMember.user?.appLabel
                )
                // The click handler rereads the member list at click time, using the position
                // captured when the row was bound.
                viewHolder.bindForDisplay(userName, verified, lastSeenSpannable, botLabel,
                        groupMember.avatarInfo, groupMember.getSignificantText()
                ) { listener.onUserClick((viewModel.groupMembers[position - 1]).user) }
            }
            is LoadingProgressbarViewHolder -> {
                viewHolder.bind(true)
                // Paging is driven by binding: each time the loading row is bound, onBottomReached
                // fires.
                listener.onBottomReached()
            }
            is InfoTextViewHolder -> {
                viewHolder.bindView(infoText)
            }
        }
    }

    override fun getItemCount(): Int {
        return when {
            // Each of these cases shows only the header plus one row, and getItemViewType decides
            // whether that row is a restriction or a loading row.
            viewModel.groupMembers.isEmpty() -> 2
            viewModel.membership?.banType?.isBanned == true -> 2
            viewModel.channel.deleted -> 2
            viewModel.membership?.role?.isNoRole == true && viewModel.channel.isPrivate -> 2
            else -> viewModel.groupMembers.size + (if (!viewModel.allLoaded) 1 else 0) + 1
        }
    }

    override fun getItemViewType(position: Int): Int {
        return when {
            position == 0 -> VIEW_TYPE_GROUP_INFO
            viewModel.membership?.banType?.isBanned == true -> VIEW_TYPE_RESTRICTION
            viewModel.channel.deleted -> VIEW_TYPE_RESTRICTION
            viewModel.canLoadMembers -> when {
                viewModel.groupMembers.isEmpty() -> VIEW_TYPE_LOADING
                // This is the slot right after the last member. With 5 members it is position 6,
                // the trailing loading row.
                position == viewModel.groupMembers.size + 1 -> VIEW_TYPE_LOADING
                else -> VIEW_TYPE_MEMBER
            }
            else -> VIEW_TYPE_RESTRICTION
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when(viewType) {
            VIEW_TYPE_GROUP_INFO -> GroupInfoViewHolder(
                    inflater.inflate(GroupInfoViewHolder.Layout.resId, parent, false), listener)
            VIEW_TYPE_MEMBER -> UserViewHolder(inflater.inflate(UserViewHolder.layoutResourceId, parent, false))
            VIEW_TYPE_RESTRICTION -> InfoTextViewHolder(inflater.inflate(InfoTextViewHolder.layoutResourceId, parent, false))
            else -> LoadingProgressbarViewHolder(inflater.inflate(LoadingProgressbarViewHolder.layoutResourceId, parent, false))
        }
    }

    /**
     * This property gives the ban reason when banned, and the deleted-group text when deleted.
     * When membership is null, or neither case applies, it gives an empty string.
     */
    private val infoText: String
        get() = viewModel.membership?.let { membership ->
            when {
                membership.banType.isBanned -> membership.banReason
                viewModel.channel.deleted -> App.s(R.string.group_group_is_deleted)
                else -> ""
            }
        } ?: ""

    /**
     * Link clicks arrive here because the adapter passes itself to the header holder's bind.
     */
    override fun onLinkClicked(link: String) {
        listener.onLinkClick(link)
    }
}
