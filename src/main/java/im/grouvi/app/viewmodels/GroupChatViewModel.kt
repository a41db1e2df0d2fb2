/*
 * Drives a group chat screen on top of AbstractChatViewModel. From the channel and the user's
 * membership it decides which views, footer, bottom button and subtitle show, and it runs
 * group-only actions: joining, requesting access, pinning, spam reports and bans. init must run
 * first because channel is lateinit. After that, updates from the base class arrive in
 * onMembershipUpdated, onChannelUpdated and onMessagesUpdated, which keep pinnedMessage in step.
 * Most actions change local state first, post syncControlsLiveEvent or a one-shot event for the
 * view, then call ApiClient and restore the earlier state if the call fails.
 */
package im.grouvi.app.viewmodels

import android.arch.lifecycle.MutableLiveData
import android.text.SpannableString
import android.text.Spanned
import im.grouvi.app.App
import im.grouvi.app.AppSession
import im.grouvi.app.R
import im.grouvi.app.backend.ApiClient
import im.grouvi.app.backend.ApiSubscriberNew
import im.grouvi.app.core.MessagesManager
import im.grouvi.app.core.mqtt.SocketManager
import im.grouvi.app.core.subscribeAsync
import im.grouvi.app.core.subscribeInBackground
import im.grouvi.app.entity.Action
import im.grouvi.app.entity.ActionMenuItem
import im.grouvi.app.entity.Channel
import im.grouvi.app.entity.ContentMessage
import im.grouvi.app.entity.GroupChannel
import im.grouvi.app.entity.GroupPresenceData
import im.grouvi.app.entity.InstantAction
import im.grouvi.app.entity.Membership
import im.grouvi.app.entity.Message
import im.grouvi.app.ui.SingleLiveEvent
import rx.Observable
import java.util.Date

class GroupChatViewModel : AbstractChatViewModel() {
    /**
     * Nearly every getter below reads this, so reading any of them before init throws
     * UninitializedPropertyAccessException.
     */
    lateinit var channel: GroupChannel
    var membership: Membership? = null

    /**
     * The base class reaches the channel through this property; the setter casts, so assigning a
     * channel that is not a GroupChannel throws ClassCastException.
     */
    override var abstractChannel: Channel
        get() = channel
        set(value) { channel = value as GroupChannel }

    override var abstractMembership: Membership?
        get() = membership
        set(value) { membership = value }

    val showJoinWithUsernameInputLiveEvent = SingleLiveEvent<Unit>()
    val showJoinWithGroupInfoLiveEvent = SingleLiveEvent<Unit>()
    val showJoinRequestRejectedMessageLiveEvent = SingleLiveEvent<Unit>()
    val showAdminSpamDialogFragment = SingleLiveEvent<ContentMessage>()
    /**
     * Holds the message server id, the ban period and the date the target's current ban ends, as
     * posted by blockUser for the override prompt.
     */
    val showOverrideBlockPrompt = SingleLiveEvent<Triple<Long, Int, Date>>()
    /**
     * Holds the message server id and the ban period, posted when an owner tries to block an
     * admin.
     */
    val showBlockAdminPrompt = SingleLiveEvent<Pair<Long, Int>>()
    val pinMessageLiveEvent = SingleLiveEvent<ContentMessage>()
    /**
     * The Boolean is true when another membership made the pin; from the message menu it also
     * needs the message not to be pin-dismissed.
     */
    val unpinMessageLiveEvent = SingleLiveEvent<Boolean>()
    val contactUserLiveEvent = SingleLiveEvent<Long>()

    /**
     * The setter ignores its value, so search is hidden only for comment groups and nothing else
     * can change that.
     */
    override var searchMenuVisible: Boolean
        get() = !channel.isCommentsGroup
        set(value) {}

    /**
     * Last count received from presence data; while it is 0 the subtitle leaves out the online
     * part.
     */
    private var onlineMembersCount = 0

    /**
     * True while a join or a join request is in flight; bottomButtonData then returns an empty
     * BottomButtonData.
     */
    private var requestInProgress = false

    /**
     * Lazy, so it is computed on first read and does not follow later membership or channel
     * changes; a user who joins after the title was read still gets the private-group text.
     */
    val accessDeniedGroupTitle: String? by lazy {
        when {
            privateGroupChatAccessDenied -> App.s(R.string.group_this_group_is_private)
            localGroupChatAccessDenied -> App.s(R.string.chat_group_join_locality_title)
            else -> null
        }
    }

