/*
 * Holds the list state for the admin screen: it pages through channel memberships LIMIT at a time,
 * runs a separate paged search while searchTerm is set, and switches member roles through the API.
 * Regular and search results have their own lists, page counters and end flags, and whichever mode
 * is active is published as MembersData on membersDataLiveData. Both loaders share alreadyLoading,
 * so only one request runs at a time. init must be called first, because membersDataLiveData stays
 * null until then.
 */
package im.grouvi.app.ui.activities

import android.arch.lifecycle.MutableLiveData

import im.grouvi.app.R
import im.grouvi.app.backend.ApiClient
import im.grouvi.app.backend.ViewModelApiSubscriber
import im.grouvi.app.entity.GroupMember
import im.grouvi.app.entity.MembershipRole
import im.grouvi.app.ui.SingleLiveEvent
import im.grouvi.app.viewmodels.BaseViewModel

import rx.Subscription

class ManageAdminsViewModel: BaseViewModel() {

    /**
     * This stays null until init runs, and its non-null value also marks the view model as
     * initialised.
     */
    var membersDataLiveData: MutableLiveData<MembersData>? = null
    /**
     * Holds a string resource id for the hint line, or null to hide it.
     */
    var infoLiveData: MutableLiveData<Int?> = MutableLiveData()
    /**
     * Receives a member whose role request has finished, whether it succeeded or not.
     */
    var changeMemberRoleLiveData: MutableLiveData<GroupMember?> = MutableLiveData()
    var errorLiveEvent: SingleLiveEvent<Int> = SingleLiveEvent()
    private val LIMIT = 20
    private var channelId: Long = 0
    private var members = ArrayList<GroupMember>()
    private var page = 1
    /**
     * This is set once a page comes back shorter than LIMIT. For example, 45 members arrive as
     * pages of 20, 20 and 5, and after that no more requests are made.
     */
    private var allLoaded = false
    private var alreadyLoading = false
    var searchMembers = ArrayList<GroupMember>()
    var searchTerm: String? = null
        set(value) {
            field = value
            // Both requests are cancelled before the mode switches. A cancelled request cannot be
            // relied on to reach onFinish, so alreadyLoading is cleared here by hand, otherwise
            // the next load would stay blocked.
            searchSubscription?.unsubscribe()
            regularSubscription?.unsubscribe()
            alreadyLoading = false
            when (value) {
                null -> {
                    infoLiveData.value = null
                    membersDataLiveData?.let {
                        it.value = MembersData(members, allLoaded)
                    }
                    // A first page cancelled by the search is loaded again.
                    if (members.isEmpty()) loadMoreRegular()
                }
                else -> {
                    // Every new term restarts the search from page 1 with an empty list.
                    searchMembers.clear()
                    searchAllLoaded = false
                    searchPage = 1
                    membersDataLiveData?.let {
                        it.value = MembersData(searchMembers, searchAllLoaded)
                    }
                    loadMoreSearch()
                }
            }
        }
    private var searchSubscription: Subscription? = null
    private var regularSubscription: Subscription? = null
    private var searchPage = 1
    private var searchAllLoaded = false

    fun init(channelId: Long) {
        // Repeat calls, such as after the activity is recreated, keep the existing state and make
        // no new request.
        if (membersDataLiveData != null) {
            return
        }
        this.channelId = channelId
        membersDataLiveData = MutableLiveData()
        loadMore()
    }

    fun loadMore() {
        when (searchTerm) {
            null -> {
                loadMoreRegular()
            }
            else -> {
                loadMoreSearch()
            }
        }
    }

    private fun loadMoreRegular() {
        when {
            alreadyLoading -> return
            allLoaded -> return
        }
        alreadyLoading = true
        // page starts at 1 and advances only on success, so a failed page is requested again on
        // the next call.
        regularSubscription = subscribe(ApiClient.service.groupMemberships(channelId, page, LIMIT),
            object : ViewModelApiSubscriber<List<GroupMember>>() {

                override fun onSuccess(response: List<GroupMember>) {
                    members.addAll(response)
                    if (response.size < LIMIT) {
                        allLoaded = true
                    }
                    page++
                    membersDataLiveData?.let {
                        it.value = MembersData(members, allLoaded)
                    }
                }

                override fun onFinish() {
                    super.onFinish()
                    alreadyLoading = false
                }

            })
    }

    private fun loadMoreSearch() {
        when {
            alreadyLoading -> return
            searchAllLoaded -> return
        }
        val searchTerm = searchTerm?.trim()
        // Terms shorter than two characters after trimming are not sent. For example, " a " trims
        // to "a": the list is emptied and marked complete to stop further loads, and the hint is
        // shown.
        if (searchTerm == null || searchTerm.length < 2) {
            membersDataLiveData?.let {
                it.value = MembersData(ArrayList(), true)
            }
            infoLiveData.value = R.string.group_group_info_manage_admins_search_enter_at_least
            return
        }
        infoLiveData.value = null
        alreadyLoading = true
        searchSubscription = subscribe(ApiClient.service.groupMembershipsBySearchTerm(channelId,
                searchTerm, searchPage, LIMIT),
            object : ViewModelApiSubscriber<List<GroupMember>>() {

                override fun onSuccess(response: List<GroupMember>) {
                    searchMembers.addAll(response)
                    if (response.size < LIMIT) {
                        searchAllLoaded = true
                        // "No members found" appears only when the final page leaves the whole
                        // result empty.
                        if (searchMembers.isEmpty()) {
                            infoLiveData.value = R.string.no_members_found
                        }
                    }
                    searchPage++
                    membersDataLiveData?.let {
                        it.value = MembersData(searchMembers, searchAllLoaded, searchTerm)
                    }
                }

                override fun onFinish() {
                    super.onFinish()
                    alreadyLoading = false
                }

            })
    }

    fun changeMemberRole(member: GroupMember) {
        // The current role picks the endpoint: members are promoted and admins are demoted.
        val call = when (member.role.isAdmin) {
            false -> ApiClient.service.makeMemberAdmin(member.id)
            true -> ApiClient.service.makeAdminMember(member.id)
        }
        subscribe(call, object: ViewModelApiSubscriber<Void>() {
            
            override fun onSuccess() {
                // The role is flipped locally only after the server confirms. The same member
                // object is then posted so its row is redrawn.
                member.role = when (member.role.isAdmin) {
                    true -> MembershipRole.MEMBER
                    false -> MembershipRole.ADMIN
                }
                changeMemberRoleLiveData.value = member
            }

            override fun onFailure() {
                errorLiveEvent.value = R.string.group_group_info_manage_admins_failed
                changeMemberRoleLiveData.value = member
            }

        })
    }

    /**
     * The lists passed here are the view model's own lists, not copies, and they keep growing as
     * pages arrive.
     */
    class MembersData(var members: ArrayList<GroupMember>, var allLoaded: Boolean, var searchTerm: String? = null)

}
