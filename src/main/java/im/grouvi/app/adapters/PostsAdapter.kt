/*
 * Shows posts from PostsViewModel, with two ad slots at positions chosen by the view model's ads
 * provider and a progress row at the end while more posts remain. Adapter positions go unchanged
 * to the view model, which decides whether a post exists there, so ad rows share the view model's
 * position space. Taps on a post or on its more button go back to the view model.
 */
package im.grouvi.app.adapters

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

import im.grouvi.app.R
import im.grouvi.app.adapters.holders.AdHolder
import im.grouvi.app.adapters.holders.LoadingProgressbarViewHolder
import im.grouvi.app.adapters.holders.PostPreviewViewHolder
import im.grouvi.app.viewmodels.PostsViewModel

class PostsAdapter(private val viewModel: PostsViewModel) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val typePostItem: Int = 0b001
    private val typeProgress: Int = 0b010
    private val typeAdFirst: Int = 0b011
    private val typeAdSecond: Int = 0b100

    override fun getItemCount(): Int {
        return viewModel.numberOfAllItems + if (!viewModel.allLoaded) 1 else 0
    }

    override fun getItemViewType(position: Int): Int {
        return when {
            // Ad positions are checked before posts, so if a position holds both an ad slot and a
            // post, the ad is shown.
            viewModel.adsProvider.firstAdPosition == position -> typeAdFirst
            viewModel.adsProvider.secondAdPosition == position -> typeAdSecond
            viewModel.hasPostAtPosition(position) -> typePostItem
            else -> typeProgress
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            // Each ad slot has its own view type, so RecyclerView only reuses an ad holder for the
            // same slot, and the unit id given here still matches.
            typeAdFirst -> {
                AdHolder(inflater.inflate(R.layout.view_holder_ad, parent, false), viewModel.adsProvider.firstAdUnitId)
            }
            typeAdSecond -> {
                AdHolder(inflater.inflate(R.layout.view_holder_ad, parent, false), viewModel.adsProvider.secondAdUnitId)
            }
            typePostItem -> {
                PostPreviewViewHolder(
                        inflater.inflate(R.layout.view_holder_post_preview, parent, false),
                        { viewModel.onPostClick(it) },
                        { viewModel.onMoreButtonClick(it) }
                )
            }
            else -> {
                LoadingProgressbarViewHolder(inflater.inflate(LoadingProgressbarViewHolder.layoutResourceId, parent, false))
            }
        }
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        if (viewHolder is PostPreviewViewHolder) {
            val entry = viewModel.getPostAtPosition(position)
            entry?.let { viewHolder.bind(it, viewModel.isNewPost(it)) }
        }
        // Load the next page when close to the end of the list
        if (position >= itemCount - 5) {
            // The threshold of 5 applies to every row, ads included; with 30 rows, binding each of
            // positions 25 to 29 calls loadMore.
            viewModel.loadMore()
        }
    }
}
