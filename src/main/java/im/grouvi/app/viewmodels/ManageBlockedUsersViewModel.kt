/*
 * Keeps a paged list of a group channel's banned members, loaded from the API and kept current by
 * ban and unban events that arrive through sync. init must be called first, since it sets the
 * channel, loads page one and subscribes to sync. loadMore appends pages until a short page
 * arrives. blockUser and unblockUser mark a member id as busy until a matching event clears it.
 * Each change to bannedMembers or processingMemberIds fires bannedMembersLiveEvent so the view can
 * redraw.
 */
package im.grouvi.app.viewmodels

import android.arch.lifecycle.MutableLiveData

import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.backend.ApiClient
import im.grouvi.app.backend.ViewModelApiSubscriber
import im.grouvi.app.core.subscribeAsync
import im.grouvi.app.entity.BannedGroupMember
import im.grouvi.app.entity.EventMessage
import im.grouvi.app.entity.EventType
import im.grouvi.app.entity.GroupChannel
import im.grouvi.app.entity.SyncData
import im.grouvi.app.entity.User
import im.grouvi.app.ui.SingleLiveEvent

import rx.Observable

class ManageBlockedUsersViewModel : BaseViewModel() {
    /**
     * Stops page requests from overlapping. onFinish clears it, so a failed request lets the same
     * page be tried again.
     */
    private var alreadyLoading = false
    private val limit = 20
    /**
     * Counts from 1 and goes up only after a successful page.
     */
    private var page = 1
    lateinit var channel: GroupChannel
    var bannedMembers = ArrayList<BannedGroupMember>()
    var processingMemberIds = HashSet<Long>()
    var allLoaded = false
    var bannedMembersLiveEvent: SingleLiveEvent<Unit> = SingleLiveEvent()
    var noBannedMembersLiveData: MutableLiveData<String> = MutableLiveData<String>()
    val manageDialogLiveEvent = SingleLiveEvent<BannedGroupMember>()
    val openProfileLiveEvent = SingleLiveEvent<User>()
    val reviewMessagesLiveEvent = SingleLiveEvent<BannedGroupMember>()
    var errorLiveEvent: SingleLiveEvent<Int> = SingleLiveEvent()

    fun init(channel: GroupChannel) {
        if (inited) {
            return
        }
        inited = true
        this.channel = channel
        loadMore()
        // Keeps only event messages for this channel and drops batches that contain none of them.
        SyncData.subject.map {syncData ->
            syncData.messages.filter { it.channelId == channel.id }.filterIsInstance<EventMessage>()
        }.filter{
            it.isNotEmpty()
        }.subscribeAsync(subscriptions, ::onEventsReceived)
    }

    fun loadMore() {
        if (alreadyLoading || allLoaded) {
            return
        }
        alreadyLoading = true
        ApiClient.service.getBannedUsers(channel.id, page, limit).subscribeAsync(subscriptions, object : ViewModelApiSubscriber<List<BannedGroupMember>>() {
            override fun onSuccess(result: List<BannedGroupMember>) {
                bannedMembers.addAll(result)
                // The empty-state text is shown only when the first page is empty. An empty later
                // page just ends paging.
                if (page == 1 && result.isEmpty()) {
                    noBannedMembersLiveData.value = App.s(R.string.group_group_info_blocked_users_no_blocked_users)
                } else bannedMembers.sortBy {it.banType }
                // With a limit of 20, a page of 20 means more may follow. A page of 7 sets
                // allLoaded, and later loadMore calls return at once.
                allLoaded = result.size < limit
                page++
                bannedMembersLiveEvent.call()
            }

            override fun onFinish() {
                super.onFinish()
                alreadyLoading = false
            }
        })
    }

    fun onAdminBlockedUserClick(position: Int) {
        // In anonymous channels, tapping a member does not open a profile.
        if (channel.isAnonymous)
            return
        openProfileLiveEvent.value = bannedMembers[position].user
    }

    fun onAdminBlockedUserManageButtonClick(position: Int) {
        manageDialogLiveEvent.value = bannedMembers[position]
    }

    fun onSpamBlockedUserClick(position: Int) {
        reviewMessagesLiveEvent.value = bannedMembers[position]
    }

    fun unblockUser(memberId: Long) {
        toggleBlockUser(memberId, ApiClient.service.unbanUser(memberId))
    }

    fun blockUser(memberId: Long, banPeriod: Int) {
        toggleBlockUser(memberId, ApiClient.service.banUser(memberId, banPeriod))
    }

    /**
     * The id stays in processingMemberIds until a matching ban or unban event arrives through
     * sync, or the request fails; a repeat toggle for that id is ignored meanwhile.
     */
    private fun toggleBlockUser(memberId: Long, apiClientRequest: Observable<Void>) {
        if (processingMemberIds.contains(memberId))
            return
        processingMemberIds.add(memberId)
        bannedMembersLiveEvent.call()
        // On success nothing is cleared here. The id is removed only when the sync event is
        // handled.
        subscribe(apiClientRequest, object: ViewModelApiSubscriber<Void>() {
            override fun onFailure() {
                processingMemberIds.remove(memberId)
                bannedMembersLiveEvent.call()
                errorLiveEvent.value = R.string.group_chat_blocked_users_user_failed_to_block
            }
        })
    }

    private fun onEventsReceived(eventMessages: List<EventMessage>) {
        eventMessages.forEach {
            val member = it.data.membership ?: return@forEach

            when(it.eventType ?: return@forEach) {
                EventType.USER_BANNED -> onUserBanned(member)
                EventType.USER_UNBANNED -> onUserUnbanned(member)
                else -> return@forEach
            }
        }
    }

    private fun onUserBanned(member: BannedGroupMember) {
        // indexOf depends on how BannedGroupMember defines equality. A known member is replaced in
        // place, and an unknown one is appended.
        val index = bannedMembers.indexOf(member)
        if (index != -1)
            bannedMembers[index] = member
        else
            bannedMembers.add(member)
        // A list of one needs no sorting.
        if (bannedMembers.size > 1)
            bannedMembers.sortBy { it.banType }
        processingMemberIds.remove(member.id)
        bannedMembersLiveEvent.call()
    }

    private fun onUserUnbanned(member: BannedGroupMember) {
        val index = bannedMembers.indexOf(member)
        // An unban event for a member not in the list is ignored, so that member's id stays in
        // processingMemberIds.
        if (index != -1) {
            bannedMembers.removeAt(index)
            processingMemberIds.remove(member.id)
            bannedMembersLiveEvent.call()
            if (bannedMembers.isEmpty())
                noBannedMembersLiveData.value = App.s(R.string.group_group_info_blocked_users_no_blocked_users)
        }
    }
}
