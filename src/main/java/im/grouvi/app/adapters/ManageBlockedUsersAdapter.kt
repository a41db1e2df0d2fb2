/*
 * Lists the view model's banned members under sticky section headers that separate spam-banned
 * members from admin-banned ones, plus a trailing loading row until allLoaded is set. The ban type
 * of each member picks one of three row types, and so one of three holders. Holders report clicks
 * back through this adapter's Listener methods, which forward the row position to the view model.
 * Binding a row near the end asks the view model for more, so paging is driven by scrolling.
 */
package im.grouvi.app.adapters

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter
import im.grouvi.app.R
import im.grouvi.app.adapters.holders.GroupAdminBlockedMemberViewHolder
import im.grouvi.app.adapters.holders.GroupSpamBlockedMemberViewHolder
import im.grouvi.app.adapters.holders.LoadingProgressbarViewHolder
import im.grouvi.app.adapters.holders.SectionHeaderViewHolder
import im.grouvi.app.viewmodels.ManageBlockedUsersViewModel

class ManageBlockedUsersAdapter(
        private val viewModel: ManageBlockedUsersViewModel
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(),
        StickyRecyclerHeadersAdapter<SectionHeaderViewHolder>,
        GroupAdminBlockedMemberViewHolder.Listener,
        GroupSpamBlockedMemberViewHolder.Listener {

    /**
     * The three type values only need to differ from each other: 0 is admin-banned, 2 is
     * spam-banned, 1 is the loading row.
     */
    private var viewTypeAdminBannedMember = 0
    private val viewTypeSpamBannedMember = 2
    private val viewTypeProgress = 1

    override fun getItemCount(): Int {
        // Example: 10 members and loading unfinished gives 11 rows, the last being the loading
        // row.
        return viewModel.bannedMembers.size + if (viewModel.allLoaded) 0 else 1
    }

    override fun getItemId(position: Int): Long {
        // The loading row has no member behind it, so it gets the fixed id Long.MAX_VALUE; member
        // rows use the member's id.
        if (position >= viewModel.bannedMembers.size) {
            return Long.MAX_VALUE
        }

        return viewModel.bannedMembers[position].id
    }

    override fun getItemViewType(position: Int): Int {
        if (position >= viewModel.bannedMembers.size) {
            return viewTypeProgress
        } else if (viewModel.bannedMembers[position].banType.isSpamBanned) {
            return viewTypeSpamBannedMember
        } else {
            return viewTypeAdminBannedMember
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        val viewHolder: RecyclerView.ViewHolder
        if (viewType == viewTypeAdminBannedMember) {
            val view = inflater.inflate(
                    GroupAdminBlockedMemberViewHolder.layoutResourceId,
                    parent,
                    false
            )
            viewHolder = GroupAdminBlockedMemberViewHolder(view, this)
        } else if (viewType == viewTypeSpamBannedMember) {
            val view = inflater.inflate(
                    GroupSpamBlockedMemberViewHolder.layoutResourceId,
                    parent,
                    false
            )
            viewHolder = GroupSpamBlockedMemberViewHolder(view, this)
        } else {
            val view = inflater.inflate(
                    LoadingProgressbarViewHolder.layoutResourceId,
                    parent,
                    false
            )
            viewHolder = LoadingProgressbarViewHolder(view)
        }

        return viewHolder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is GroupAdminBlockedMemberViewHolder) {
            val bannedMember = viewModel.bannedMembers[position]
            holder.bind(
                    bannedMember,
                    viewModel.processingMemberIds.contains(bannedMember.id)
            )
        }

        if (holder is GroupSpamBlockedMemberViewHolder) {
            val bannedMember = viewModel.bannedMembers[position]
            holder.bind(bannedMember)
        }

        // Example: with 10 members and the loading row, itemCount is 11, so binding position 9 or
        // 10 calls loadMore. This runs on every such bind, also once allLoaded is set.
        if (position >= itemCount - 2) {
            viewModel.loadMore()
        }
    }

    override fun getHeaderId(position: Int): Long {
        if (position < viewModel.bannedMembers.size) {
            // Rows that share a header id are grouped under one header, so a new header appears
            // where the ban type changes: 1 for spam-banned, 2 for admin-banned, and -1 for the
            // loading row.
            return if (viewModel.bannedMembers[position].banType.isSpamBanned) 1 else 2
        }

        return -1
    }

    override fun onCreateHeaderViewHolder(parent: ViewGroup): SectionHeaderViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(
                SectionHeaderViewHolder.layoutResourceId, parent, false
        )
        return SectionHeaderViewHolder(view)
    }

    /**
     * Reads the member at position, so this relies on being called only for member rows; the title
     * is picked from the same spam flag as getHeaderId.
     */
    override fun onBindHeaderViewHolder(holder: SectionHeaderViewHolder, position: Int) {
        holder.bindView(
            if (viewModel.bannedMembers[position].banType.isSpamBanned) R.string
                    .group_group_info_reported_users_title
            else R.string.group_chat_blocked_users_title
        )
    }

    /**
     * The three Listener callbacks pass the holder's position through unchanged, and the view
     * model resolves the member.
     */
    override fun onAdminBlockedUserClick(position: Int) {
        viewModel.onAdminBlockedUserClick(position)
    }

    /**
     * This is the manage button on an admin-banned row.
     */
    override fun onButtonClick(position: Int) {
        viewModel.onAdminBlockedUserManageButtonClick(position)
    }

    override fun onSpamBlockedUserClick(position: Int) {
        viewModel.onSpamBlockedUserClick(position)
    }
}
