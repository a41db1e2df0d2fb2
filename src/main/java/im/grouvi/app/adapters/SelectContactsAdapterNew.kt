/*
 * Lists contacts with checkboxes, taking the ticked state, click handling and footer text from a
 * SelectContactsViewModel. `contacts` is assigned from outside. Positions inside the list are
 * contact rows, and any other position becomes an info row when `viewModel.footerText` is
 * non-null, or a progress row otherwise. With an empty list the adapter reports a single row, so
 * the screen shows only that info or progress row.
 */
package im.grouvi.app.adapters

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

import im.grouvi.app.adapters.holders.LoadingProgressbarViewHolder
import im.grouvi.app.adapters.holders.SearchInfoViewHolder
import im.grouvi.app.adapters.holders.UserViewHolder
import im.grouvi.app.entity.Contact
import im.grouvi.app.viewmodels.SelectContactsViewModel

class SelectContactsAdapterNew(private var viewModel : SelectContactsViewModel) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var contacts : List<Contact> = arrayListOf()

    private val typeContact = 1
    private val typeInfo = 2
    private val typeProgress = 3

    /**
     * Example: with no contacts, position 0 fails 0 < 0, so the row is typeInfo if footerText is
     * set, else typeProgress.
     */
    override fun getItemViewType(position: Int): Int =
            if (position < contacts.size) {
                typeContact
            } else {
                if (viewModel.footerText != null) {
                    typeInfo
                } else {
                    typeProgress
                }
            }


    /**
     * Three contacts give 3, all contact rows; an empty list gives 1 for the lone footer row.
     */
    override fun getItemCount(): Int =
            if (contacts.isEmpty()) {
                1
            } else {
                contacts.size
            }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val holder = if (viewType == typeContact) {
            val view = inflater.inflate(UserViewHolder.layoutResourceId, parent, false)
            UserViewHolder(view)
        } else if (viewType == typeInfo) {
            val view = inflater.inflate(SearchInfoViewHolder.layoutResourceId, parent, false)
            SearchInfoViewHolder(view)
        } else {
            val view = inflater.inflate(LoadingProgressbarViewHolder.getLayoutResourceId(), parent, false)
            LoadingProgressbarViewHolder(view)
        }
        return holder
    }

    /**
     * Binding checks the holder's class rather than the view type; progress holders receive no
     * data.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is UserViewHolder) {
            val contact = contacts[position]
            holder.bindContactWithCheckbox(contact.name, contact.originalNumber,
                    viewModel.checkedContacts.contains(contact)) {
                viewModel.onContactClicked(it)
            }
        } else if (holder is SearchInfoViewHolder) {
            // When footerText is null, the info holder is left unbound.
            viewModel.footerText?.apply {
                holder.bind(this)
            }
        }
    }
}
