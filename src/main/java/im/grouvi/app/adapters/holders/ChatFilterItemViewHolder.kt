/*
 * Shows a chat filter entry with the explore item layout and binding unchanged, only replacing the
 * row background in its init block.
 */
package im.grouvi.app.adapters.holders

import android.view.View
import im.grouvi.app.App
import im.grouvi.app.R

class ChatFilterItemViewHolder(itemView: View, onClick: (position: Int) -> Unit)
    : ExploreItemViewHolder(itemView, onClick) {
    init {
        itemView.background = App.d(R.drawable.chat_filter_item_bg)
    }

    companion object {
        @JvmField
        val layoutResourceId = R.layout.view_holder_explore_item
    }
}