    /**
     * Also lazy. A ban reason wins over the deleted text, which wins over the locality text;
     * otherwise the plain channel description is used.
     */
    val accessDeniedGroupDescription: String? by lazy {
        when {
            membership?.banType?.isBanned == true -> membership?.banReason
            channel.deleted -> App.s(R.string.chat_group_this_group_was_deleted)
            localGroupChatAccessDenied -> App.s(R.string.chat_group_join_locality_description, channel.location?.name ?: "")
            else -> channel.description
        }
    }

    /**
     * Recomputed on every read, unlike the lazy fields above. A joined user who is not banned gets
     * no footer.
     */
    val footerText: Spanned?
        get() = when {
            membership?.banType?.isBanned == true -> SpannableString(membership?.banReason)
            membership?.role?.isJoined == true -> null
            else -> channel.descriptionWithGroupAttributes
        }

    val pinnedMessageLiveData = MutableLiveData<ContentMessage>()

    private var pinnedMessage: ContentMessage? = null

    /**
     * The only writer of pinnedMessage, which keeps the field and pinnedMessageLiveData equal.
     */
    private fun setPinnedMessage(value: ContentMessage?) {
        pinnedMessage = value
        pinnedMessageLiveData.value = pinnedMessage
    }

    /**
     * Branch order matters. A joined non-owner, non-admin in a read-only group gets the read-only
     * label with no action. Joined users never reach requestInProgress, so only non-members see
     * the progress button. A private group shows request-sent while pending and request-access
     * otherwise.
     */
    val bottomButtonData: BottomButtonData?
        get() = when {
            localGroupChatAccessDenied -> null

            channel.isCommentsGroup -> null

            membership?.role?.isJoined == true -> when {
                channel.readOnly -> when {
                    membership?.banType?.isBanned == true -> null

                    channel.deleted -> null

                    membership?.role?.isOwner == false && membership?.role?.isAdmin == false -> BottomButtonData(R.string.group_read_only)

                    else -> null
                }
                else -> null
            }

            requestInProgress -> BottomButtonData()

            membership?.banType?.isBanned == true -> null

            channel.deleted -> null

            channel.privacy.isPrivate ->
                when {
                    membership?.role?.isPending == true -> BottomButtonData(R.string.group_request_sent)

                    else -> BottomButtonData(R.string.group_request_access, ::onJoinRequest)
                }

            channel.readOnly -> BottomButtonData(R.string.group_footer_read_only, ::onJoinGroup)

            else -> BottomButtonData(R.string.group_join_group, ::onJoinGroup)
        }

    /**
     * The checks compare the membership field, read before super.onMembershipUpdated runs, with
     * the incoming one, so they see the transition from old to new.
     */
    override fun onMembershipUpdated(updatedMembership: Membership) {
        val channel = channel
        when {
            // join request was rejected
            channel.isPrivate && membership?.role?.isPending == true && updatedMembership.role.isNoRole -> {
                showJoinRequestRejectedMessageLiveEvent.call()
            }
            // On becoming joined, the channel is subscribed on the socket with the new membership,
            // the pin is fetched and the loaded messages are written back to MessagesManager in
            // the background.
            membership?.role?.isJoined != true && updatedMembership.role.isJoined -> {
                SocketManager.subscribeChannel(this.channel, updatedMembership)
                refreshPinnedMessage()
                MessagesManager.rawUpdate(messages.toList()).subscribeInBackground()
            }
        }

        super.onMembershipUpdated(updatedMembership)
    }

    /**
     * Private groups hide the message list until the user has joined; a null membership counts as
     * not joined.
     */
    override val recyclerViewVisible: Boolean
        get() {
            return if (channel.isPrivate) {
                membership?.role?.isJoined ?: false
            } else {
                true
            }
        }

    /**
     * On top of the base class conditions, a read-only group lets only owners and admins write.
     */
    override val chatEditorViewVisible: Boolean
        get() {
            return super.chatEditorViewVisible
                    && when {
                        channel.readOnly -> {
                            when {
                                membership?.role?.isOwner == true -> true
                                membership?.role?.isAdmin == true -> true
                                else -> false
                            }
                        }
                        else -> true
                    }
        }

