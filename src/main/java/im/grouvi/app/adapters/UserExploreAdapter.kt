/*
 * Feeds a RecyclerView from UserExploreViewModel. Its exploreItems become rows, followed by at
 * most one footer row, which shows footerText when set and a progress indicator otherwise. Count,
 * type and binding all read the view model live on every call, so they stay consistent only if the
 * view model changes together with adapter notifications.
 */
package im.grouvi.app.adapters

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

import im.grouvi.app.R
import im.grouvi.app.adapters.holders.ExploreItemViewHolder
import im.grouvi.app.adapters.holders.LoadingProgressbarViewHolder
import im.grouvi.app.adapters.holders.SearchInfoViewHolder
import im.grouvi.app.viewmodels.UserExploreViewModel

class UserExploreAdapter(private val viewModel: UserExploreViewModel) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var typeExploreItem = 0
    private val typeInfo = 1
    private val typeProgress = 2

    override fun getItemCount(): Int {
        // One footer row is added unless there are items and no footerText. For example, 3 items
        // with a null footerText give 3 rows, while 0 items with a null footerText give 1 progress
        // row.
        return viewModel.exploreItems.size + if (viewModel.exploreItems.size > 0 && viewModel.footerText == null) 0 else 1
    }

    override fun getItemViewType(position: Int): Int {
        return when {
            position < viewModel.exploreItems.size -> typeExploreItem
            viewModel.footerText != null -> typeInfo
            else -> typeProgress
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val context = parent.context
        val inflater = LayoutInflater.from(context)

        return when (viewType) {
            typeExploreItem -> ExploreItemViewHolder(inflater.inflate(R.layout.view_holder_explore_item, parent, false)) {
                viewModel.onExploreItemClick(it)
            }
            typeInfo -> SearchInfoViewHolder(inflater.inflate(SearchInfoViewHolder.layoutResourceId, parent, false))
            else -> LoadingProgressbarViewHolder(inflater.inflate(LoadingProgressbarViewHolder.layoutResourceId, parent, false))
        }
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        if (viewHolder is ExploreItemViewHolder) {
            viewHolder.bind(viewModel.exploreItems[position])
        } else if (viewHolder is SearchInfoViewHolder) {
            // Progress rows need no binding, and the info row is bound only while footerText is
            // non-null.
            viewModel.footerText?.let {
                viewHolder.bind(it)
            }
        }
    }
}
