/*
 * Feeds the group explore list from one view model. Explore items come first, then an optional
 * header and the channel keywords. A single trailing row is added while not all data is loaded,
 * showing either info text or a progress bar. getItemViewType and onBindViewHolder both derive row
 * kinds from the same position ranges. Binding near the end requests more keywords.
 */
package im.grouvi.app.adapters

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

import im.grouvi.app.R
import im.grouvi.app.adapters.holders.ExploreItemViewHolder
import im.grouvi.app.adapters.holders.ExploreSectionHeaderViewHolder
import im.grouvi.app.adapters.holders.LoadingProgressbarViewHolder
import im.grouvi.app.adapters.holders.SearchInfoViewHolder
import im.grouvi.app.viewmodels.GroupExploreViewModel

class GroupExploreAdapter(private val viewModel: GroupExploreViewModel) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var typeExploreItem: Int = 0
    private val typeHeader = 1
    private val typeChannelKeyword = 2
    private val typeInfo = 3
    private val typeProgress = 4

    /**
     * The header row exists only when there is at least one keyword.
     */
    private val countHeader: Int
        get() = if (viewModel.exploreKeywords.size > 0) 1 else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val vh: RecyclerView.ViewHolder
        if (viewType == typeExploreItem) {
            // Explore items pass their adapter position straight through, because they start at
            // position 0.
            vh = ExploreItemViewHolder(inflater.inflate(ExploreItemViewHolder.layoutResourceId, parent, false)) { position ->
                viewModel.openExploreItem(position)
            }
        } else if (viewType == typeHeader) {
            vh = ExploreSectionHeaderViewHolder(inflater.inflate(ExploreSectionHeaderViewHolder.layoutResourceId, parent, false))
        } else if (viewType == typeChannelKeyword) {
            vh = ExploreItemViewHolder(inflater.inflate(ExploreItemViewHolder.layoutResourceId, parent, false)) { position ->
                viewModel.openChannelKeyword(position - countHeader - viewModel.exploreItems.size)
            }
        } else if (viewType == typeInfo) {
            vh = SearchInfoViewHolder(inflater.inflate(SearchInfoViewHolder.layoutResourceId, parent, false))
        } else {
            vh = LoadingProgressbarViewHolder(inflater.inflate(LoadingProgressbarViewHolder.layoutResourceId, parent, false))
        }
        return vh
    }

    override fun getItemCount(): Int {
        // Take 3 items, 2 keywords and allLoaded false: the count is 3+1+2+1 = 7. Positions 0-2
        // are items, 3 is the header, 4-5 are keywords and 6 is the trailing row.
        return viewModel.exploreItems.size + countHeader + viewModel.exploreKeywords.size + if (!viewModel.allLoaded) 1 else 0
    }

    override fun getItemViewType(position: Int): Int {
        if (position < viewModel.exploreItems.size) {
            return typeExploreItem
        }
        if (position == viewModel.exploreItems.size && countHeader > 0) {
            return typeHeader
        }
        if (position < viewModel.exploreItems.size + viewModel.exploreKeywords.size + countHeader) {
            return typeChannelKeyword
        }
        // The trailing row only exists while allLoaded is false. Within it, a non-null footerText
        // chooses the info row over the spinner.
        return if (viewModel.footerText != null) typeInfo else typeProgress
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Keyword and item rows share one holder class, so position decides which list supplies
        // the data.
        if (holder is ExploreItemViewHolder && position < viewModel.exploreItems.size) {
            val item = viewModel.exploreItems[position]
            holder.bind(item)
        } else if (holder is ExploreItemViewHolder && position < viewModel.exploreItems.size + viewModel.exploreKeywords.size + countHeader) {
            val item = viewModel.exploreKeywords[position - viewModel.exploreItems.size - countHeader]
            holder.bind(item)
        } else if (holder is ExploreSectionHeaderViewHolder) {
            holder.bindView(R.string.main_groups_search_header_topics)
        } else if (holder is SearchInfoViewHolder) {
            viewModel.footerText?.let {
                holder.bind(it)
            }
        }
        // The last two positions both trigger loading. With 7 rows, binding position 5 or 6 calls
        // loadMoreKeywords.
        if (position >= itemCount - 2) {
            viewModel.loadMoreKeywords()
        }
    }
}
