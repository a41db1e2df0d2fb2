/*
 * Shows UsersListViewModel's users in a RecyclerView and adds a footer row while loading is
 * unfinished. It pages by asking the view model for more as the user nears the end. Counts, types
 * and bound data are read from the view model on each call.
 */
package im.grouvi.app.adapters

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

import im.grouvi.app.R
import im.grouvi.app.adapters.holders.LoadingProgressbarViewHolder
import im.grouvi.app.adapters.holders.SearchInfoViewHolder
import im.grouvi.app.adapters.holders.UserViewHolder
import im.grouvi.app.ui.extensions.AvatarInfo
import im.grouvi.app.viewmodels.UsersListViewModel

class UsersListAdapter(private val viewModel: UsersListViewModel) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var typeUser = 0
    private val typeInfo = 1
    private val typeProgress = 2

    override fun getItemCount(): Int {
        // The single extra row exists only while allLoaded is false. Once it is true, there is no
        // footer, so footerText is never shown.
        return viewModel.users.size + if (viewModel.allLoaded) 0 else 1
    }

    override fun getItemViewType(position: Int): Int {
        return when {
            position < viewModel.users.size -> typeUser
            // A non-null footerText turns the trailing row into an info row instead of a spinner.
            viewModel.footerText != null -> typeInfo
            else -> typeProgress
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val context = parent.context
        val inflater = LayoutInflater.from(context)

        return when (viewType) {
            typeUser -> UserViewHolder(inflater.inflate(R.layout.view_holder_user_item, parent, false))
            typeInfo -> SearchInfoViewHolder(inflater.inflate(SearchInfoViewHolder.layoutResourceId, parent, false))
            else -> LoadingProgressbarViewHolder(inflater.inflate(LoadingProgressbarViewHolder.layoutResourceId, parent, false))
        }
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        if (viewHolder is UserViewHolder) {
            val user = viewModel.users[position]
            viewHolder.bindForDisplay(
                    fullName = user.fullName,
                    verified = user.verified,
                    avatarInfo = AvatarInfo(user.fullName, user.avatarThumb, user.id),
                    showCallIcon = !user.contactPhone.isNullOrEmpty(),
                    onClick = { viewModel.onUserClick(it) },
                    onActionClick = { viewModel.onPhoneClick(it) }
            )
        } else if (viewHolder is SearchInfoViewHolder) {
            viewModel.footerText?.let {
                viewHolder.bind(it)
            }
        }


        // Prefetching starts seven rows before the end. For example, 20 users not all loaded give
        // 21 rows, so binding position 14 or later calls loadMore, and it does so repeatedly while
        // scrolling there.
        if (position >= itemCount - 7) {
            viewModel.loadMore()
        }

    }
}
