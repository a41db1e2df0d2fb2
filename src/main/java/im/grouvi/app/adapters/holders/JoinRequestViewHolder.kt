/*
 * Shows a pending join request as the user's name, avatar and request time, with accept and reject
 * buttons. Each tap becomes a position-based callback: the user area calls onUserClick, and the
 * buttons call onProcess with true or false. Binding with inProgress true hides both buttons and
 * shows the progress view, which keeps a request from being answered twice while it runs.
 */
package im.grouvi.app.adapters.holders

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import im.grouvi.app.R
import im.grouvi.app.entity.JoinRequest
import im.grouvi.app.helpers.DateHelper
import im.grouvi.app.ui.extensions.UserAvatarView

class JoinRequestViewHolder(
    itemView: View,
    private val onUserClick: ((Int) -> Unit),
    private val onProcess: (position: Int, accept: Boolean) -> Unit
) : RecyclerView.ViewHolder(itemView) {

    private val userWrapper: View = itemView.findViewById(R.id.group_wrapper)
    private val userAvatarView: UserAvatarView = itemView.findViewById(R.id.avatar)
    private val userNameTextView: TextView = itemView.findViewById(kg.jia.R.id.username)
    private val subtitleTextView: TextView = itemView.findViewById(R.id.subtitle)
    private val acceptButton: ImageView = itemView.findViewById(R.id.accept_button)
    private val rejectButton: ImageView = itemView.findViewById(R.id.reject_button)
    private val progressView: View = itemView.findViewById(kg.jia.R.id.progress_bar)

    init {
        // Each callback passes adapterPosition as read at tap time, so the receiver must map it to
        // the current item; it may be NO_POSITION for a row being removed.
        acceptButton.setOnClickListener { onProcess(adapterPosition, true) }
        rejectButton.setOnClickListener { onProcess(adapterPosition, false) }
        userWrapper.setOnClickListener { onUserClick(adapterPosition) }
    }

    fun bindView(request: JoinRequest, inProgress: Boolean) {
        userNameTextView.text = request.user.fullName
        userAvatarView.load(request.user)
        // A null requestedAt leaves the subtitle empty; otherwise the time is formatted with the
        // last-seen date formatter.
        subtitleTextView.text = request.requestedAt?.let {
            DateHelper.getFormattedDateForLastSeen(it)
        }
        acceptButton.visibility = if (inProgress) View.GONE else View.VISIBLE
        rejectButton.visibility = if (inProgress) View.GONE else View.VISIBLE
        progressView.visibility = if (inProgress) View.VISIBLE else View.GONE
    }

    companion object {
        val layoutResourceId = R.layout.view_holder_join_request
    }
}
