/*
 * Builds a selectable list for sharing: a "chats" section of memberships, an optional button that
 * reveals more of them, and a contacts section. The rows live in the items list of DataRow
 * entries, which is built lazily by getItemCount and rebuilt after showAllMemberships clears it.
 * Binding then reads each row's type and index back from items. Check taps change
 * selectedMemberships or selectedContacts, then refresh the row and send copies of both selections
 * to the Listener. App taps from a ShareMenuAppsAdapter are passed through to the same Listener.
 */
package im.grouvi.app.adapters

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.adapters.holders.ChannelViewHolder
import im.grouvi.app.adapters.holders.UserViewHolder
import im.grouvi.app.entity.ChannelItem
import im.grouvi.app.entity.Contact

class ShareGroupAdapter(var contacts: List<Contact>,
                        var listener: Listener?)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ShareMenuAppsAdapter.Listener {

    /**
     * Callbacks to the host; onMaxMembershipSelected fires when a sixth membership is tapped.
     */
    interface Listener {
        fun onSelectedItemsChange(contacts: List<Contact>, memberships: List<ChannelItem>)
        fun onMaxMembershipSelected()
        fun onAppClick(app: String)
        fun onMoreAppsClick()
    }

    private val INITIAL_MEMBERSHIPS_COUNT = 5

    /**
     * Setting this resets how many memberships are shown, but does not clear items, so the row
     * layout is rebuilt only while items is empty.
     */
    var memberships: List<ChannelItem> = arrayListOf()
        set(value) {
            field = value
            resetVisibleMemebersipsCount()
        }

    /**
     * Shows at most INITIAL_MEMBERSHIPS_COUNT memberships; with 3 memberships, visibleMemberships
     * becomes 3.
     */
    fun resetVisibleMemebersipsCount() {
        visibleMemberships = INITIAL_MEMBERSHIPS_COUNT
        if (memberships.size < INITIAL_MEMBERSHIPS_COUNT) {
            visibleMemberships = memberships.size
        }
    }

    val selectedContacts = mutableListOf<Contact>()
    val selectedMemberships = mutableListOf<ChannelItem>()

    private val HEADER = 101
    private val MEMBERSHIP = 102
    private val CONTACT = 103
    private val MORE_BUTTON = 104
    /**
     * Row model: each DataRow holds a view type plus a header text or an index into memberships or
     * contacts.
     */
    val items = mutableListOf<DataRow>()

    var visibleMemberships: Int = INITIAL_MEMBERSHIPS_COUNT

    override fun onAppClick(app: String) {
        listener?.onAppClick(app)
    }

    override fun onMoreAppsClick() {
        listener?.onMoreAppsClick()
    }

    /**
     * Fills items only when it is empty, so later calls return the cached size. Example: 12
     * memberships and 2 contacts give 1 header + 5 memberships + 1 more button + 1 header + 2
     * contacts = 10 rows.
     */
    override fun getItemCount(): Int {
        if (items.size == 0) {
            if (memberships.isNotEmpty()) {
                items.add(DataRow(HEADER, App.s(R.string.chats)))
                for (i in 0..(visibleMemberships - 1)) {
                    items.add(DataRow(MEMBERSHIP, i))
                }
            }

            // The more button appears only while some memberships are still hidden, and it sits
            // before the contacts header.
            if (visibleMemberships < memberships.size) {
                items.add(DataRow(MORE_BUTTON))
            }

            if (contacts.isNotEmpty()) {
                items.add(DataRow(HEADER, App.s(R.string.title_contacts)))
                for (i in 0..contacts.size - 1) {
                    items.add(DataRow(CONTACT, i))
                }
            }
        }
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        return items[position].type
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val row = items[position]
        if (row.type == MORE_BUTTON) {
            // Click handling is set up in onCreateViewHolder
        }
        else if (row.type == HEADER) {
            val headerViewHolder = holder as HeaderViewHolder
            headerViewHolder.bind(row.text)
            // Holders are recycled and bind always shows the top line again, so only the header at
            // position 0 hides it.
            if (position == 0) {
                headerViewHolder.hideTopLine()
            }
        }
        else if (row.type == MEMBERSHIP) {
            val item = memberships[row.position]
            val channelViewHolder = holder as ChannelViewHolder
            channelViewHolder.bindWithCheckmark(
                    item.channel,
                    row.position == visibleMemberships - 1,
                    selectedMemberships.contains(item)) {
                if (selectedMemberships.contains(item)) {
                    selectedMemberships.remove(item)
                }
                else {
                    // Selection is capped at 5 memberships; a tap beyond that adds nothing and
                    // only notifies the listener, but the change callback below still runs.
                    if (selectedMemberships.size < 5) {
                        selectedMemberships.add(item)
                    }
                    else {
                        listener?.onMaxMembershipSelected()
                    }
                }
                onSelectedChanged(position)
            }
        }
        else if (row.type == CONTACT) {
            val contact = contacts[row.position]
            val userViewHolder = holder as UserViewHolder
            userViewHolder.bindContactWithCheckbox(
                    contact.name,
                    contact.originalNumber,
                    selectedContacts.contains(contact),
                    true) {
                if (selectedContacts.contains(contact)) {
                    selectedContacts.remove(contact)
                }
                else {
                    selectedContacts.add(contact)
                }
                onSelectedChanged(position)
            }
        }
    }

    /**
     * Any unknown view type falls back to a header holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder : RecyclerView.ViewHolder
        if (viewType == HEADER) {
            val layout = LayoutInflater.from(parent.context)
                    .inflate(R.layout.header_view_holder, parent, false)
            holder = HeaderViewHolder(layout)
        }
        else if (viewType == MEMBERSHIP) {
            val layout = LayoutInflater.from(parent.context)
                    .inflate(ChannelViewHolder.layoutResourceId, parent, false)
            holder = ChannelViewHolder(layout)
        }
        else if (viewType == CONTACT) {
            val layout = LayoutInflater.from(parent.context)
                    .inflate(R.layout.view_holder_user_item, parent, false)
            holder = UserViewHolder(layout)
        }
        else if (viewType == MORE_BUTTON) {
            val layout = LayoutInflater.from(parent.context)
                    .inflate(R.layout.more_view_holder, parent, false)
            holder = MoreViewHolder(layout)
            // The click listener is attached here once per holder instead of in onBindViewHolder,
            // because the more button needs no per-row data.
            holder.itemView.setOnClickListener {
                showAllMemberships()
            }
        }
        else {
            val layout = LayoutInflater.from(parent.context)
                    .inflate(R.layout.header_view_holder, parent, false)
            holder = HeaderViewHolder(layout)
        }

        return holder
    }

    /**
     * Each tap reveals up to 10 more memberships, capped at the total. Example: 12 memberships go
     * from 5 shown to 15, capped to 12, so the more button disappears on rebuild. Clearing items
     * makes the next getItemCount rebuild the rows.
     */
    private fun showAllMemberships() {
        items.clear()
        visibleMemberships += 10
        if (visibleMemberships > memberships.size) {
            visibleMemberships = memberships.size
        }
        notifyDataSetChanged()
    }

    private fun onSelectedChanged(position: Int) {
        notifyItemChanged(position)
        // Copies are sent so the listener cannot change the adapter's selection lists.
        listener?.onSelectedItemsChange(selectedContacts.toList(), selectedMemberships.toList())
    }

    /**
     * Used when a selection is removed from outside the list. The row's position is not tracked,
     * so the whole list is refreshed, and only if the contact was actually selected.
     */
    fun unselect(contact: Contact) {
        if (selectedContacts.contains(contact)) {
            selectedContacts.remove(contact)
            listener?.onSelectedItemsChange(selectedContacts.toList(), selectedMemberships.toList())
            notifyDataSetChanged()
        }
    }

    fun unselect(membership: ChannelItem) {
        if (selectedMemberships.contains(membership)) {
            selectedMemberships.remove(membership)
            listener?.onSelectedItemsChange(selectedContacts.toList(), selectedMemberships.toList())
            notifyDataSetChanged()
        }
    }

    class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val title = view.findViewById<TextView>(R.id.header_view_holder_title)
        private val topLine = view.findViewById<View>(R.id.header_top_line)

        fun bind(title: String) {
            this.title.text = title
            this.topLine.visibility = View.VISIBLE
        }

        fun hideTopLine() {
            this.topLine.visibility = View.GONE
        }
    }

    /**
     * Needs no fields, because its click handler is set in onCreateViewHolder.
     */
    class MoreViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
