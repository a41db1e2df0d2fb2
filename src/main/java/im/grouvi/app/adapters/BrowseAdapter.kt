/*
 * Lists browse results from BrowseViewModel as channel rows followed by one loading row while more
 * results remain, with sticky headers separating new groups from all others. Counts, view types
 * and headers are computed from viewModel.channels and browseData on every call, so the adapter
 * keeps no list of its own. Binding a row near the end asks the view model for the next page.
 */
package im.grouvi.app.adapters

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter
import im.grouvi.app.R
import im.grouvi.app.adapters.holders.ChannelViewHolder
import im.grouvi.app.adapters.holders.LoadingProgressbarViewHolder
import im.grouvi.app.adapters.holders.SectionHeaderViewHolder
import im.grouvi.app.entity.GroupChannel
import im.grouvi.app.viewmodels.BrowseViewModel

class BrowseAdapter(

        private val viewModel: BrowseViewModel

) : RecyclerView.Adapter<RecyclerView.ViewHolder>(),

        StickyRecyclerHeadersAdapter<SectionHeaderViewHolder> {
    private val typeChannel = 0
    private val typeProgress = 1

    /**
     * For example, 20 channels that are not all loaded give 21 rows, and position 20 is the
     * progress row.
     */
    override fun getItemCount(): Int = viewModel.channels.size + if (viewModel.allLoaded) 0 else 1

    override fun getItemViewType(position: Int): Int =
            if (position < viewModel.channels.size) typeChannel else typeProgress

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == typeChannel) {
            val view = inflater.inflate(ChannelViewHolder.layoutResourceId, parent, false)
            ChannelViewHolder(view, { viewModel.openChannel(it) })
        } else {
            val view = inflater.inflate(LoadingProgressbarViewHolder.layoutResourceId, parent, false)
            LoadingProgressbarViewHolder(view)
        }
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        if (viewHolder is ChannelViewHolder) {
            val channel = viewModel.channels[position]
            val keywordInfo = viewModel.browseData.keyword?.displayedKey ?: ""
            viewHolder.bind(channel, keywordInfo)
        }
        // With 21 rows, binding position 19 or 20 calls loadMore; this includes the progress row
        // and happens on every such bind, not just once.
        if (position >= itemCount - 2) viewModel.loadMore()
    }

    override fun getHeaderId(position: Int): Long {
        if (position < viewModel.channels.size) {
            // The first newGroupsCount channels share id 1 and the rest share id 2, so at most two
            // headers appear; the progress row gets -1 and shows no header.
            return if (position < viewModel.browseData.newGroupsCount) 1L else 2L
        } else {
            return -1L
        }
    }

    override fun onCreateHeaderViewHolder(parent: ViewGroup): SectionHeaderViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(SectionHeaderViewHolder.layoutResourceId, parent, false)
        return SectionHeaderViewHolder(view)
    }

    override fun onBindHeaderViewHolder(holder: SectionHeaderViewHolder, position: Int) {
        // Uses the same comparison as getHeaderId, so id 1 gets the "new" title and id 2 the "all"
        // title.
        val resource =
                if (position < viewModel.browseData.newGroupsCount) R.string.chat_search_header_new
                else R.string.chat_search_header_all
        holder.bindView(resource)
    }
}
