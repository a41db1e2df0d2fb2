/*
 * Renders the view model's filterItems directly, keeping no copy, so the row count is read from
 * the view model each time. A tap on a row calls loadMessagesByFilter with that row's position.
 * Binding runs only for holders that are ExploreItemViewHolder instances.
 */
package im.grouvi.app.adapters

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import im.grouvi.app.R
import im.grouvi.app.adapters.holders.ChatFilterItemViewHolder
import im.grouvi.app.adapters.holders.ExploreItemViewHolder
import im.grouvi.app.viewmodels.BaseSearchMessagesViewModel

class SearchMessageFiltersAdapter(private val viewModel: BaseSearchMessagesViewModel) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val typeFilterItem = 0

    override fun getItemCount() = viewModel.filterItems.size

    override fun getItemViewType(position: Int): Int {
        return typeFilterItem
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return ChatFilterItemViewHolder(inflater.inflate(
                R.layout.view_holder_explore_item, parent, false)) { position ->
            viewModel.loadMessagesByFilter(position)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as? ExploreItemViewHolder)?.let {
            // Skips binding when the position is past the end of filterItems at bind time, leaving
            // that row's previous content.
            if(position < viewModel.filterItems.size) {
                val exploreItem = viewModel.filterItems[position]
                it.bind(exploreItem)
            }
        }
    }
}
