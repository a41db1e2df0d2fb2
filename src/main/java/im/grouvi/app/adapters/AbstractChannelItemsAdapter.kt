/*
 * Lays out channel items from an AbstractChannelItemsViewModel in up to four sections. These are
 * the view model's items, an optional hidden-items row, "defined" items under one sticky header,
 * and a trailing progress row while defined items still load. In compact mode (at least three
 * items and mode not Hidden) only the items and the hidden row appear. getItemViewType,
 * getItemCount, getItemId and getHeaderId each derive positions from the same counts, so a change
 * to one layout rule must be made in all four.
 */
package im.grouvi.app.adapters

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter

import im.grouvi.app.adapters.holders.ChannelItemViewHolder
import im.grouvi.app.adapters.holders.ChannelItemsHeaderViewHolder
import im.grouvi.app.adapters.holders.HiddenItemsViewHolder
import im.grouvi.app.adapters.holders.LoadingProgressbarViewHolder
import im.grouvi.app.entity.ChannelItem
import im.grouvi.app.viewmodels.AbstractChannelItemsViewModel

abstract class AbstractChannelItemsAdapter(
        private val viewModel: AbstractChannelItemsViewModel
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), StickyRecyclerHeadersAdapter<ChannelItemsHeaderViewHolder> {
    /**
     * Fewer items than this switches the list into extended mode, which adds the defined section.
     */
    private val threshold = 3
    private val typeChannelItem = 1
    private val typeHiddenItems = 2
    /**
     * Protected so subclasses can recognise defined rows; onCreateViewHolder here gives any type
     * other than the first two a progress holder.
     */
    protected val typeDefinedItem = 3
    private val typeProgress = 4

    abstract val hiddenItemsTitle: String
    abstract val definedItemsTitle: String

    /**
     * Converts an adapter position to an index within the defined items. For example, with 2 items
     * and a hidden row, position 3 maps to 0.
     */
    protected fun definedItemOffsetPosition(position: Int): Int {
        return position - viewModel.items.size - if (viewModel.hasHiddenItems) 1 else 0
    }

    private val extendedMode: Boolean
        get() = viewModel.items.size < threshold || viewModel.mode == AbstractChannelItemsViewModel.Mode.Hidden

    /**
     * Example in extended mode with 2 items, a hidden row, 3 defined items and loading unfinished:
     * positions 0–1 are channel items, 2 is the hidden row, 3–5 are defined and 6 is progress.
     */
    override fun getItemViewType(position: Int): Int {
        return if (extendedMode) {
            if (position < viewModel.items.size) typeChannelItem
            else if (viewModel.hasHiddenItems && position == viewModel.items.size) typeHiddenItems
            else if (position < viewModel.items.size
                    + (if (viewModel.hasHiddenItems) 1 else 0)
                    + viewModel.getDefinedItemsCount()) typeDefinedItem
            else typeProgress
        } else {
            if (position < viewModel.items.size) typeChannelItem
            else typeHiddenItems
        }
    }

    /**
     * The progress row is counted only while defined items are unloaded and mode is not Hidden.
     * For the example above the count is 2+1+3+1 = 7.
     */
    override fun getItemCount(): Int {
        return if (extendedMode) {
            (viewModel.items.size
                    + (if (viewModel.hasHiddenItems) 1 else 0)
                    + viewModel.getDefinedItemsCount()
                    + (if ((viewModel.mode != AbstractChannelItemsViewModel.Mode.Hidden) && !viewModel.definedItemsLoaded) 1 else 0))
        } else {
            (viewModel.items.size
                    + (if (viewModel.hasHiddenItems) 1 else 0))
        }
    }

    override fun getItemId(position: Int): Long {
        return if (extendedMode) {
            if (position < viewModel.items.size) {
                viewModel.items[position].membership.id
            } else if (viewModel.hasHiddenItems && position == viewModel.items.size) {
                // Fixed rows use Long.MAX_VALUE minus their type constant, so the hidden row and
                // the progress row get different stable ids.
                java.lang.Long.MAX_VALUE - typeHiddenItems
            } else if (position < viewModel.items.size
                    + (if (viewModel.hasHiddenItems) 1 else 0)
                    + viewModel.getDefinedItemsCount()) {
                // Same offset as definedItemOffsetPosition.
                val j = position - viewModel.items.size - if (viewModel.hasHiddenItems) 1 else 0
                viewModel.definedItemId(j)
            } else {
                java.lang.Long.MAX_VALUE - typeProgress
            }
        } else {
            if (position < viewModel.items.size) {
                viewModel.items[position].membership.id
            } else java.lang.Long.MAX_VALUE - typeHiddenItems
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val holder: RecyclerView.ViewHolder
        if (viewType == typeChannelItem) {
            val view = inflater.inflate(ChannelItemViewHolder.contentResourceId, parent, false)
            holder = ChannelItemViewHolder(view,
                    { viewModel.onItemClick(it) },
                    { viewModel.onItemLongClick(it) })
        } else if (viewType == typeHiddenItems) {
            val view = inflater.inflate(HiddenItemsViewHolder.layoutResourceId, parent, false)
            holder = HiddenItemsViewHolder(view,
                    { viewModel.onHiddenMembershipsClick() })
        } else {
            val view = inflater.inflate(LoadingProgressbarViewHolder.getLayoutResourceId(), parent, false)
            holder = LoadingProgressbarViewHolder(view)
        }
        return holder
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        if (viewHolder is ChannelItemViewHolder) {
            val item = viewModel.items[position]
            // The last-row flag is true only when nothing follows the channel items (no hidden,
            // defined or progress row).
            viewHolder.bind(item, position == itemCount - 1, "")
        } else if (viewHolder is HiddenItemsViewHolder) {
            // Appends the hidden count, e.g. title plus " (4)" for four hidden memberships.
            viewHolder.bind(hiddenItemsTitle
                    + " (" + viewModel.hiddenItems.size + ")",
                    viewModel.hiddenItemsUnreadCount)
        }
    }

    /**
     * All defined rows share header id 1, so they sit under one sticky header. Other rows return
     * -1, which the sticky-headers library treats as having no header.
     */
    override fun getHeaderId(position: Int): Long {
        val i = viewModel.items.size + (if (viewModel.hasHiddenItems) 1 else 0)
        return if (extendedMode && position >= i && position < i + viewModel.getDefinedItemsCount()) {
            1
        } else {
            -1
        }
    }

    override fun onCreateHeaderViewHolder(parent: ViewGroup): ChannelItemsHeaderViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(ChannelItemsHeaderViewHolder.layoutResourceId, parent, false)
        return ChannelItemsHeaderViewHolder(view)
    }

    override fun onBindHeaderViewHolder(holder: ChannelItemsHeaderViewHolder, position: Int) {
        // Only one header group exists, so every header shows the same title.
        holder.bindView(definedItemsTitle)
    }
}