    /**
     * A repeated call only asks the view to resync and ignores its new arguments.
     */
    fun init(channel: GroupChannel, membership: Membership? = null, target: ChatTarget? = null) {
        if (inited) {
            syncControlsLiveEvent.call()
            return
        }
        inited = true

        this.channel = channel
        this.membership = membership
        // Both fields are set before super.init(target), so anything run from it can read
        // abstractChannel and abstractMembership.
        super.init(target)

        // When access is denied no messages load. The pin is fetched only for joined users, since
        // onMembershipUpdated fetches it later on joining.
        if (privateGroupChatAccessDenied || localGroupChatAccessDenied) {
            syncControlsLiveEvent.call()
        } else {
            initialLoadChat()
            if (membership?.role?.isJoined == true) {
                refreshPinnedMessage()
            }
        }
    }

    /**
     * True for a private channel unless the membership exists and is joined.
     */
    val privateGroupChatAccessDenied: Boolean
        get() = channel.isPrivate && membership?.role?.isJoined != true

    // a local user may only open local groups of their own country
    val localGroupChatAccessDenied: Boolean
        get() {
            // No restriction applies when the channel is not local or the user is not marked
            // local.
            if (!channel.local || AppSession.user?.local != true) return false
            // A local user with no country code is denied every local group. A user with code DE
            // is denied a channel located in FR, and also a channel with no location, since null
            // differs from DE.
            val countryCode = AppSession.user?.location?.countryCode ?: return true
            return countryCode != channel.location?.countryCode
        }

    /**
     * Deleted groups show no badge, whatever counts the membership carries; the same holds for
     * requests below.
     */
    val spammersMenuItemCount: Int
        get() = if (channel.deleted) 0 else membership?.spammersCount ?: 0

    val requestsMenuItemCount: Int
        get() = if (channel.deleted) 0 else membership?.requestsCount ?: 0

    /**
     * Extends the base menu. Contact appears only in non-anonymous channels for logged-in users,
     * on others' messages whose author is not deleted. Pin or Unpin appears only for owners and
     * admins on non-deleted messages in non-personal channels.
     */
    override fun getMenuItems(message: ContentMessage): List<ActionMenuItem> {
        val builder = ArrayList(super.getMenuItems(message))

        if (!channel.isAnonymous && AppSession.isLoggedIn() && !message.isMine && message.user?.isDeleted != true) {
            builder.add(ActionMenuItem(Action.ContactUser) {
                // Nothing is posted when the author has no id.
                message.user?.id?.let { contactUserLiveEvent.value = it }
            })
        }

        if (!channel.isPersonal && !message.isDeleted && (membership?.role?.isOwner == true || membership?.role?.isAdmin == true)) {
            if (message.isPinned) {
                builder.add(ActionMenuItem(Action.Unpin) {
                    unpinMessageLiveEvent.value = channel.pinnerMembershipId != membership?.id && !message.isPinDismissed
                })
            } else {
                builder.add(ActionMenuItem(Action.PinMessage) {
                    pinMessageLiveEvent.value = message
                })
            }
        }

        return builder
    }

    override fun onChannelUpdated(updatedChannel: Channel) {
        super.onChannelUpdated(updatedChannel)

        // Runs on every channel update; refreshPinnedMessage does no work when the pinned id has
        // not changed.
        refreshPinnedMessage()
    }

    override fun onMessagesUpdated(updatedMessages: List<Message>) {
        super.onMessagesUpdated(updatedMessages)

        // Matched by equality with the current pin; an updated copy replaces it and a
        // pin-dismissed copy clears it.
        updatedMessages.find { it == pinnedMessage }?.let {
            // Assumes the pin is a ContentMessage; any other Message type throws
            // ClassCastException here.
            it as ContentMessage

            setPinnedMessage(if (it.isPinDismissed) null else it)
        }
    }

