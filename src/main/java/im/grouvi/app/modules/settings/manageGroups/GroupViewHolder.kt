/*
 * Shows one group row with its title and avatar, and passes taps on the row and on its trailing
 * button to callbacks as the holder's current adapter position.
 */
package im.grouvi.app.modules.settings.manageGroups

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import im.grouvi.app.R
import im.grouvi.app.modules.settings.manageGroups.ManageGroupsModule.GroupItem
import im.grouvi.app.ui.extensions.GroupAvatarView

class GroupViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    companion object {
        const val layoutResourceId = R.layout.view_holder_group_item
    }

    private val itemWrapper = itemView.findViewById<View>(R.id.item_wrapper)
    private val titleTextView: TextView = itemView.findViewById(R.id.title)
    private val avatarImageView: GroupAvatarView = itemView.findViewById(R.id.avatar)
    private val imageButton: ImageView = itemView.findViewById(R.id.image_button)

    /**
     * Each bind replaces both click listeners, so a recycled holder reports only to the callbacks
     * from its latest bind. A null callback makes that tap do nothing.
     */
    fun bindForManagement(groupItem: GroupItem,
                          onClick: ((Int) -> Unit)? = null,
                          onButtonClick: ((Int) -> Unit)? = null) {
        titleTextView.text = groupItem.title
        avatarImageView.load(groupItem)

        itemWrapper.setOnClickListener {
            // The position is read when the tap happens, not at bind time, so it follows later
            // moves. NO_POSITION means the row is being removed or is not laid out yet.
            if (adapterPosition != RecyclerView.NO_POSITION) {
                onClick?.invoke(adapterPosition)
            }
        }

        imageButton.setOnClickListener {
            if (adapterPosition != RecyclerView.NO_POSITION) {
                onButtonClick?.invoke(adapterPosition)
            }
        }
    }
}
