/*
 * Shows the selected channel memberships and then the selected contacts as one row list, and turns
 * a tap on a row's avatar into a delete request for the matching item. Every row uses the same
 * holder and layout. onBindViewHolder and onItemClick share one position mapping: positions below
 * the membership count index selectedMemberships, and later positions index selectedContacts after
 * subtracting that count. Holders report taps back to the adapter, which then calls the external
 * Listener. Assigning either list does not refresh the rows by itself.
 */
package im.grouvi.app.adapters

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import im.grouvi.app.R
import im.grouvi.app.entity.Channel
import im.grouvi.app.entity.ChannelItem
import im.grouvi.app.entity.Contact
import im.grouvi.app.entity.DirectChannel
import im.grouvi.app.entity.GroupChannel
import im.grouvi.app.listeners.OnItemClickListener
import im.grouvi.app.ui.extensions.GroupAvatarView
import im.grouvi.app.ui.extensions.UserAvatarView

/**
 * The adapter is also the OnItemClickListener handed to every holder, so holder clicks land in
 * onItemClick below.
 */
class SelectedContactsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>(), OnItemClickListener {
    var listener: Listener? = null
    /**
     * Memberships always come first, at positions 0 to size - 1, and contacts follow them.
     */
    var selectedMemberships: List<ChannelItem> = ArrayList()
    var selectedContacts: List<Contact> = ArrayList()


    /**
     * Receives the item the user asked to remove; the adapter does not change its own lists here.
     */
    interface Listener {
        fun onSelectedContactDelete(contact: Contact)
        fun onSelectedMembershipDelete(channelItem: ChannelItem)
    }

    /**
     * One holder serves both membership rows and contact rows; the bind overload picks which views
     * are visible.
     */
    class CircleContactViewHolder(view: View, val listener: OnItemClickListener) : RecyclerView.ViewHolder(view) {
        private val userAvatarView = view.findViewById<UserAvatarView>(R.id.selected_user_avatar_image)
        private val groupAvatarView = view.findViewById<GroupAvatarView>(R.id.selected_group_avatar_image)
        private val contactImageView = view.findViewById<ImageView>(R.id.selected_contact_image)
        private val titleView = view.findViewById<TextView>(R.id.selected_contact_item_title)
        private val userImageContainer = view.findViewById<View>(R.id.selected_user_image_container)

        init {
            userImageContainer.setOnClickListener {
                // adapterPosition is NO_POSITION while the row is being removed or laid out, so
                // such taps are dropped.
                if (adapterPosition != RecyclerView.NO_POSITION)
                    listener.onItemClick(adapterPosition)
            }
        }


        /**
         * Holders are recycled, so each branch sets both avatar views' visibility instead of
         * relying on the previous binding.
         */
        fun bind(membership: ChannelItem) {
            contactImageView.visibility = View.GONE
            val channel: Channel = membership.channel
            if (channel is DirectChannel) {
                groupAvatarView.visibility = View.GONE
                userAvatarView.visibility = View.VISIBLE
                userAvatarView.load(channel.user)
            } else if (channel is GroupChannel) {
                userAvatarView.visibility = View.GONE
                groupAvatarView.visibility = View.VISIBLE
                groupAvatarView.loadThumb(channel)
            }
            titleView.text = channel.displayTitle
        }

        /**
         * Hides both avatar views so that a holder reused from a membership row shows only the
         * contact image.
         */
        fun bind(contact: Contact) {
            groupAvatarView.visibility = View.GONE
            userAvatarView.visibility = View.GONE
            contactImageView.visibility = View.VISIBLE
            titleView.text = contact.name
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // With 2 memberships and 3 contacts, position 1 binds selectedMemberships[1], and position
        // 3 binds selectedContacts[3 - 2] = selectedContacts[1].
        if (position < selectedMemberships.size) {
            val item = selectedMemberships[position]
            (holder as CircleContactViewHolder).bind(item)
        } else {
            val contact = selectedContacts[position - selectedMemberships.size]
            (holder as CircleContactViewHolder).bind(contact)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.selected_contact_view_holder, parent, false)
        return CircleContactViewHolder(view, this)
    }

    override fun getItemCount(): Int {
        return selectedContacts.size + selectedMemberships.size
    }

    /**
     * Uses the same mapping as onBindViewHolder. If no listener is set, the tap does nothing.
     */
    override fun onItemClick(position: Int) {
        if (position < selectedMemberships.size) {
            val item = selectedMemberships[position]
            listener?.onSelectedMembershipDelete(item)
        } else {
            val contact = selectedContacts[position - selectedMemberships.size]
            listener?.onSelectedContactDelete(contact)
        }
    }

}
