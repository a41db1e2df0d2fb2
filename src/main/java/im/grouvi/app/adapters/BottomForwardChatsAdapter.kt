/*
 * Shows a filterable list of direct and group channels as selectable rows and tracks which ones
 * the user has picked, up to five at a time. setItems copies the source list and resets the
 * filter, and filterItems rebuilds filteredItems, which both binding and clicks index into by
 * position. A row click goes from the view holder through the OnItemClickListener interface back
 * to onItemClick, which toggles the item in selectedItems and reports the new set to the Listener.
 * Filtering only replaces the list and reports its size, so the caller refreshes the rows
 * afterwards.
 */
package im.grouvi.app.adapters

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import im.grouvi.app.R
import im.grouvi.app.entity.ChannelItem
import im.grouvi.app.entity.DirectChannel
import im.grouvi.app.entity.GroupChannel
import im.grouvi.app.listeners.OnItemClickListener
import im.grouvi.app.ui.extensions.GroupAvatarView
import im.grouvi.app.ui.extensions.UserAvatarView
import kotlin.math.min

/**
 * shortMode is read on every getItemCount call, so changing it takes effect at the next layout
 * pass.
 */
class BottomForwardChatsAdapter(var shortMode : Boolean) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>(), OnItemClickListener {

    interface Listener {
        fun onSelectedUsersChange(items: Set<ChannelItem>)
        fun onItemsCountChange(count: Int)
        fun onMaxUsersSelected()
    }

    var listener: Listener? = null

    /**
     * Kept apart from filteredItems, so an item stays selected while a filter hides it; membership
     * depends on ChannelItem equality.
     */
    var selectedItems: MutableSet<ChannelItem> = mutableSetOf()
    private var items: MutableList<ChannelItem> = mutableListOf()
    private var filteredItems: List<ChannelItem> = listOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.bottom_share_membership_item, parent, false)
        return CircleMembershipViewHolder(view, this)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The position refers to filteredItems, not to the full items list.
        val item = filteredItems[position]
        (holder as CircleMembershipViewHolder).bind(item, selectedItems.contains(item))
    }

    // Short mode shows at most 8 items
    override fun getItemCount() = if (shortMode) min(filteredItems.size, 8) else filteredItems.size

    class CircleMembershipViewHolder(
            view: View,
            val listener: OnItemClickListener
    ) : RecyclerView.ViewHolder(view) {
        val userAvatarView = view.findViewById<UserAvatarView>(R.id.view_holder_user_avatar_image)
        val groupAvatarView = view.findViewById<GroupAvatarView>(R.id.view_holder_group_avatar_image)
        val titleView = view.findViewById<TextView>(R.id.view_holder_contact_item_title)
        val selection = view.findViewById<View>(R.id.view_holder_contact_selection)

        init {
            itemView.setOnClickListener {
                // adapterPosition is NO_POSITION while the holder is being removed or awaits
                // layout, and passing it on would index filteredItems at -1.
                if (adapterPosition != RecyclerView.NO_POSITION) listener.onItemClick(adapterPosition)
            }
        }

        fun bind(item: ChannelItem, selected: Boolean) {
            val channel = item.channel

            // Each branch hides the other avatar view, because a recycled holder may still show
            // the avatar from its previous channel type.
            when (channel) {
                is DirectChannel -> {
                    groupAvatarView.visibility = View.GONE
                    userAvatarView.visibility = View.VISIBLE
                    userAvatarView.load(channel.user)
                }
                is GroupChannel -> {
                    userAvatarView.visibility = View.GONE
                    groupAvatarView.visibility = View.VISIBLE
                    groupAvatarView.loadThumb(channel)
                }
            }
            titleView.text = channel.displayTitle
            selection.visibility = if (selected) View.VISIBLE else View.GONE
        }
    }

    /**
     * For example, with five items selected, tapping an unselected row only calls
     * onMaxUsersSelected and returns, so nothing is redrawn or reported, while tapping a selected
     * row always removes it.
     */
    override fun onItemClick(position: Int) {
        val item = filteredItems[position]
        if (selectedItems.contains(item)) {
            selectedItems.remove(item)
        } else {
            // At most 5 items can be selected at once
            if (selectedItems.size >= 5) {
                listener?.onMaxUsersSelected()
                return
            }
            selectedItems.add(item)
        }
        notifyItemChanged(position)
        listener?.onSelectedUsersChange(selectedItems)
    }

    fun setItems(items: List<ChannelItem>) {
        // The list is copied, so later changes to the caller's list do not reach the adapter.
        this.items = items.toMutableList()
        // An empty keyword is contained in every title, so this restores the full list.
        filterItems("")
    }

    fun filterItems(keyword: String) {
        // The match is a case-insensitive substring test, so the keyword "ann" matches the title
        // "Joanna".
        filteredItems = items.filter { it.channel.displayTitle.toLowerCase().contains(keyword.toLowerCase()) }
        listener?.onItemsCountChange(filteredItems.size)
    }
}
