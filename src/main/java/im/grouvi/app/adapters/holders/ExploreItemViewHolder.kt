/*
 * Binds one explore list row from either an ExploreItem, which has an emoji, or a ChannelKeyword,
 * which has none. Both use the same emoji, title and counter views. Taps on the row call onClick
 * with the adapter position at tap time.
 */
package im.grouvi.app.adapters.holders

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.core.setOnSingleClickListener
import im.grouvi.app.entity.ChannelKeyword
import im.grouvi.app.entity.ExploreItem

open class ExploreItemViewHolder(itemView: View, private val onClick: (position: Int) -> Unit)
    : RecyclerView.ViewHolder(itemView) {
    private var itemWrapper: View = itemView.findViewById(R.id.item_wrapper)
    private var emoji: TextView = itemView.findViewById(R.id.emoji_text)
    private var title: TextView = itemView.findViewById(R.id.title_text)
    private var counter: TextView = itemView.findViewById(R.id.counter_text)

    init {
        itemWrapper.setOnSingleClickListener {
            onClick(adapterPosition)
        }
    }

    fun bind(exploreCountItem: ExploreItem) {
        emoji.visibility = View.VISIBLE
        emoji.text = exploreCountItem.getEmoji(emoji.paint)
        title.text = App.s(exploreCountItem.title)
        // A zero or negative counter shows empty text rather than "0": 5 shows "5", and 0 shows
        // nothing.
        counter.text = if (exploreCountItem.counter > 0) exploreCountItem.counter.toString() else ""
    }

    /**
     * Hides the emoji that the ExploreItem overload shows, so a recycled holder keeps no stale
     * emoji. A null displayedKey gives an empty title.
     */
    fun bind(channelKeyword: ChannelKeyword) {
        emoji.visibility = View.GONE
        title.text = channelKeyword.displayedKey ?: ""
        counter.text = if (channelKeyword.count > 0) channelKeyword.count.toString() else ""
    }

    companion object {
        @JvmField
        val layoutResourceId = R.layout.view_holder_explore_item
    }
}
