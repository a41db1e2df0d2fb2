/*
 * Lists search results in one RecyclerView with sticky section headers: filteredJoinedDirectItems
 * come first, then users, then an optional footer. Every position is mapped against the live
 * counts in UserExploreViewModel, and the users section is offset by the number of joined items.
 * Binding near the end of the list asks the view model to load more. The header methods give one
 * shared header to everything after the joined items.
 */
package im.grouvi.app.adapters

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter

import im.grouvi.app.R
import im.grouvi.app.adapters.holders.ChannelItemViewHolder
import im.grouvi.app.adapters.holders.LoadingProgressbarViewHolder
import im.grouvi.app.adapters.holders.SearchInfoViewHolder
import im.grouvi.app.adapters.holders.SectionHeaderViewHolder
import im.grouvi.app.adapters.holders.UserViewHolder
import im.grouvi.app.ui.extensions.AvatarInfo
import im.grouvi.app.viewmodels.UserExploreViewModel

class UserSearchAdapter(private val viewModel: UserExploreViewModel) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>(),
        StickyRecyclerHeadersAdapter<SectionHeaderViewHolder> {

    private var typeChannelItem = 0
    private val typeUser = 1
    private val typeInfo = 2
    private val typeProgress = 3

    override fun getItemCount(): Int {
        // A footer row exists while the search is not fully loaded or whenever footerText is set.
        // For example, 2 joined items, 5 users and searchAllLoaded false give 8 rows.
        return viewModel.filteredJoinedDirectItems.size +
                viewModel.users.size +
                if (!viewModel.searchAllLoaded || viewModel.footerText != null) 1 else 0
    }

    override fun getItemViewType(position: Int): Int {
        return when {
            position < viewModel.filteredJoinedDirectItems.size -> typeChannelItem
            position < viewModel.filteredJoinedDirectItems.size + viewModel.users.size -> typeUser
            viewModel.footerText != null -> typeInfo
            else -> typeProgress
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val context = parent.context
        val inflater = LayoutInflater.from(context)

        return when (viewType) {
            typeChannelItem -> ChannelItemViewHolder(
                    inflater.inflate(ChannelItemViewHolder.contentResourceId, parent, false),
                    { viewModel.openItem(it) }
            )

            typeUser ->
                UserViewHolder(inflater.inflate(R.layout.view_holder_user_item, parent, false))

            typeInfo ->
                SearchInfoViewHolder(
                        inflater.inflate(SearchInfoViewHolder.layoutResourceId, parent, false)
                )

            else -> LoadingProgressbarViewHolder(
                    inflater.inflate(LoadingProgressbarViewHolder.layoutResourceId, parent, false)
            )
        }
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        if (viewHolder is ChannelItemViewHolder) {
            viewHolder.bind(viewModel.filteredJoinedDirectItems[position], false, searchTerm = viewModel.query)
        } else if (viewHolder is UserViewHolder) {
            // Users start after the joined items, so with 2 joined items, adapter position 4 reads
            // users[2].
            val user = viewModel.users[position - viewModel.filteredJoinedDirectItems.size]
            viewHolder.bindForDisplay(
                    fullName = user.fullName,
                    verified = user.verified,
                    avatarInfo = AvatarInfo(user.fullName, user.avatarThumb, user.id),
                    showCallIcon = !user.contactPhone.isNullOrEmpty(),
                    onClick = { viewModel.openUser(it - viewModel.filteredJoinedDirectItems.size) },
                    onActionClick = { viewModel.onPhoneClick(it - viewModel.filteredJoinedDirectItems.size) }
            )
        } else if (viewHolder is SearchInfoViewHolder) {
            viewModel.footerText?.let {
                viewHolder.bind(it)
            }
        }

        // Binding either of the last two rows requests more results. With 8 rows that is positions
        // 6 and 7, and every such bind, rebinds included, calls loadMore again.
        if (position >= itemCount - 2) {
            viewModel.loadMore()
        }

    }

    override fun getHeaderId(position: Int): Long {
        // Joined items get id -1, which the sticky-headers library treats as having no header.
        // Users and the footer all share id 1, so they sit under a single header.
        return if (position < viewModel.filteredJoinedDirectItems.size) -1 else 1
    }

    override fun onCreateHeaderViewHolder(parent: ViewGroup): SectionHeaderViewHolder =
            SectionHeaderViewHolder(LayoutInflater.from(parent.context).inflate(SectionHeaderViewHolder.layoutResourceId, parent, false))

    override fun onBindHeaderViewHolder(holder: SectionHeaderViewHolder, position: Int) {
        // Every position gets the same title, because only one non-negative header id exists.
        holder.bindView(R.string.main_contacts_search_all_contacts)
    }
}