    /**
     * Acts only when the channel's pinned id differs from the shown pin's server id. With id 42
     * shown and channel id 42 nothing happens; with channel id 42 and no pin shown it loads
     * message 42 from local storage, falling back to the server.
     */
    private fun refreshPinnedMessage() {
        val pinnedMessageId = channel.pinnedMessageId
        if (pinnedMessageId != pinnedMessage?.serverId) {
            if (pinnedMessageId == null) {
                setPinnedMessage(null)
            } else {
                MessagesManager.getMessageByServerId(pinnedMessageId)
                        .flatMap { message ->
                            if (message == null) {
                                // The server copy is stored locally in the background while it is
                                // passed on for display.
                                return@flatMap ApiClient.service.message(pinnedMessageId)
                                        .doOnNext { MessagesManager.rawUpdate(it).subscribeInBackground() }
                            }
                            return@flatMap Observable.just(message)
                        }.subscribeAsync(subscriptions, { it: Message ->
                    it as ContentMessage

                    // A pin the user dismissed is never shown.
                    setPinnedMessage(if (it.isPinDismissed) null else it)
                })
            }
        }
    }

    /**
     * Members who are neither admin nor owner only dismiss the pin for themselves; admins and
     * owners get the unpin prompt instead.
     */
    fun onDismissPinnedMessageClicked() {
        if (membership?.role?.isAdmin != true && membership?.role?.isOwner != true) {
            dismissPinnedMessage()

            return
        }

        unpinMessageLiveEvent.value = channel.pinnerMembershipId != membership?.id
    }

    /**
     * Does nothing when the channel has no pin. The pin is hidden before the request and put back
     * if it fails.
     */
    fun unpinMessage() {
        val pinnedMessageId = channel.pinnedMessageId ?: return

        // Snapshot taken before clearing so onError can restore it.
        val pinnedMessage = pinnedMessage
        setPinnedMessage(null)

        ApiClient.service.unpinMessage(pinnedMessageId).subscribeAsync(onError = {
            setPinnedMessage(pinnedMessage)
        })
    }

    /**
     * Same pattern as unpinMessage: the new pin shows at once and the previous one comes back on
     * error.
     */
    fun pinMessage(message: ContentMessage) {
        val serverId = message.serverId

        val pinnedMessage = pinnedMessage
        setPinnedMessage(message)

        ApiClient.service.pinMessage(serverId).subscribeAsync(onError = {
            setPinnedMessage(pinnedMessage)
        })
    }

    /**
     * Does nothing when no pin is shown.
     */
    fun dismissPinnedMessage() {
        pinnedMessage?.let { message ->
            val serverId = message.serverId

            val pinnedMessage = pinnedMessage
            setPinnedMessage(null)

            ApiClient.service.dismissPinnedMessage(serverId).subscribeAsync(onError = {
                setPinnedMessage(pinnedMessage)
            })
        }
    }

    fun onGoToPinnedMessage() {
        pinnedMessage?.let {
            // Jumps to the pin by its serial within this channel's id.
            goToMessageLiveEvent.value = abstractChannel.id to ChatTarget(it.serial, 200, true)
        }
    }

    /**
     * Both join paths are wrapped in performInLoggedInState and reach the view as function
     * references in bottomButtonData.
     */
    private fun onJoinGroup() = performInLoggedInState { checkAndJoinGroup() }

    /**
     * Anonymous groups ask for a username first, which joinGroup takes as fakeUsername.
     * Age-restricted groups, or descriptions over 50 characters, show the group info first. For
     * example 51 characters shows info and 50 joins at once; && binds tighter than ||.
     */
    private fun checkAndJoinGroup() {
        val description = channel.descriptionWithGroupAttributes

        when {
            channel.privacy.isAnonymous -> {
                showJoinWithUsernameInputLiveEvent.call()
            }
            channel.ageRestricted || description != null && description.length > 50 -> {
                showJoinWithGroupInfoLiveEvent.call()
            }
            else -> {
                joinGroup()
            }
        }
    }

    private fun onJoinRequest() = performInLoggedInState { performJoinRequest() }

    /**
     * The flag and the resync make the bottom button show progress; both the error and the success
     * callback clear it.
     */
    private fun performJoinRequest() {
        requestInProgress = true
        syncControlsLiveEvent.call()

        ApiClient.service.createMembershipRequest(channel.id)
            .subscribeAsync(subscriptions,
                onError = {
                    requestInProgress = false
                    syncControlsLiveEvent.call()
                }) {
                    // called once the request has finished
                    requestInProgress = false
                    syncControlsLiveEvent.call()
                }
    }

