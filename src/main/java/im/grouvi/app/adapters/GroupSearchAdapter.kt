/*
 * Lays out group search results as one flat list: joined items first, then found channels, then at
 * most one footer row showing either info text or a loading spinner. Row types come from position
 * ranges against the view model's two lists, so counting, typing and binding must all use the same
 * offsets. Binding a row near the end asks the view model for more results, and a sticky header
 * covers every row after the joined items.
 */
package im.grouvi.app.adapters

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter

import im.grouvi.app.R
import im.grouvi.app.adapters.holders.ChannelItemViewHolder
import im.grouvi.app.adapters.holders.ChannelViewHolder
import im.grouvi.app.adapters.holders.LoadingProgressbarViewHolder
import im.grouvi.app.adapters.holders.SearchInfoViewHolder
import im.grouvi.app.adapters.holders.SectionHeaderViewHolder
import im.grouvi.app.viewmodels.GroupSearchViewModel

class GroupSearchAdapter(private val viewModel: GroupSearchViewModel):
    RecyclerView.Adapter<RecyclerView.ViewHolder>(),
    StickyRecyclerHeadersAdapter<SectionHeaderViewHolder> {

    private val typeChannelItem = 0
    private val typeChannel = 1
    private val typeInfo = 2
    private val typeProgress = 3

    /**
     * The footer row is left out only when everything is loaded and there is no footer text.
     * Example: 3 joined items, 2 channels, not all loaded gives 3 + 2 + 1 = 6 rows.
     */
    override fun getItemCount() = viewModel.filteredJoinedItems.size + viewModel.channels.size +
        if (viewModel.allLoaded && viewModel.footerText == null) 0 else 1

    override fun getItemViewType(position: Int): Int {
        return when {
            position < viewModel.filteredJoinedItems.size ->
                typeChannelItem
            position < viewModel.filteredJoinedItems.size + viewModel.channels.size ->
                typeChannel
            // Reached only for the footer row; info text takes priority over the spinner even
            // while loading.
            viewModel.footerText != null ->
                typeInfo
            else ->
                typeProgress
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            typeChannelItem ->
                ChannelItemViewHolder(inflater.inflate(ChannelItemViewHolder.contentResourceId, parent, false),
                    { viewModel.openItem(it) })

            typeChannel ->
                ChannelViewHolder(inflater.inflate(ChannelViewHolder.layoutResourceId, parent, false),
                    { viewModel.openChannel(it) })

            typeInfo ->
                SearchInfoViewHolder(inflater.inflate(SearchInfoViewHolder.layoutResourceId, parent, false))

            else ->
                LoadingProgressbarViewHolder(inflater.inflate(LoadingProgressbarViewHolder.layoutResourceId, parent, false))
        }
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        when {
            viewHolder is ChannelItemViewHolder ->
                viewHolder.bind(viewModel.filteredJoinedItems[position], false, viewModel.query)

            viewHolder is ChannelViewHolder ->
                viewHolder.bind(viewModel.channels[position - viewModel.filteredJoinedItems.size],
                                viewModel.query)

            viewHolder is SearchInfoViewHolder ->
                viewModel.footerText?.let { viewHolder.bind(it) }
        }

        // Binding either of the last two rows triggers paging. With 6 rows, binding position 4 or
        // 5 calls loadMore.
        if (position >= itemCount - 2) {
            viewModel.loadMore()
        }
    }

    /**
     * Joined items get -1 and every later row shares id 1, so channels and the footer sit under
     * one header.
     */
    override fun getHeaderId(position: Int): Long {
        return if (position >= viewModel.filteredJoinedItems.size) {
            1
        } else {
            -1
        }
    }

    override fun onCreateHeaderViewHolder(parent: ViewGroup): SectionHeaderViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return SectionHeaderViewHolder(inflater.inflate(SectionHeaderViewHolder.layoutResourceId, parent, false))
    }

    override fun onBindHeaderViewHolder(holder: SectionHeaderViewHolder, position: Int) {
        // The header text is fixed, whatever the position.
        holder.bindView(R.string.main_groups_search_all)
    }
}
