/*
 * Fills in the group-specific parts of the shared channel items adapter: the two section titles
 * and the rows for defined channels. All other row types are created and bound by the base class.
 */
package im.grouvi.app.adapters

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.adapters.holders.ChannelViewHolder
import im.grouvi.app.viewmodels.GroupsViewModel

class GroupsAdapter(private val viewModel: GroupsViewModel): AbstractChannelItemsAdapter(viewModel) {

    override val definedItemsTitle get() = App.s(R.string.main_groups_header_recommended)

    override val hiddenItemsTitle get() = App.s(R.string.main_groups_hidden_groups_title)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            typeDefinedItem ->
                ChannelViewHolder(inflater.inflate(ChannelViewHolder.layoutResourceId, parent, false),
                    { viewModel.onDefinedChannelClick(definedItemOffsetPosition(it)) })

            else -> super.onCreateViewHolder(parent, viewType)
        }
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        // The base class binds its own rows first; only ChannelViewHolder rows are handled here.
        super.onBindViewHolder(viewHolder, position)

        when {
            viewHolder is ChannelViewHolder ->
                viewHolder.bind(viewModel.definedChannels[definedItemOffsetPosition(position)])
        }
    }
}
