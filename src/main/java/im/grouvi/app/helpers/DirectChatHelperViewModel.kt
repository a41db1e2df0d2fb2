/*
 * Opens a one-to-one chat with userId, reusing a locally stored joined chat when there is one and
 * otherwise asking the server to create it. The view calls init once and then initiate, which
 * either starts the chat or fires initialAlertLiveEvent if the user has no joined direct chat at
 * all. Outcomes reach the view only through the live events: progress on and off, the membership
 * to open, or an error message.
 */
package im.grouvi.app.helpers

import im.grouvi.app.R
import im.grouvi.app.backend.ApiClient
import im.grouvi.app.backend.ApiSubscriberNew
import im.grouvi.app.core.ChannelItemsManager
import im.grouvi.app.core.ChannelsManager
import im.grouvi.app.core.MembershipsManager
import im.grouvi.app.core.subscribeAsync
import im.grouvi.app.entity.ChannelItem
import im.grouvi.app.entity.ChannelMembership
import im.grouvi.app.ui.SingleLiveEvent
import im.grouvi.app.viewmodels.BaseViewModel
import rx.Observable

class DirectChatHelperViewModel : BaseViewModel() {
    var userId: Long = 0
    val progressLiveEvent = SingleLiveEvent<Boolean>()
    val initialAlertLiveEvent = SingleLiveEvent<Long>()
    val startLiveEvent = SingleLiveEvent<ChannelMembership>()
    val errorLiveEvent = SingleLiveEvent<String>()

    private val userHasAnyDirectChat: Boolean
        get() {
            // Blocks the calling thread until the local query emits; the result is true if any
            // direct-chat item has a joined role.
            val items = ChannelItemsManager.getByChannelType("Direct").toBlocking().single()
            val filtered = ArrayList<ChannelItem>()
            for (item in items) {
                if (item.membership.role.isJoined) {
                    filtered.add(item)
                }
            }
            return !filtered.isEmpty()
        }

    fun init(userId: Long?) {
        if (inited) {
            return
        }
        inited = true
        // Only the first init call takes effect; a null id becomes 0.
        this.userId = userId ?: 0
    }

    fun initiate() {
        performInLoggedInState {
            if (userHasAnyDirectChat) {
                startChat()
            } else {
                initialAlertLiveEvent.call()
            }
        }
    }

    fun startChat() {
        // Use the locally stored direct chat if present, otherwise create one on the server
        val observable = Observable.concat(
                getChannelMembershipFromDB(),
                ApiClient.service.createDirectChat(userId)
        ).first { result -> result != null }

        observable.subscribeAsync(subscriptions, object : ApiSubscriberNew<ChannelMembership>() {
            override fun onStart() {
                super.onStart()
                progressLiveEvent.value = true
            }

            override fun onFinish() {
                super.onFinish()
                progressLiveEvent.value = false
            }

            override fun onSuccess(result: ChannelMembership) {
                startLiveEvent.value = result
            }

            override fun onFailure(code: Int, errorKeys: List<String>, errorData: Map<String, Any>?) {
                // Only a 422 carrying the initiator_cannot_start_chat key gets the
                // restricted-chats message; every other failure gets the generic one.
                if (code == 422 && errorKeys.contains("initiator_cannot_start_chat")) {
                    onKnownError(R.string.profile_restricted_direct_chats)
                } else {
                    onKnownError(R.string.direct_cannot_start_direct)
                }
            }

            override fun onKnownError(message: String) {
                errorLiveEvent.value = message
            }
        })
    }

    private fun getChannelMembershipFromDB(): Observable<ChannelMembership?> {
        val channel = ChannelsManager.getByUserId(userId).toBlocking().single()
        var membership: ChannelMembership? = null
        if (channel != null) {
            val dbMembership = MembershipsManager.getByChannelId(channel.id).toBlocking().single()
            // A channel found for the user whose membership is not joined counts as no local chat,
            // so the server is asked instead.
            if (dbMembership != null && dbMembership.role.isJoined) {
                membership = ChannelMembership()
                membership.channel = channel
                membership.membership = dbMembership
            }
        }
        // Exactly one value, possibly null, is always emitted, which the first filter in startChat
        // relies on.
        return Observable.just(membership)
    }
}
