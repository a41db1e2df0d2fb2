/*
 * Shows one hashtag row. bind copies an item's title and selection into the row's text and
 * checkbox. A tap anywhere on the row reports the holder's adapter position to the shared
 * listener.
 */
package im.grouvi.app.modules.postCompose

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.CheckBox
import android.widget.TextView

import im.grouvi.app.R

class HashTagItemViewHolder(
        itemView: View,
        listener: HashTagsListAdapter.Listener) : RecyclerView.ViewHolder(itemView) {

    companion object {
        val layoutResourceId = R.layout.view_holder_select_hash_tags
    }

    val title: TextView = itemView.findViewById(R.id.title)
    val checkbox: CheckBox = itemView.findViewById(R.id.checkbox)
    init {
        // The position is read when the tap happens, so it follows rebinding; it can be
        // NO_POSITION while the row is being removed.
        itemView.setOnClickListener { listener.onItemClick(adapterPosition) }
    }

    fun bind(item: HashTagItem) {
        title.text = item.title
        checkbox.isChecked = item.selected
    }
}
