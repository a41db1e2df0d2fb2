/*
 * Lists users for contact management, reading users, the search query, and the selected and
 * in-progress ids straight from the view model. A trailing progress row is shown while allLoaded
 * is false. Each user row highlights the query, shows a subtitle from the description or the
 * last-seen text, and passes taps and action taps back to the view model.
 */
package im.grouvi.app.adapters

import android.support.v7.widget.RecyclerView
import android.text.Spannable
import android.text.SpannableString
import android.view.LayoutInflater
import android.view.ViewGroup

import im.grouvi.app.Theme
import im.grouvi.app.adapters.holders.LoadingProgressbarViewHolder
import im.grouvi.app.adapters.holders.UserViewHolder
import im.grouvi.app.entity.User
import im.grouvi.app.helpers.LayoutHelper
import im.grouvi.app.helpers.UserHelper
import im.grouvi.app.ui.emoji.EmojiManager
import im.grouvi.app.ui.extensions.AvatarInfo
import im.grouvi.app.viewmodels.ManageAppContactsViewModel

class ManageAppContactsAdapter(
    private val viewModel: ManageAppContactsViewModel
): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val typeUser = 0
    private val typeProgress = 1

    override fun getItemCount(): Int {
        // For example, 10 users not all loaded give 11 items, the last being the progress row at
        // position 10.
        return viewModel.users.size + (if (viewModel.allLoaded) 0 else 1)
    }

    override fun getItemViewType(position: Int): Int {
        return if (position < viewModel.users.size) {
            typeUser
        } else {
            typeProgress
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            typeUser -> UserViewHolder(inflater.inflate(UserViewHolder.layoutResourceId, parent, false))
            else -> LoadingProgressbarViewHolder(inflater.inflate(LoadingProgressbarViewHolder.layoutResourceId, parent, false))
        }
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        // Only user rows are filled in; the progress row is shown as inflated.
        when (viewHolder) {
            is UserViewHolder -> {
                val user = viewModel.users[position]
                viewHolder.bindForManagement(
                    fullName = user.fullName,
                    verified = user.verified,
                    highlightText = viewModel.query,
                    subtitleText = getSubtitleText(user, viewModel.query),
                    appLabel = UserHelper.getExternalAppLabel(user.appId, user.appLabel),
                    avatarInfo = AvatarInfo(
                        title = user.fullName,
                        avatarThumb = user.avatarThumb,
                        id = user.id
                    ),
                    selected = viewModel.selectedUserIds.contains(user.id),
                    inProgress = viewModel.processingUserIds.contains(user.id),
                    onClick = { viewModel.openUser(it) },
                    onActionClick = { viewModel.toggleUser(it) }
                )
            }
        }
    }

    private fun getSubtitleText(user: User, highlightText: String?): Spannable? {
        // Authored description has higher priority than last seen.
        val description = user.description
        // Returns null when the description is blank and no last-seen text exists.
        return if (description.isNullOrBlank()) {
            user.lastSeenString?.let { SpannableString(it) }
        } else {
            // The highlighted description gets its emoji replaced in place, and apply returns that
            // same spannable as the subtitle.
            LayoutHelper.getHighlightedSpannable(description, highlightText = highlightText).apply {
                EmojiManager.replaceEmoji(this, Theme.textPaint)
            }
        }
    }
}
