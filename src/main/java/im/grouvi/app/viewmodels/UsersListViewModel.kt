/*
 * Drives a user list in one of two modes. In recommended mode, the whole list is taken at once
 * from a cached value and a subject. In new-users mode, it is fetched page by page from the API.
 * init chooses the mode once. loadMore pages only in new-users mode, and onConnectionRestored
 * retries the chosen mode while loading is unfinished. The view refreshes on dataChangedLiveEvent,
 * which also fires on every footerText assignment.
 */
package im.grouvi.app.viewmodels

import im.grouvi.app.backend.ApiClient
import im.grouvi.app.backend.ApiSubscriberNewRx2
import im.grouvi.app.core.RemoteDataManager
import im.grouvi.app.core.subscribeAsync
import im.grouvi.app.entity.User
import im.grouvi.app.ui.SingleLiveEvent

class UsersListViewModel : BaseViewModel() {

    private val limit: Int = 20
    private var page: Int = 1
    var allLoaded: Boolean = false
    private var alreadyLoading: Boolean = false

    var footerText: Int? = null
        set(value) {
            // Every assignment, including null, triggers a refresh, so both the success reset and
            // the error message reach the view.
            field = value
            dataChangedLiveEvent.call()
        }

    var users = ArrayList<User>()

    val dataChangedLiveEvent = SingleLiveEvent<Unit>()
    val openUserProfileLiveEvent = SingleLiveEvent<User>()
    val callPhoneNumberLiveEvent = SingleLiveEvent<String>()

    /**
     * This stays null until loadUsers runs. onConnectionRestored treats null as the new-users
     * mode, but loadMore requires false and so does nothing.
     */
    private var isRecommendedList: Boolean? = null


    fun init(isRecommendedList: Boolean) {
        if (!inited) {
            inited = true
            loadUsers(isRecommendedList)
        }
    }

    override fun onConnectionRestored() {
        super.onConnectionRestored()
        footerText = null
        if (!alreadyLoading && !allLoaded) {
            if (isRecommendedList == true) {
                loadRecommendedUsers()
            } else {
                loadNewUsersList()
            }
        }
    }

    // Common
    fun onUserClick(position: Int) {
        openUserProfileLiveEvent.value = users[position]
    }

    fun onPhoneClick(position: Int) {
        val phone = users[position].formattedPhoneNumber
        if (phone != null) {
            callPhoneNumberLiveEvent.value = phone
        }
    }

    // Load API
    fun loadUsers(isRecommendedList: Boolean) {
        // In recommended mode this flag stays set until setRecommendedUsers receives a non-null
        // list.
        alreadyLoading = true
        this.isRecommendedList = isRecommendedList
        if (isRecommendedList) {
            loadRecommendedUsers()
        } else {
            loadNewUsersList()
        }
    }

    private fun loadRecommendedUsers() {
        setRecommendedUsers(RemoteDataManager.recommendedUsers)
        RemoteDataManager.syncRecommendedUsers()
        RemoteDataManager.recommendedUsersSubject.subscribeAsync(subscriptions, { setRecommendedUsers(it) })
    }

    private fun setRecommendedUsers(recommendedUsers: List<User>?) {
        // A null value, meaning nothing is cached yet, is ignored. A non-null value replaces the
        // whole list and marks it complete, because recommended users are not paged.
        if (recommendedUsers != null) {
            users.clear()
            users.addAll(recommendedUsers)
            allLoaded = true
            alreadyLoading = false
            dataChangedLiveEvent.call()
        }
    }

    private fun loadNewUsersList() {
        alreadyLoading = true
        ApiClient.getService().getUsers(page, limit).subscribeAsync(disposables,
                object : ApiSubscriberNewRx2<List<User>>() {
                    override fun onSuccess(result: List<User>) {
                        footerText = null
                        // With limit 20, a response of 12 users ends paging. A response of exactly
                        // 20 allows another request, which may come back empty.
                        if (result.size < limit) {
                            allLoaded = true
                        }
                        // page advances only on success, so a failed page is requested again with
                        // the same number.
                        page++
                        users.addAll(result)
                        dataChangedLiveEvent.call()
                    }

                    override fun onKnownError(message: Int) {
                        super.onKnownError(message)
                        footerText = message
                    }

                    override fun onFinish() {
                        super.onFinish()
                        alreadyLoading = false
                    }
                }
        )
    }

    fun loadMore() {
        // The explicit false check keeps loadMore idle in recommended mode and before a mode has
        // been chosen.
        if (!allLoaded && !alreadyLoading && isRecommendedList == false) {
            loadNewUsersList()
        }
    }
}
