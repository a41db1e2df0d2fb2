/*
 * Keeps the contact picker's state: the full contact list from ContactsHelper, a query-filtered
 * view of it, and the set of checked contacts. loadContacts fills allContacts and signals the
 * view. The view then reads getContacts, which returns the full list while query is null and the
 * filtered list otherwise. Setting query rebuilds the filtered list at once. Each click toggles a
 * contact in checkedContacts and then either returns the selection or reports the clicked
 * position.
 */
package im.grouvi.app.viewmodels

import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.core.subscribe
import im.grouvi.app.entity.Contact
import im.grouvi.app.helpers.ContactsHelper
import im.grouvi.app.ui.SingleLiveEvent

class SelectContactsViewModel : BaseViewModel() {
    var footerText: Int? = null
    var query: String? = null
        set(value) {
            field = value
            // An empty or null query restores allContacts in its loaded order. Otherwise names are
            // matched as case-insensitive substrings and sorted by name, so "an" keeps both "Anna"
            // and "Dan".
            filteredContacts = if (value.isNullOrEmpty()) {
                allContacts
            } else {
                allContacts
                    .filter { it.name!!.toLowerCase().contains(value!!.toLowerCase()) }
                    .sortedBy { it.name }
            }
        }

    val showContactsLiveEvent = SingleLiveEvent<Unit>()
    val returnContactsLiveEvent = SingleLiveEvent<String>()
    val onContactClickLiveEvent = SingleLiveEvent<Int>()

    var singleSelectMode = false
    var title = App.s(R.string.title_contacts)
    private var allContacts: List<Contact> = ArrayList()
    private var filteredContacts: List<Contact> = ArrayList()
    val checkedContacts: MutableSet<Contact> = HashSet()

    fun init(singleSelectMode: Boolean, title: String?) {
        // Repeated calls, as when the view is recreated, keep the mode and title from the first
        // call.
        if (inited) return

        inited = true
        this.singleSelectMode = singleSelectMode

        if (title != null) {
            this.title = title
        }
    }

    fun getContacts(): List<Contact> {
        val contacts = if (query == null) allContacts else filteredContacts

        // An empty result sets the not-found footer; a non-empty one leaves footerText as it was.
        if (contacts.isEmpty()) {
            footerText = R.string.select_contact_search_not_found
        }

        return contacts
    }

    fun setContacts(value: List<Contact>) {
        if (query == null) {
            allContacts = value
        } else {
            filteredContacts = value
        }
    }

    fun loadContacts() {
        ContactsHelper.getContacts().subscribe(subscriptions, {
            allContacts = it
            showContactsLiveEvent.call()
        })
    }

    fun onContactClicked(position: Int) {
        if (position < getContacts().size) {
            val contact = getContacts()[position]

            if (checkedContacts.contains(contact)) {
                checkedContacts.remove(contact)
            } else {
                checkedContacts.add(contact)
            }

            // In single-select mode, tapping the only checked contact unchecks it and leaves the
            // set empty, so the position is reported instead of returning.
            if (singleSelectMode && checkedContacts.isNotEmpty()) {
                returnContactsLiveEvent.call()
            } else {
                onContactClickLiveEvent.value = position
            }
        }
    }
}
