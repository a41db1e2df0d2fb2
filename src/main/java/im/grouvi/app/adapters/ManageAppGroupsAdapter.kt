/*
 * Shows the view model's channels as rows in a RecyclerView, followed by one loading row while the
 * view model reports that not everything is loaded. Row count, row type and row contents are all
 * read live from the view model, so the adapter keeps no copy of the list. Channel rows get
 * holders wired to the view model's open and toggle actions; the loading row is inflated but never
 * bound.
 */
package im.grouvi.app.adapters

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import im.grouvi.app.adapters.holders.ChannelViewHolder
import im.grouvi.app.adapters.holders.LoadingProgressbarViewHolder
import im.grouvi.app.viewmodels.ManageAppGroupsViewModel

class ManageAppGroupsAdapter(
        private val viewModel: ManageAppGroupsViewModel
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var typeChannel = 0
    private val typeProgress = 1

    override fun getItemCount(): Int {
        // Example: 5 channels with loading unfinished gives 6 rows, and the extra last row (index
        // 5) is the loading row.
        return viewModel.getChannels().size + if (!viewModel.getAllLoaded()) 1 else 0
    }

    override fun getItemViewType(position: Int): Int {
        // Any position past the channel list is the loading row, which getItemCount only adds
        // while loading is unfinished.
        if (position < viewModel.getChannels().size) {
            return typeChannel
        }
        return typeProgress
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        val viewHolder: RecyclerView.ViewHolder
        if (viewType == typeChannel) {
            val view = inflater.inflate(
                    ChannelViewHolder.layoutResourceId,
                    parent,
                    false
            )
            // Clicks go straight to the view model through bound function references, so the
            // adapter handles no events itself.
            viewHolder = ChannelViewHolder(view, viewModel::openChannel, viewModel::toggleChannel)
        } else {
            val view = inflater.inflate(
                    LoadingProgressbarViewHolder.layoutResourceId,
                    parent,
                    false
            )
            viewHolder = LoadingProgressbarViewHolder(view)
        }

        return viewHolder
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        // Only channel rows are bound, and position indexes the channel list directly; that holds
        // because getItemViewType gives the channel type only below the list size.
        if (viewHolder is ChannelViewHolder) {
            val channel = viewModel.getChannels()[position]
            viewHolder.bind(
                    channel,
                    viewModel.selectedChannelIds.contains(channel.id),
                    viewModel.processingChannelIds.contains(channel.id)
            )
        }
    }
}
