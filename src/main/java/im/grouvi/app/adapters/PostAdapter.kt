/*
 * Lays out a post as a vertical list: a header at position 0, one row per block or ad from the
 * view model, an optional author footer, and a trailing progress row while loading. Each block
 * position is shifted by one to skip the header. So adapter position p reads view-model index p -
 * 1, both when choosing the view type and when binding. Block rows are PostBlockHolder views whose
 * kind follows the class of the drawer at that index, and they are unbound when recycled.
 */
package im.grouvi.app.adapters

import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.ViewGroup

import im.grouvi.app.R
import im.grouvi.app.adapters.holders.AdHolder
import im.grouvi.app.adapters.holders.LoadingCenteredProgressbarViewHolder
import im.grouvi.app.adapters.holders.PostFooterHolder
import im.grouvi.app.adapters.holders.PostHeaderHolder
import im.grouvi.app.entity.post.drawer.PostBlockImageAttachmentDrawer
import im.grouvi.app.entity.post.drawer.PostBlockImagePreviewAttachmentDrawer
import im.grouvi.app.entity.post.drawer.PostBlockVideoPreviewAttachmentDrawer
import im.grouvi.app.entity.Post
import im.grouvi.app.ui.extensions.PostBlockImageView
import im.grouvi.app.ui.extensions.PostBlockPreviewImageView
import im.grouvi.app.ui.extensions.PostBlockTextView
import im.grouvi.app.ui.extensions.PostBlockVideoView
import im.grouvi.app.ui.extensions.PostBlockView
import im.grouvi.app.viewmodels.PostViewModel

class PostAdapter(private val viewModel: PostViewModel, private val postBlockViewListener: PostBlockTextView.Listener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var post: Post? = null

    /**
     * These ids are matched only within this adapter; onCreateViewHolder falls back to a progress
     * row for any unknown one.
     */
    private val viewTypeHeader: Int = 1
    private val viewTypeTextBlock: Int = 2
    private val viewTypeImageBlock: Int = 3
    private val viewTypeProgress: Int = 4
    private val viewTypeAuthor: Int = 5
    private val viewTypePreviewImageBlock: Int = 6
    private val viewTypePreviewVideoBlock: Int = 7
    private val typeAdFirst: Int = 8
    private val typeAdSecond: Int = 9

    private fun getNumberOfPostItems(): Int {
        // Example: five block and ad items plus an author give 7 rows (header, indices 0 to 4,
        // footer); with no post the count is 0.
        return post?.let { viewModel.numberOfAllItems + if (hasAuthor) 2 else 1 } ?: 0
    }

    private val hasAuthor: Boolean
        get() = !TextUtils.isEmpty(post?.article?.author)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            typeAdFirst -> AdHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_holder_ad, parent, false), viewModel.adsProvider.firstAdUnitId)
            typeAdSecond -> AdHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_holder_ad, parent, false), viewModel.adsProvider.secondAdUnitId)
            viewTypeHeader -> PostHeaderHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_holder_post_header, parent, false))
            viewTypeTextBlock -> PostBlockHolder(PostBlockTextView(parent.context, postBlockViewListener))
            viewTypeImageBlock -> PostBlockHolder(PostBlockImageView(parent.context, parent, viewModel))
            viewTypePreviewImageBlock -> PostBlockHolder(PostBlockPreviewImageView(parent.context, parent, viewModel))
            viewTypePreviewVideoBlock -> PostBlockHolder(PostBlockVideoView(parent.context, parent, viewModel))
            viewTypeAuthor -> PostFooterHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_holder_post_footer, parent, false))
            viewTypeProgress -> LoadingCenteredProgressbarViewHolder(LayoutInflater.from(parent.context).inflate(LoadingCenteredProgressbarViewHolder.getLayoutResourceId(), parent, false))
            else -> LoadingCenteredProgressbarViewHolder(LayoutInflater.from(parent.context).inflate(LoadingCenteredProgressbarViewHolder.getLayoutResourceId(), parent, false))
        }
    }

    override fun getItemCount(): Int {
        // While loading, one more row sits after the post rows; with no post, that progress row is
        // at position 0.
        return getNumberOfPostItems() + if (viewModel.loading) 1 else 0
    }

    /**
     * Ad and progress holders get no binding here, and a block row is skipped if the view model
     * returns no drawer at its index.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is PostHeaderHolder -> post?.let { holder.bind(it) }
            is PostBlockHolder -> viewModel.getPostBlockDrawerAtPosition(position - 1)?.let { holder.bind(it) }
            is PostFooterHolder -> post?.let { holder.bind(it) }
        }
    }

    override fun getItemViewType(position: Int): Int {
        return when {
            // Order matters. Progress is checked first so it wins over the header at position 0
            // when there is no post. The footer is checked before the ad and block lookups so the
            // last post row is not read as a block.
            viewModel.loading && position == getNumberOfPostItems() -> viewTypeProgress
            hasAuthor && position == getNumberOfPostItems() - 1 -> viewTypeAuthor
            position == 0 -> viewTypeHeader
            // Ad positions are counted in view-model indices, so a firstAdPosition of 2 puts the
            // first ad at adapter position 3, ahead of any drawer at that index.
            viewModel.adsProvider.firstAdPosition?.equals(position - 1) == true -> typeAdFirst
            viewModel.adsProvider.secondAdPosition?.equals(position - 1) == true -> typeAdSecond
            else -> {
                when (viewModel.getPostBlockDrawerAtPosition(position - 1)) {
                    is PostBlockImagePreviewAttachmentDrawer -> viewTypePreviewImageBlock
                    is PostBlockVideoPreviewAttachmentDrawer -> viewTypePreviewVideoBlock
                    is PostBlockImageAttachmentDrawer -> viewTypeImageBlock
                    else -> viewTypeTextBlock
                }
            }
        }
    }

    /**
     * Only block rows whose view is a PostBlockView are unbound.
     */
    override fun onViewRecycled(viewHolder: RecyclerView.ViewHolder) {
        super.onViewRecycled(viewHolder)
        (viewHolder as? PostBlockHolder)?.let {
            (viewHolder.itemView as? PostBlockView)?.unbind()
        }
    }
}
