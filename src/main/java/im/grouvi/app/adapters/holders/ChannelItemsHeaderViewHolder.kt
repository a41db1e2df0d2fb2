/*
 * Shows the title of a section header in the channel list, taken either from a string resource or
 * from a plain string.
 */
package im.grouvi.app.adapters.holders

import android.support.annotation.StringRes
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import im.grouvi.app.R

class ChannelItemsHeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    companion object {
        /**
         * The layout whose title view this holder binds.
         */
        val layoutResourceId = R.layout.view_holder_channel_items_header
    }

    private var titleTextView: TextView = itemView.findViewById(R.id.title)

    fun bindView(@StringRes textId: Int) {
        titleTextView.setText(textId)
    }

    fun bindView(text: String) {
        titleTextView.text = text
    }

}
