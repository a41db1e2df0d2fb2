/*
 * Shows one banned group member as a row with a name and avatar, and reports taps to a listener by
 * list position.
 */
package im.grouvi.app.adapters.holders

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

import im.grouvi.app.R
import im.grouvi.app.entity.BannedGroupMember
import im.grouvi.app.ui.extensions.UserAvatarView

class GroupSpamBlockedMemberViewHolder(
        itemView: View,
        private val listener: Listener
): RecyclerView.ViewHolder(itemView), View.OnClickListener {

    private val memberNameTextView = itemView.findViewById<TextView>(R.id.name_text)
    private val memberPictureImageView = itemView.findViewById<UserAvatarView>(R.id.member_avatar)

    init {
        // The holder itself handles row clicks, so the listener is set once here rather than on
        // each bind.
        itemView.setOnClickListener(this)
    }

    fun bind(bannedMember: BannedGroupMember) {
        memberNameTextView.text = bannedMember.userFullName
        memberPictureImageView.load(bannedMember)
    }

    override fun onClick(v: View) {
        // adapterPosition is read at tap time, so it reflects moves since bind; it can be
        // RecyclerView.NO_POSITION (-1) if the row is no longer bound.
        listener.onSpamBlockedUserClick(adapterPosition)
    }

    interface Listener {
        fun onSpamBlockedUserClick(position: Int)
    }

    companion object {
        val layoutResourceId = R.layout.group_spam_blocked_member_element
    }
}
