/*
 * Loads the pending join requests for one group channel and lets the screen accept or reject each
 * one, reporting every change through single-fire events instead of observable data. init stores
 * the channel, fetches the list, and fetches it again whenever a sync update carries a membership
 * for that channel. After each requestsLiveEvent the screen reads requests and
 * processingRequestIds directly, and finishLiveEvent fires once the list is empty. processRequest
 * marks a request as busy before its network call and clears the mark in onFinish, so repeated
 * taps on the same row are ignored.
 */
package im.grouvi.app.viewmodels

import im.grouvi.app.backend.ApiAppSubscriber
import im.grouvi.app.backend.ApiClient
import im.grouvi.app.core.subscribeAsync
import im.grouvi.app.entity.GroupChannel
import im.grouvi.app.entity.JoinRequest
import im.grouvi.app.entity.SyncData
import im.grouvi.app.entity.User
import im.grouvi.app.ui.SingleLiveEvent

class JoinRequestsViewModel : BaseViewModel() {

    lateinit var channel: GroupChannel

    var requests: ArrayList<JoinRequest> = arrayListOf()
    /**
     * Holds the ids of requests whose accept or reject call has not finished yet; a second tap on
     * such a request returns early.
     */
    var processingRequestIds: HashSet<Long> = hashSetOf()
    var infoText: Int? = null
        set(value) {
            field = value
            // Fires on every assignment, including the null set by onConnectionRestored.
            infoTextLiveEvent.call()
        }

    val requestsLiveEvent = SingleLiveEvent<Unit>()
    val finishLiveEvent = SingleLiveEvent<Unit>()
    val openUserLiveEvent = SingleLiveEvent<User>()
    val infoTextLiveEvent = SingleLiveEvent<Int>()
    val errorLiveEvent = SingleLiveEvent<Int>()

    fun init(channel: GroupChannel) {
        if (inited) return
        inited = true
        this.channel = channel

        loadRequests()

        SyncData.subject.subscribeAsync(subscriptions, {
            it.memberships.find { it.channelId == channel.id }?.let {
                loadRequests()
            }
        })
    }

    override fun onConnectionRestored() {
        infoText = null
        // Fetches again only when nothing is loaded, so a list already on screen is kept.
        if (requests.isEmpty()) loadRequests()
    }

    private fun loadRequests() {
        val service = ApiClient.service
        service.joinRequests(channel.id).subscribeAsync(subscriptions, object : ApiAppSubscriber<List<JoinRequest>>() {
            override fun onSuccess(requests: List<JoinRequest>) {
                this@JoinRequestsViewModel.requests = requests as ArrayList<JoinRequest>
                // An empty result closes the screen instead of redrawing it.
                when (requests.isEmpty()) {
                    true -> finishLiveEvent.call()
                    false -> requestsLiveEvent.call()
                }
            }

            override fun onKnownError(message: Int) {
                infoText = message
            }
        })
    }

    fun onUserClick(position: Int) {
        openUserLiveEvent.value = requests[position].user
    }

    fun processRequest(position: Int, accept: Boolean) {
        val request = requests[position]
        if (processingRequestIds.contains(request.id)) return
        processingRequestIds.add(request.id)
        // Redraws before the network call so the new busy state is shown at once.
        requestsLiveEvent.call()
        (if (accept) ApiClient.service.acceptJoinRequest(request.id)
        else ApiClient.service.rejectJoinRequest(request.id))
            .subscribeAsync(subscriptions, object : ApiAppSubscriber<Void>() {
            override fun onSuccess() {
                this@JoinRequestsViewModel.requests.remove(request)
            }

            override fun onFinish() {
                super.onFinish()
                processingRequestIds.remove(request.id)
                // Clears the busy mark and redraws, but once the last request has been removed,
                // finishLiveEvent fires instead.
                when (requests.isEmpty()) {
                    true -> finishLiveEvent.call()
                    false -> requestsLiveEvent.call()
                }
            }

            override fun onKnownError(message: Int) {
                super.onKnownError(message)
                errorLiveEvent.value = message
            }
        })
    }
}