    /**
     * Returns at once for an already joined user, so no request is sent.
     */
    fun joinGroup(fakeUsername: String? = null) {
        if (membership?.role?.isJoined == true) return

        requestInProgress = true

        syncControlsLiveEvent.call()

        ApiClient.service.joinGroup(channel.id, fakeUsername).subscribeAsync(subscriptions, object : ApiSubscriberNew<Membership>() {
            override fun onFailure(code: Int, errorKeys: List<String>, errorData: Map<String, Any>?) {
                // A 422 whose first error key is the country mismatch shows the locality title and
                // description as one message.
                if (code == 422 && errorKeys.firstOrNull() == "channel_is_for_different_country") {
                    generalErrorLiveEvent.value = App.s(R.string.chat_group_join_locality_title) + "\n" +
                            App.s(R.string.chat_group_join_locality_description, channel.location?.name?: "")
                }
            }
            // This override and onFinish both reset the flag and resync, so the progress button
            // goes away however the request ends.
            override fun onFailure() {
                super.onFailure()
                requestInProgress = false
                syncControlsLiveEvent.call()
            }
            override fun onFinish() {
                super.onFinish()
                requestInProgress = false
                syncControlsLiveEvent.call()
            }
        })
    }

    /**
     * Personal and comment groups keep their current subtitle. Order: management text, ban, hint,
     * deleted, then typing state. With nobody typing and 3 online it shows members plus online;
     * one or two typers are joined with the "and" string; three or more use the plural count.
     */
    override fun syncSubtitle() {
        val channel = channel

        if (channel.isPersonal || channel.isCommentsGroup) return

        when {
            membership?.managementText != null -> setSubtitle(membership?.managementText!!, R.color.red)

            membership?.banType?.isBanned == true -> setSubtitle(App.s(R.string.chat_you_are_blocked), R.color.red)

            // showingHint comes from the base class and, when set, outranks the deleted and typing
            // states.
            showingHint -> setSubtitle(App.s(hint))

            channel.deleted -> setSubtitle(App.s(R.string.group_group_deleted), R.color.red)

            typingUsers.isEmpty() -> {
                if (onlineMembersCount > 0) {
                    setSubtitle("${App.sp(R.plurals.group_channel_n_members, channel.membersCount)}, ${App.s(R.string.group_chat_online, onlineMembersCount)}")
                } else {
                    setSubtitle(App.sp(R.plurals.group_channel_n_members, channel.membersCount))
                }
            }
            typingUsers.count() <= 2 -> {
                val typingNames = typingUsers.values.joinToString(separator = " ${App.s(R.string.group_chat_and)} ")

                setSubtitle("$typingNames ${App.s(R.string.group_chat_typing)}")
            }
            else -> {
                setSubtitle(App.sp(R.plurals.chat_nav_bar_n_members_typing, typingUsers.count()))
            }
        }
    }

    /**
     * Only an admin or owner of a read-only group gets the read-only hint; everyone else gets the
     * tap-for-info hint.
     */
    private val hint: Int
        get() {
            return when {
                membership?.role?.isAdmin == true || membership?.role?.isOwner == true -> when {
                    channel.readOnly -> R.string.group_read_only

                    else -> R.string.group_tap_here_for_info_group
                }
                else -> R.string.group_tap_here_for_info_group
            }
        }

    /**
     * A null count keeps the previous value and leaves the subtitle as it is.
     */
    override fun onPresenceChanged(data: GroupPresenceData) {
        data.onlineMembersCount?.let {
            onlineMembersCount = it
            syncSubtitle()
        }
    }

    /**
     * Needs a joined membership, a live group and someone else's message. A member who already
     * reported gets the report withdrawn; admins and owners get a dialog; others report. The
     * withdraw branch needs role.isMember.
     */
    override fun onSpamToggle(message: ContentMessage) {
        val membership = membership ?: return
        if (membership.role?.isJoined != true || channel.deleted || message.isMine) return

        if (message.isSpamReported && membership.role?.isMember == true) {
            unSpamMessage(message)
        } else if (membership.role?.isAdmin == true || membership.role?.isOwner == true) {
            showAdminSpamDialogFragment.value = message
        } else {
            spamMessage(message)
        }
    }

