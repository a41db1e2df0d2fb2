/*
 * View holder for one list row. It binds the title, an optional subtitle and an optional avatar
 * image. It reports taps to the adapter's listener with the row's current adapter position.
 */
package im.grouvi.app.modules.list

import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import im.grouvi.app.R
import im.grouvi.app.ui.extensions.RoundedAvatarView

class ListItemViewHolder(itemView: View, listener: ListAdapter.ListAdapterListener) : RecyclerView.ViewHolder(itemView) {
    val title: TextView = itemView.findViewById(R.id.title)
    val description: TextView = itemView.findViewById(R.id.description)
    val avatar: RoundedAvatarView = itemView.findViewById(R.id.avatar)

    init {

        // adapterPosition is read at click time, so it follows later moves, and it can be
        // RecyclerView.NO_POSITION while the row is being removed.
        itemView.setOnClickListener { listener.onItemClick(adapterPosition) }
    }

    fun bind(item: ListItem) {
        title.text = item.title

        // isEmpty treats a null subtitle and an empty one alike, and GONE removes the
        // description's space.
        if (TextUtils.isEmpty(item.subtitle)) {
            description.visibility = View.GONE
        } else {
            description.visibility = View.VISIBLE
            description.text = item.subtitle
        }

        // The image loads only when a URL is present; otherwise the avatar is left unchanged.
        item.thumbUrl?.let { avatar.load(it) }
    }
}
