/*
 * Backs a screen where the current app's users are defined or undefined as recommended contacts.
 * init zips the joined direct-chat users of this app with the server's recommended list, and marks
 * the recommended ones as selected. Setting query switches users and allLoaded between that
 * regular list and a search list filled by searchAppUsers. toggleUser sends a define or undefine
 * request while tracking the in-flight id. The UI redraws on usersLiveEvent and infoTextLiveEvent,
 * and any successful toggle makes onCleared resync recommended users.
 */
package im.grouvi.app.viewmodels

import im.grouvi.app.R
import im.grouvi.app.backend.ApiClient
import im.grouvi.app.backend.ApiSubscriberNewRx2
import im.grouvi.app.backend.ViewModelApiSubscriber
import im.grouvi.app.core.ChannelItemsManager
import im.grouvi.app.core.RemoteDataManager
import im.grouvi.app.core.subscribeAsync
import im.grouvi.app.entity.DirectChannel
import im.grouvi.app.entity.User
import im.grouvi.app.helpers.AppHelper
import im.grouvi.app.ui.SingleLiveEvent
import io.reactivex.disposables.Disposable
import rx.Observable
import rx.functions.Func2

class ManageAppContactsViewModel : BaseViewModel() {

    /**
     * There is no equality check, so every assignment fires infoTextLiveEvent, even a repeated
     * value.
     */
    var infoText: Int? = null
        set(value) {
            field = value

            infoTextLiveEvent.call()
        }

    /**
     * Cancelling the previous search and clearing alreadyLoading lets a new request start at once.
     * A null query returns to the regular list, while a non-null one empties old results first.
     */
    var query: String? = null
        set(value) {
            field = value
            searchDisposable?.dispose()
            alreadyLoading = false

            if (value == null) {
                infoText = null

                usersLiveEvent.call()
            } else {
                searchUsers.clear()
                searchAllLoaded = false

                usersLiveEvent.call()

                loadMoreSearch()
            }
        }

    val users: ArrayList<User>
        get() {
            return if (query == null) {
                regularUsers
            } else {
                searchUsers
            }
        }

    val allLoaded: Boolean
        get() {
            return if (query == null) {
                regularAllLoaded
            } else {
                searchAllLoaded
            }
        }

    var regularAllLoaded = false
    private var alreadyLoading = false
    private var searchAllLoaded = false

    private var changed = false

    private var searchDisposable: Disposable? = null

    private val limit = 50

    /**
     * Ids defined on the server: seeded from the recommended list in processUsers and updated only
     * after a toggle request succeeds.
     */
    var selectedUserIds: HashSet<Long> = HashSet()

    /**
     * Ids with a request in flight; toggleUser ignores taps on them until onFinish removes them.
     */
    var processingUserIds: HashSet<Long> = HashSet()

    var regularUsers: ArrayList<User> = ArrayList()

    var searchUsers: ArrayList<User> = ArrayList()

    val usersLiveEvent = SingleLiveEvent<Unit>()

    val infoTextLiveEvent = SingleLiveEvent<Unit>()

    val openUserLiveEvent = SingleLiveEvent<User>()

    /**
     * Guarded by inited, so the load runs once per view model instance.
     */
    fun init() {
        if (inited) {
            return
        }
        inited = true

        val localUsersObservable = ChannelItemsManager.getByChannelType("Direct")
            .map { directChannelItems ->
                directChannelItems
                    .filter {
                        it.membership.role.isJoined && !it.channel.deleted
                    }
                    .mapNotNull {
                        it.channel as? DirectChannel
                    }
                    .map {
                        it.user
                    }
                    .filter {
                        it.appId == AppHelper.appId
                    }
            }

        // zip emits only once both sources have emitted, pairing the local list with the
        // recommended list.
        val observable = Observable.zip(
            localUsersObservable,
            ApiClient.service.recommendedUsers(limit = 1000),
            Func2 { local: List<User>, defined: List<User> ->
                processUsers(local, defined)
            }
        )

        subscribe(observable, object : ViewModelApiSubscriber<List<User>>() {
            override fun onSuccess(result: List<User>) {
                regularUsers.addAll(result)

                regularAllLoaded = true

                usersLiveEvent.call()
            }
        })
    }

    /**
     * Recommended users come first, then local users not already present, compared by User
     * equality. Example: defined [A, B] and local [B, C] give [A, B, C], with A and B selected.
     */
    private fun processUsers(local: List<User>, defined: List<User>): List<User> {
        selectedUserIds.addAll(defined.map { it.id })

        val list = ArrayList(defined)

        for (user in local) {
            if (!list.contains(user)) {
                list.add(user)
            }
        }

        return list
    }

    /**
     * Only page 1 with limit 50 is fetched, then searchAllLoaded is set, so later calls return
     * early until query changes.
     */
    private fun loadMoreSearch() {
        if (alreadyLoading || searchAllLoaded) {
            return
        }

        val trimmedQuery = query?.trim()

        // Example: "  ab " trims to "ab", whose length 2 shows the not-enough hint and sends no
        // request.
        if (trimmedQuery == null || trimmedQuery.length < 3) {
            infoText = R.string.settings_admin_add_user_search_not_enough

            return
        } else {
            infoText = null
        }

        alreadyLoading = true

        searchDisposable = ApiClient.service.searchAppUsers(
                term = trimmedQuery,
                page = 1,
                limit = limit
            ).subscribeAsync(
            object :
                ApiSubscriberNewRx2<List<User>>() {
                override fun onSuccess(result: List<User>) {
                    searchUsers.addAll(result)

                    searchAllLoaded = true

                    if (searchUsers.isEmpty()) {
                        infoText = R.string.main_contacts_search_not_found
                    }

                    usersLiveEvent.call()
                }

                override fun onFinish() {
                    super.onFinish()

                    // Clearing the guard here lets the next query start a new search.
                    alreadyLoading = false
                }
            }
        )
    }

    fun openUser(position: Int) {
        // position indexes whichever list users currently returns, so it must match the list the
        // UI drew.
        openUserLiveEvent.value = users[position]
    }

    fun toggleUser(position: Int) {
        val user = users[position]

        if (processingUserIds.contains(user.id)) {
            return
        }

        processingUserIds.add(user.id)

        // Redraw so the row shows its processing state before the request completes.
        usersLiveEvent.call()

        if (selectedUserIds.contains(user.id)) {
            toggleRequest(
                ApiClient.service.undefineUser(user.id),
                user.id
            ) {
                selectedUserIds.remove(user.id)
            }
        } else {
            toggleRequest(
                ApiClient.service.defineUser(user.id),
                user.id
            ) {
                selectedUserIds.add(user.id)

                // A user defined from search results joins the regular list, so it still appears
                // after the query is cleared.
                if (!regularUsers.contains(user)) {
                    regularUsers.add(user)
                }
            }
        }
    }

    private fun toggleRequest(
        observable: Observable<Unit>,
        userId: Long,
        onSuccess: () -> Unit
    ) {
        subscribe(observable, object : ViewModelApiSubscriber<Unit>() {
            override fun onSuccess(result: Unit) {
                onSuccess()

                changed = true
            }

            override fun onFinish() {
                super.onFinish()

                processingUserIds.remove(userId)

                usersLiveEvent.call()
            }
        })
    }

    /**
     * Resync runs only if at least one toggle succeeded while this view model lived.
     */
    override fun onCleared() {
        super.onCleared()

        if (changed) {
            RemoteDataManager.syncRecommendedUsers()
        }
    }
}
