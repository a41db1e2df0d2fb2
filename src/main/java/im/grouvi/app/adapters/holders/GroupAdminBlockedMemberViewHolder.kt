/*
 * Binds one banned member row of a group admin list and forwards row taps and edit-icon taps to a
 * Listener. Each bind fills in the member's name and avatar, who banned them and until when, and
 * sets both click listeners again. An in-progress flag swaps the edit icon for a progress bar.
 */
package im.grouvi.app.adapters.holders

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.entity.BannedGroupMember
import im.grouvi.app.helpers.DateHelper
import im.grouvi.app.ui.extensions.UserAvatarView

class GroupAdminBlockedMemberViewHolder(itemView: View, private val listener: Listener) : RecyclerView.ViewHolder(itemView) {
    private val memberNameTextView: TextView = itemView.findViewById(R.id.name_text)
    private val bannedBy: TextView = itemView.findViewById(R.id.banned_by)
    private val bannedUntil: TextView = itemView.findViewById(R.id.ban_until_date)
    private val editIcon: View = itemView.findViewById(R.id.edit_icon)
    private val memberPictureImageView: UserAvatarView = itemView.findViewById(R.id.member_avatar)
    private val memberWrapper: View = itemView.findViewById(R.id.member_wrapper)
    private val progressView: View = itemView.findViewById(kg.jia.R.id.progress_bar)

    fun bind(bannedMember: BannedGroupMember, inProgress: Boolean) {
        // A null unbanAt means the ban has no end date and shows the forever string. Otherwise
        // DateHelper.getPeriod formats the date.
        if (bannedMember.unbanAt != null) {
            bannedUntil.text = DateHelper.getPeriod(bannedMember.unbanAt)
        } else {
            bannedUntil.text = App.s(R.string.group_chat_reported_messages_forever)
        }
        bannedBy.text = App.instance.getString(R.string.by_name, bannedMember.bannerName)
        memberNameTextView.text = bannedMember.userFullName
        memberPictureImageView.load(bannedMember)

        // Both listeners read adapterPosition when tapped, not when bound, so they report the
        // holder's position at tap time.
        memberWrapper.setOnClickListener {
            listener.onAdminBlockedUserClick(adapterPosition)
        }
        editIcon.setOnClickListener {
            listener.onButtonClick(adapterPosition)
        }

        // While in progress the edit icon is gone and cannot be tapped until a later bind passes
        // inProgress=false.
        if (inProgress) {
            editIcon.visibility = View.GONE
            progressView.visibility = View.VISIBLE
        } else {
            editIcon.visibility = View.VISIBLE
            progressView.visibility = View.GONE
        }
    }


    interface Listener {
        fun onAdminBlockedUserClick(position: Int)
        fun onButtonClick(position: Int)
    }

    companion object {
        val layoutResourceId = R.layout.group_admin_blocked_member_element
    }
}
