/*
 * Binds one reported group row: its title, its avatar, and two click targets that pass the row's
 * adapter position to callbacks supplied by the caller.
 */
package im.grouvi.app.modules.settings.reportedGroups

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import im.grouvi.app.R
import im.grouvi.app.ui.extensions.GroupAvatarView

class ReportedGroupViewHolder(
        itemView: View
) : RecyclerView.ViewHolder(itemView) {

    companion object {

        const val layoutResourceId = R.layout.view_holder_reported_group_item
    }

    private val itemWrapper: View
        = itemView.findViewById(R.id.item_wrapper)
    private val titleTextView: TextView
        = itemView.findViewById(R.id.title)
    private val avatarImageView: GroupAvatarView
        = itemView.findViewById(R.id.avatar)
    private val menuButton: ImageView
        = itemView.findViewById(R.id.menu_button)

    fun bindForManagement(
            groupItem: ReportedGroupsModule.ReportedGroupItem,
            onClick: ((Int) -> Unit)? = null,
            onMenuClick: ((Int) -> Unit)? = null
    ) {
        titleTextView.text = groupItem.title
        avatarImageView.load(groupItem)
        itemWrapper.setOnClickListener {
            // The position is read when the click happens, not at bind time, so it stays current
            // after rows above are removed; clicks that land while the position is NO_POSITION,
            // such as on a row being removed, are dropped.
            if (adapterPosition != RecyclerView.NO_POSITION) {
                onClick?.invoke(adapterPosition)
            }
        }
        menuButton.setOnClickListener {
            if (adapterPosition != RecyclerView.NO_POSITION) {
                // Both callbacks are optional, and a null one makes its tap do nothing.
                onMenuClick?.invoke(adapterPosition)
            }
        }
    }
}
