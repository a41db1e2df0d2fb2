/*
 * Pages through unregistered users for the add-user settings screen, keeping two independent
 * lists, each with its own page counter and end flag: one for the plain listing and one for
 * search. Every getter and setter picks its side by whether query is null, so loadMore, the
 * response callback and position lookups all act on the current mode. Changing query cancels the
 * pending request, resets the search side and loads its first page, while the regular side keeps
 * its pages. Updates to single users from AppSession are merged into both lists.
 */
package im.grouvi.app.viewmodels

import im.grouvi.app.AppSession
import im.grouvi.app.R
import im.grouvi.app.backend.ApiClient
import im.grouvi.app.backend.ApiSubscriberNew
import im.grouvi.app.core.subscribeAsync
import im.grouvi.app.entity.User
import im.grouvi.app.ui.SingleLiveEvent
import rx.Subscription

class SettingsAddUserViewModel : BaseViewModel() {
    /**
     * Page size sent with every request in both modes.
     */
    private val limit = 50
    private var regularPage = 1
    private var regularAllLoaded = false
    private var searchPage = 1
    private var searchAllLoaded = false
    /**
     * Stops overlapping loadMore calls until the current request finishes; cleared by onFinish or
     * by a new query.
     */
    private var alreadyLoading = false

    val usersLiveEvent = SingleLiveEvent<Unit>()
    val addManuallyClickedLiveEvent = SingleLiveEvent<Unit>()
    val addFromAddressBookClickedLiveEvent = SingleLiveEvent<Unit>()
    val openUserLiveEvent = SingleLiveEvent<User>()
    val editUserLiveEvent = SingleLiveEvent<User>()
    val generalErrorLiveEvent = SingleLiveEvent<String>()
    val infoTextLiveEvent = SingleLiveEvent<Unit>()

    /**
     * Every assignment, null included, fires infoTextLiveEvent so the view can show or hide the
     * message.
     */
    var infoText: Int? = null
        set(value) {
            field = value
            infoTextLiveEvent.call()
        }

    private var regularUsers = ArrayList<User>()
    private var searchedUsers = ArrayList<User>()
    private var loadSubscription: Subscription? = null
    var query: String? = null
        set(value) {
            field = value
            // The old request is dropped so a late page for the previous query is not appended to
            // the new results. alreadyLoading is cleared so the loadMore below is not blocked by
            // the cancelled request.
            loadSubscription?.unsubscribe()
            alreadyLoading = false
            searchPage = 1
            searchAllLoaded = false
            infoText = null
            searchedUsers.clear()
            usersLiveEvent.call()
            loadMore()
        }

    var storedScrollPosition: Int? = null
    var storedTopOffset: Int? = null

    fun init() {
        if (inited) return

        inited = true

        // A non-null update is merged into both lists, so switching modes shows current data; a
        // null one still refreshes the view.
        AppSession.unregisteredUserUpdated.subscribeAsync(subscriptions, { user ->
            if (user != null) {
                updateUserInList(user, regularUsers)
                updateUserInList(user, searchedUsers)
            }

            usersLiveEvent.call()
        })

        loadMore()
    }

    fun openUser(position: Int) {
        // position indexes the list of the current mode, the same list the view shows.
        openUserLiveEvent.value = getUsers()[position]
    }

    fun editUser(position: Int) {
        editUserLiveEvent.value = getUsers()[position]
    }

    fun addManuallyClicked() {
        addManuallyClickedLiveEvent.call()
    }

    fun addFromAddressBookClicked() {
        addFromAddressBookClickedLiveEvent.call()
    }

    fun loadMore() {
        if (alreadyLoading) return
        if (getAllLoaded()) return

        if (query == null) {
            infoText = null
        } else if ((query?.length ?: 0) < 3) {
            infoText = R.string.main_contacts_search_not_enough
            return
        }

        alreadyLoading = true
        val observable = if (query == null) {
            ApiClient.service.unregisteredUsers(getPage(), limit)
        } else {
            ApiClient.service.searchUnregisteredUsers(query?.trim(), getPage(), limit)
        }

        loadSubscription = observable.subscribeAsync(object : ApiSubscriberNew<List<User>>() {
            override fun onSuccess(result: List<User>) {
                // getUsers and getPage are read when the response arrives; since any query change
                // unsubscribes this request, they still refer to the mode that made it.
                getUsers().addAll(result)
                setPage(getPage() + 1)

                // A short page means there is nothing more to load
                if (result.size < limit) {
                    setAllLoaded(true)
                }

                if (query != null && getUsers().isEmpty()) {
                    infoText = R.string.settings_add_user_search_not_found
                }

                usersLiveEvent.call()
            }

            override fun onFinish() {
                super.onFinish()
                alreadyLoading = false
            }

            override fun onKnownError(message: String) {
                generalErrorLiveEvent.value = message
            }
        })
    }

    fun getUsers(): ArrayList<User> {
        return if (query == null) regularUsers else searchedUsers
    }

    /**
     * Appends to the current mode's list rather than replacing it.
     */
    fun setUsers(value: ArrayList<User>) {
        if (query == null) {
            regularUsers.addAll(value)
        } else {
            searchedUsers.addAll(value)
        }
    }

    fun getAllLoaded(): Boolean {
        return if (query == null) regularAllLoaded else searchAllLoaded
    }

    fun setAllLoaded(value: Boolean) {
        if (query == null) {
            regularAllLoaded = value
        } else {
            searchAllLoaded = value
        }
    }

    fun getPage(): Int {
        return if (query == null) regularPage else searchPage
    }

    fun setPage(value: Int) {
        if (query == null) {
            regularPage = value
        } else {
            searchPage = value
        }
    }

    // Replaces the user with the same id in place, drops it if deleted, or appends it if new
    private fun updateUserInList(user: User, usersList: MutableList<User>) {
        val existingUserInList = usersList.firstOrNull { it.id == user.id }
        // The index is taken before removal so a changed user keeps its place: a match at index 3
        // is re-inserted at 3, while a deleted user is only removed.
        val position = if (existingUserInList == null) -1 else usersList.indexOf(existingUserInList)

        if (existingUserInList != null) {
            usersList.remove(existingUserInList)
        }

        if (!user.isDeleted) {
            if (position == -1) {
                usersList.add(user)
            } else {
                usersList.add(position, user)
            }
        }
    }
}
