/*
 * Lists post search results from PostSearchViewModel, followed by one footer row. That row shows
 * the view model's footer text if there is any and a progress row otherwise. Counts, types and
 * bound data are read from the view model on every call. Tapping a result calls openPost, and
 * binding rows near the end calls loadMore.
 */
package im.grouvi.app.adapters

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

import im.grouvi.app.R
import im.grouvi.app.adapters.holders.LoadingProgressbarViewHolder
import im.grouvi.app.adapters.holders.PostSearchViewHolder
import im.grouvi.app.adapters.holders.SearchInfoViewHolder
import im.grouvi.app.viewmodels.PostSearchViewModel

class PostSearchAdapter(private val viewModel: PostSearchViewModel) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var typePost: Int = 0b000
    private val typeInfo = 0b001
    private val typeProgress = 0b010

    override fun getItemCount(): Int {
        // The footer row is dropped only when everything is loaded and no footer text is set; 10
        // posts that are not all loaded give 11 rows.
        return viewModel.posts.size + if (viewModel.allLoaded && viewModel.footerText == null) 0 else 1
    }

    override fun getItemViewType(position: Int): Int {
        return if (position < viewModel.posts.size) {
            typePost
        } else if (viewModel.footerText != null) {
            typeInfo
        } else {
            typeProgress
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == typePost) {
            PostSearchViewHolder(inflater.inflate(R.layout.view_holder_post_search, parent, false), { viewModel.openPost(it) })
        } else if (viewType == typeInfo) {
            SearchInfoViewHolder(inflater.inflate(SearchInfoViewHolder.layoutResourceId, parent, false))
        } else {
            LoadingProgressbarViewHolder(inflater.inflate(LoadingProgressbarViewHolder.layoutResourceId, parent, false))
        }
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        if (viewHolder is PostSearchViewHolder) {
            val entry = viewModel.posts[position]
            viewHolder.bind(entry, viewModel.query)
        } else if (viewHolder is SearchInfoViewHolder) {
            viewModel.footerText?.let { viewHolder.bind(it) }
        }

        // Load the next page when close to the end of the list
        if (position >= itemCount - 2) {
            // This runs for every row type, the footer included: with 11 rows, binding position 9
            // or 10 calls loadMore, while a progress holder gets no data bound.
            viewModel.loadMore()
        }
    }
}