    fun spamMessage(message: ContentMessage) {
        // Starter users are stopped here; the server check with reporter_starter_user shows the
        // same text.
        if (AppSession.user?.starter == true) {
            generalErrorLiveEvent.value = App.s(R.string.chat_group_spam_message_newly_joined_users)
            return
        }

        val instantAction = InstantAction(
                { instantSpamMessage(message) },
                { instantUnspamMessage(message) }
        )

        // The report shows locally before the request, and onFailure rolls it back.
        instantAction.run()

        ApiClient.service.spamMessage(message.serverId).subscribeAsync(subscriptions, object : ApiSubscriberNew<Void>() {
            override fun onFailure(code: Int, errorKeys: List<String>, errorData: Map<String, Any>?) {
                if (code == 422 && errorKeys.contains("reporter_starter_user")) {
                    generalErrorLiveEvent.value = App.s(R.string.chat_group_spam_message_newly_joined_users)
                }
            }

            override fun onFailure() {
                super.onFailure()
                instantAction.rollback()
            }
        })
    }

    fun unSpamMessage(message: ContentMessage) {
        val action = InstantAction(
                { instantUnspamMessage(message) },
                { instantSpamMessage(message) }
        )

        action.run()

        ApiClient.service.unspamMessage(message.serverId)
                .subscribeAsync(subscriptions, onError = { action.rollback() })
    }

    private fun instantSpamMessage(contentMessage: ContentMessage) {
        // The count and flag change in place, then onMessagesUpdated redraws the message and
        // refreshes it if it is the pin.
        contentMessage.spamReportsCount++
        contentMessage.isSpamReported = true

        onMessagesUpdated(listOf(contentMessage))
    }

    private fun instantUnspamMessage(contentMessage: ContentMessage) {
        contentMessage.spamReportsCount--
        contentMessage.isSpamReported = false

        onMessagesUpdated(listOf(contentMessage))
    }

    /**
     * Loads the membership of the message's author by the message server id, then decides in the
     * private overload.
     */
    fun blockUser(message: ContentMessage, banPeriod: Int) {
        ApiClient.service.getMembership(message.serverId).subscribeAsync(subscriptions, { membership: Membership ->
            blockUser(message, membership, banPeriod)
        })
    }

    /**
     * Does nothing without a membership, and nothing for members who are neither admin nor owner.
     * Reviewed messages fail first; an owner blocking an admin gets a prompt; an admin blocking an
     * admin or owner gets an error. A timed ban asks to override, and a ban with no end date is an
     * error.
     */
    private fun blockUser(message: ContentMessage, messageUserMembership: Membership, banPeriod: Int) {
        val membership = membership ?: return

        when {
            message.isReviewed -> {
                generalErrorLiveEvent.value = App.s(R.string.message_already_reviewed)
            }
            membership.role?.isOwner == true && messageUserMembership.role?.isAdmin == true -> {
                showBlockAdminPrompt.value = message.serverId to banPeriod
            }
            membership.role?.isAdmin == true || membership.role?.isOwner == true -> {
                when {
                    messageUserMembership.banType?.isBanned == true -> {
                        val unbanAt = messageUserMembership.unbanAt
                        if (unbanAt == null) {
                            generalErrorLiveEvent.value = App.s(R.string.user_already_banned)
                        }else {
                            showOverrideBlockPrompt.value = Triple(message.serverId, banPeriod, unbanAt)
                        }
                    }
                    messageUserMembership.role?.isOwner == true || messageUserMembership.role?.isAdmin == true -> {
                        generalErrorLiveEvent.value = App.s(R.string.user_is_admin)
                    }
                    else -> {
                        banUserByMessageId(message.serverId, banPeriod)
                    }
                }
            }
        }
    }

    /**
     * Only 422 responses get a message, keyed on the first error key; admin and owner share one
     * text, and unknown keys give the generic failure.
     */
    fun banUserByMessageId(messageId: Long, banPeriod: Int) {
        ApiClient.service.banUserByMessageId(messageId, banPeriod).subscribeAsync(subscriptions, object : ApiSubscriberNew<Void>() {
            override fun onFailure(code: Int, errorKeys: List<String>, errorData: Map<String, Any>?) {
                if (code != 422) return

                generalErrorLiveEvent.value = when (errorKeys.firstOrNull()) {
                    "channel_deleted" -> App.s(R.string.group_group_is_deleted)
                    "message_reviewed" -> App.s(R.string.message_already_reviewed)
                    "user_admin" -> App.s(R.string.user_is_admin)
                    "user_owner" -> App.s(R.string.user_is_admin)
                    "user_already_banned" -> App.s(R.string.message_spam_message_already_blocked)
                    else -> App.s(R.string.group_chat_blocked_users_user_failed_to_block)
                }
            }
        })
    }
}
