/*
 * Shows a scrollable list of selectable contacts, optionally preceded by a section of existing
 * contacts paired with their app users. The flat row list `items` is built once, on the first
 * getItemCount call that finds it empty. Each DataRow holds a view type and either header text or
 * an index into `existingContacts` or `contacts`. onCreateViewHolder inflates a layout per type,
 * and onBindViewHolder binds the row by its type. Ticking a contact updates `checkedContacts` and
 * reports a snapshot to the listener, while tapping a user row goes through onItemClick to
 * `onGrouviUserClick`.
 */
package im.grouvi.app.adapters

import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.adapters.holders.UserViewHolder
import im.grouvi.app.entity.Contact
import im.grouvi.app.entity.User
import im.grouvi.app.listeners.OnItemClickListener
import im.grouvi.app.ui.activities.ExistingContact
import im.grouvi.app.ui.extensions.UserAvatarView
import kotlinx.android.synthetic.main.grouvi_user_view_holder.view.*
import kotlinx.android.synthetic.main.header_view_holder.view.*

class SelectContactsAdapter(var contacts: List<Contact>,
                            var existingContacts: List<ExistingContact>,
                            var showUsers: Boolean,
                            var listener: Listener?) : RecyclerView.Adapter<RecyclerView.ViewHolder>(),
                                                       OnItemClickListener {
    // Passed negated as the last argument to bindContactWithCheckbox for every contact row.
    var singleSelectMode = false

    // View type codes, stored in DataRow.type and returned from getItemViewType; any other value
    // is inflated as a contact row.
    private val HEADER = 101
    private val GROUVI_USER = 102
    private val CONTACT = 103

    // Contacts currently ticked, toggled by the contact row callback; the listener receives a new
    // set built by toSet, so later toggles don't alter what it was given.
    val checkedContacts: MutableSet<Contact> = HashSet()
    // Rows in adapter order, filled lazily by getItemCount and indexed by adapter position in
    // binding and click handling.
    val items: MutableList<DataRow> = ArrayList()

    // Rows are added only while `items` is empty, so later changes to the lists don't add rows.
    // For example, with showUsers true, 2 existing contacts and 3 contacts, the result is header,
    // 2 user rows, header, 3 contact rows = 7. With both lists empty nothing is added and 0 is
    // returned.
    override fun getItemCount(): Int {
        if (items.size == 0) {
            // The users section needs both the flag and at least one existing contact; otherwise
            // no header is added either.
            if (showUsers && !existingContacts.isEmpty()) {
                items.add(DataRow(HEADER, App.s(R.string.settings_invite_header_already_in_grouvi)))
                for (i in 0..existingContacts.size - 1) {
                    items.add(DataRow(GROUVI_USER, i))
                }
            }
            if (!contacts.isEmpty()) {
                items.add(DataRow(HEADER, App.s(R.string.settings_invite_header_contacts)))
                for (i in contacts.indices) {
                    items.add(DataRow(CONTACT, i))
                }
            }
        }
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        return items[position].type
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, holderPosition: Int) {
        val position = holderPosition
        val row = items[position]
        if (row.type == HEADER) {
            holder as HeaderViewHolder
            holder.bind(row.text)
        } else if (row.type == GROUVI_USER) {
            holder as GrouviUserViewHolder
            // True only for the final existing contact, which hides that row's bottom line.
            holder.bind(existingContacts[row.position], row.position == existingContacts.size - 1)
        } else if (row.type == CONTACT) {
            // Any exception while binding a contact row is logged, and the row keeps whatever it
            // showed before.
            try {
                val contact = contacts[row.position]
                (holder as UserViewHolder).bindContactWithCheckbox(contact.name, contact.originalNumber, checkedContacts.contains(contact), !singleSelectMode) {
                    if (checkedContacts.contains(contact))
                        checkedContacts.remove(contact)
                    else
                        checkedContacts.add(contact)
                    // `position` is captured at bind time, and this redraw makes the checkbox show
                    // the new membership.
                    notifyItemChanged(position)
                    listener?.onSelectedContactsChange(checkedContacts.toSet())
                }
            } catch (exc: Exception) {
                Log.e("SelectContactsAdapter", "Failed to bind contact row at position $position", exc)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder
        if (viewType == HEADER) {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.header_view_holder, parent, false)
            holder = HeaderViewHolder(itemView)
        } else if (viewType == GROUVI_USER) {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.grouvi_user_view_holder, parent, false)
            holder = GrouviUserViewHolder(itemView, this)
        } else {
            val itemView = LayoutInflater.from(parent.context).inflate(UserViewHolder.layoutResourceId, parent, false)
            holder = UserViewHolder(itemView)
        }
        return holder
    }

    class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title = view.header_view_holder_title

        fun bind(title: String) {
            this.title.text = title
        }
    }

    // Reached from GrouviUserViewHolder with its adapterPosition; clicks on rows of other types do
    // nothing here.
    override fun onItemClick(position: Int) {
        val row = items[position]
        // clicks on Grouvi user rows are passed to the listener
        if (row.type == GROUVI_USER) {
            listener?.onGrouviUserClick(existingContacts[row.position].user)
        }
    }

    // Reports taps to `listener` (the adapter) with the holder's current adapter position rather
    // than the position it was bound at.
    class GrouviUserViewHolder(view: View, var listener: OnItemClickListener) : RecyclerView.ViewHolder(view) {
        val username = view.grouvi_user_view_holder_name
        val contactName = view.grouvi_user_view_holder_contact_name
        val subtitle = view.grouvi_user_view_holder_subtitle
        val avatar = view.grouvi_user_view_holder_avatar
        val bottomLine = view.grouvi_user_view_holder_bottom_line

        init {
            view.setOnClickListener({
                listener.onItemClick(adapterPosition)
            })
        }

        fun bind(existingContact: ExistingContact, lastItem: Boolean) {
            this.username.text = existingContact.user.shortName
            this.contactName.text = "~ ${existingContact.contact.name}"
            this.subtitle.text = existingContact.contact.originalNumber
            this.avatar.load(existingContact.user)
            this.bottomLine.visibility = if (lastItem) View.GONE else View.VISIBLE
        }
    }

    // Implemented by the host to react to user-row taps and to changes in the ticked set.
    interface Listener {
        fun onGrouviUserClick(user: User)

        fun onSelectedContactsChange(contacts: Set<Contact>)
    }
}
