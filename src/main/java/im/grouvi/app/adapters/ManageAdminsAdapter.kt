/*
 * Lists group members for admin management, with a trailing loading row while more pages remain.
 * setData takes a MembersData snapshot and redraws the whole list. Binding rows near the end asks
 * the listener for more, and invalidateMemberView swaps in one updated member and redraws only its
 * row.
 */
package im.grouvi.app.adapters

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

import im.grouvi.app.adapters.holders.LoadingProgressbarViewHolder
import im.grouvi.app.adapters.holders.UserViewHolder
import im.grouvi.app.entity.GroupMember
import im.grouvi.app.entity.MembershipRole
import im.grouvi.app.entity.User
import im.grouvi.app.ui.activities.ManageAdminsViewModel

import java.util.ArrayList

class ManageAdminsAdapter(
    private val listener: Listener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Starts empty and not fully loaded, so the list first shows just the loading row.
     */
    private var data: ManageAdminsViewModel.MembersData = ManageAdminsViewModel.MembersData(ArrayList(), false, null)

    fun setData(data: ManageAdminsViewModel.MembersData) {
        this.data = data
        notifyDataSetChanged()
    }

    override fun getItemViewType(position: Int): Int {
        // Only the index one past the last member is the loading row; getItemCount adds that row
        // only when allLoaded is false.
        return if (position == data.members.size) {
            VIEW_TYPE_LOADING
        } else {
            VIEW_TYPE_USER
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            VIEW_TYPE_USER -> UserViewHolder(inflater.inflate(UserViewHolder.layoutResourceId, parent, false))
            else -> LoadingProgressbarViewHolder(inflater.inflate(LoadingProgressbarViewHolder.layoutResourceId, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is LoadingProgressbarViewHolder) {
            holder.bind(true)
        } else if (holder is UserViewHolder) {
            val member = data.members[position]
            holder.bindGroupMemberForManagement(
                fullName = member.userFullName,
                verified = member.verified,
                avatarInfo = member.avatarInfo,
                highlightText = data.searchTerm,
                selected = member.role == MembershipRole.ADMIN,
                significantProperty = member.significantTextForManagement,
                onClick = { (member.user?.let { listener.onOpenProfile(it) }) },
                onActionClick = { listener.onToggleAdmin(member) }
            )

            // With 20 members and more to load, itemCount is 21, so binding positions 16 to 19
            // calls onBottomReached, once per bind.
            if (position >= itemCount - 5) {
                listener.onBottomReached()
            }
        }
    }

    override fun getItemCount(): Int {
        return (data.members.size) + (if (!data.allLoaded) 1 else 0)
    }

    fun invalidateMemberView(member: GroupMember) {
        // Found by equals on GroupMember, and the stored element is replaced so later binds show
        // the new value; a member not in the list is ignored.
        val index = data.members.indexOf(member)
        if (index >= 0) {
            data.members[index] = member
            notifyItemChanged(index)
        }
    }

    interface Listener {

        fun onBottomReached()

        fun onOpenProfile(user: User)

        fun onToggleAdmin(member: GroupMember)
    }

    companion object {

        private const val VIEW_TYPE_USER = 0
        private const val VIEW_TYPE_LOADING = 1
    }
}
