/*
 * Drives a chat screen: it pages a channel's messages from ChatManager around a target serial,
 * keeps raw `messages` and display `items` in step, and reports each insert, update or removal to
 * the view through single-shot live events. init must run first. It stores the target, reads the
 * newest stored message into lastMessage, and subscribes to sync, presence, typing, socket-state
 * and GIF-search streams; these feed onMessagesUpdated, onMembershipUpdated and onChannelUpdated.
 * The editor state (text, reply, edited message, link preview, media, payment accounts, GIF) is
 * sent or applied as an edit, then cleared by resetChatEditorData.
 */
package im.grouvi.app.viewmodels

import android.os.Handler
import android.text.TextUtils
import android.util.Log
import android.util.LongSparseArray
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import im.grouvi.app.App
import im.grouvi.app.AppSession
import im.grouvi.app.GiphyImageSearchResults
import im.grouvi.app.GsonFactory
import im.grouvi.app.R
import im.grouvi.app.backend.ApiClient
import im.grouvi.app.backend.GiphyApiClient
import im.grouvi.app.backend.LinkPreviewApiClient
import im.grouvi.app.core.ChatManager
import im.grouvi.app.core.LogHelper
import im.grouvi.app.core.MembershipsManager
import im.grouvi.app.core.MessagesManager
import im.grouvi.app.core.SocketDispatcher
import im.grouvi.app.core.TextTagger
import im.grouvi.app.core.mqtt.SocketManager
import im.grouvi.app.core.subscribe
import im.grouvi.app.core.subscribeAsync
import im.grouvi.app.core.subscribeInBackground
import im.grouvi.app.core.toJsonString
import im.grouvi.app.entity.Action
import im.grouvi.app.entity.ActionMenuItem
import im.grouvi.app.entity.Channel
import im.grouvi.app.entity.ChatItem
import im.grouvi.app.entity.ContentMessage
import im.grouvi.app.entity.GiphyImage
import im.grouvi.app.entity.GroupChannel
import im.grouvi.app.entity.GroupPresenceData
import im.grouvi.app.entity.InstantAction
import im.grouvi.app.entity.MediaViewParams
import im.grouvi.app.entity.Membership
import im.grouvi.app.entity.Message
import im.grouvi.app.entity.Status
import im.grouvi.app.entity.SyncData
import im.grouvi.app.entity.UserTypingData
import im.grouvi.app.entity.attachment.Attachment
import im.grouvi.app.entity.attachment.AttachmentType
import im.grouvi.app.entity.attachment.LinkPreviewAttachment
import im.grouvi.app.entity.attachment.MediaAttachment
import im.grouvi.app.entity.attachment.PaymentRequestAttachment
import im.grouvi.app.entity.payment.BasePaymentAccount
import im.grouvi.app.helpers.DateHelper
import im.grouvi.app.helpers.Helper
import im.grouvi.app.jobs.MessageSender
import im.grouvi.app.jobs.OfflineSyncer
import im.grouvi.app.ui.SingleLiveEvent
import io.reactivex.Flowable
import io.reactivex.disposables.Disposable
import java.util.Collections
import java.util.concurrent.TimeUnit
import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import rx.subjects.PublishSubject

/**
 * Subclasses supply abstractMembership, presence handling and the subtitle text; the rest of the
 * chat flow lives here and in AbstractMessagesViewModel.
 */
abstract class AbstractChatViewModel : AbstractMessagesViewModel() {

    private val TAG = "AbstractChatViewModel"

    /**
     * Raw messages in display order, oldest first; top pages are prepended and bottom pages and
     * incoming messages appended, while `items` receives the matching ChatItems at the same ends.
     */
    var messages = ArrayList<Message>()
    /**
     * Membership id to display name of each user currently shown as typing; an entry expires 4
     * seconds after its last typing signal.
     */
    var typingUsers                     = HashMap<Long, String>()
    /**
     * One pending expiry per membership id; it is disposed whenever a new typing signal for that
     * id arrives.
     */
    private val typingDisposables       = LongSparseArray<Disposable>()
    /**
     * Set for the whole initial load; while true, onTopReached and onBottomReached do nothing.
     */
    var alreadyLoading                  = false
    var resetInputText                  = false
    /**
     * Set once a page starts at the membership's firstSerial (or 1) or comes back empty; it stops
     * further top paging until loadMessages resets it.
     */
    private var allTopLoaded            = false
    /**
     * True when the newest message is on screen; only then are incoming and sent messages appended
     * to the list.
     */
    var allBottomLoaded                 = false
    var alreadyLoadingTop               = false
    var alreadyLoadingBottom            = false
    /**
     * Serial of the first unread message, set by initTarget; newMessageHeaderPosition is derived
     * from it.
     */
    private var newMessageHeaderSerial  : Long? = null
    var newMessageHeaderCount           = 0
    /**
     * Where the first load should land; an explicit target from init wins over the unread header
     * and the saved scroll position.
     */
    private var initialTarget           : ChatTarget? = null
    var reply                           : ContentMessage? = null
    var showingHint                     = false
    var editedMessage                   : ContentMessage? = null
    /**
     * Newest message known for the channel, whether or not it is loaded; bottom paging stops when
     * it reaches this serial, and newer incoming messages replace it.
     */
    private var lastMessage             : Message? = null

    /**
     * Serial of the earliest incoming message from someone else that has not yet been seen; it
     * drives the scroll-down button and is changed only through updateFirstUnseenMessageSerial.
     */
    var firstUnseenMessageSerial : Long? = null
      get
      private set

    abstract var abstractMembership : Membership?

    val syncControlsLiveEvent                                         = SingleLiveEvent<Unit>()
    val triggerAutoloadLiveEvent                                      = SingleLiveEvent<Int>()
    val topInsertedLiveEvent                                          = SingleLiveEvent<Int>()
    val bottomInsertedLiveEvent                                       = SingleLiveEvent<Int>()
    val targetInsertedLiveEvent                                       = SingleLiveEvent<Pair<Int, ChatTarget>>()
    val incomingInsertedLiveEvent                                     = SingleLiveEvent<List<ChatItem>>()
    val updatedLiveEvent                                              = SingleLiveEvent<Int>()
    val errorLiveEvent                                                = SingleLiveEvent<Int>()
    val gifClickedLiveEvent                                           = SingleLiveEvent<Unit>()
    val sendingErrorClickLiveEvent                                    = SingleLiveEvent<ContentMessage>()
    val syncScrollDownButtonLiveEvent                                 = SingleLiveEvent<Int?>()
    val showCopyDialogFragmentLiveEvent                               = SingleLiveEvent<Pair<GroupChannel, ContentMessage>>()

    open val canBeEmpty               = false
    var attachment                    : Attachment? = null
    open var searchMenuVisible        = true
    open val recyclerViewVisible      : Boolean
      get() = true
    var attachMenuVisible             = false

    abstract fun onPresenceChanged(data: GroupPresenceData)
    abstract fun syncSubtitle()

    /**
     * Each keystroke can emit here; init throttles it to at most one "typing" update per 2
     * seconds.
     */
    val meTypingSubject : PublishSubject<Void> = PublishSubject.create()
    /**
     * Search queries are throttled in init so that only the last query of each second is sent to
     * Giphy.
     */
    val gifSearchSubject           = PublishSubject.create<String>()
    private var linkPreviewSubscription : Subscription? = null
    /**
     * URL whose preview is still being fetched, or whose fetch failed; a new message carries it
     * only when no link preview attachment has been resolved.
     */
    internal var pendingUrl : String? = null
    /**
     * URL of the last successfully fetched preview; fetchAttachment skips fetching it again.
     */
    private var currentUrl : String? = null
    var mediaAttachments : MutableList<MediaAttachment> = mutableListOf()
    val selectedPaymentAccounts     = ArrayList<BasePaymentAccount>()
    var selectedGif                 : GiphyImage? = null
    val gifList                     = ArrayList<GiphyImage>()

    /**
     * The editor is shown only to joined members, or to anyone in a comments group, and never when
     * banned or when the channel is deleted.
     */
    open val chatEditorViewVisible : Boolean
      get() {
        if ((abstractChannel as? GroupChannel)?.isCommentsGroup != true &&
                abstractMembership?.role?.isJoined != true) return false

        if (abstractMembership?.banType?.isBanned == true) return false
        if (abstractChannel.deleted == true) return false
        return true
    }

    /**
     * Index of the first item whose serial is at or after the header serial; e.g. header 51 with
     * item serials 48, 50, 52 gives 2, and null when every loaded item is older.
     */
    val newMessageHeaderPosition: Int?
      get() {
        val serial = newMessageHeaderSerial ?: return null
        val position = items.indexOfFirst { serial <= it.message.serial }
        return if (position == -1) null
        else position
      }

    /**
     * initialTarget is stored before super.init() so it is already set if the base initialisation
     * starts the first load. lastMessage is read with a blocking call, so this runs synchronously
     * before any stream below delivers data.
     */
    fun init(target: ChatTarget? = null) {
        this.initialTarget = target
        super.init()
        lastMessage = MessagesManager.getLast(abstractChannel.id).map { it.firstOrNull() }.toBlocking().single()

        // The hint shows once per channel; showHint turns it off after 2 seconds and records it as
        // shown.
        if (!AppSession.isSubtitleHintShown(abstractChannel.id))
            showingHint = showHint()

        syncToolbar()

        // Sync batches can cover many channels; only this channel's membership, channel and
        // messages are passed on.
        SyncData.subject
                .subscribeAsync(subscriptions, {
                    it.memberships.firstOrNull { it.channelId == abstractChannel.id }?.let { onMembershipUpdated(it) }
                    it.channels.firstOrNull { it.id == abstractChannel.id }?.let { onChannelUpdated(it) }

                    val channelMessages = it.messages.filter { it.channelId == abstractChannel.id }
                    if (channelMessages.isNotEmpty())
                        onMessagesUpdated(channelMessages)
                })

        SocketDispatcher.groupPresenceDataSubject
                .filter { it.channelId == abstractChannel.id }
                .subscribeAsync(subscriptions, {
                    onPresenceChanged(it)
                })

        SocketDispatcher.typingSubject
                .filter { it.channelId == abstractChannel.id }
                .subscribeAsync(subscriptions, {
                    onTypingChanged(it)
                })

        meTypingSubject
                .throttleFirst(2, TimeUnit.SECONDS)
                .subscribeAsync(subscriptions, {
                    updateTyping(true)
                })

        gifSearchSubject
                .throttleLast(1, TimeUnit.SECONDS)
                .subscribeAsync(subscriptions, {
                    searchForGifs(it)
                })

        // After a reconnect the socket subscription for this channel is renewed, provided a
        // membership exists.
        SocketManager.stateSubject
                .subscribeAsync(subscriptions, {
                    val membership = abstractMembership
                    if (it == SocketManager.State.CONNECTED && membership != null)
                        SocketManager.subscribeChannel(abstractChannel, membership)
                })
    }

    /**
     * Called when the screen is shown; only joined members mark their read position and subscribe
     * to the live channel.
     */
    fun onEnter() {
        if (abstractMembership?.role?.isJoined == true) {
            // copy of the membership before it is synced, to detect changes
            val oldMembership = abstractMembership!!.toJsonString()?.let { json ->
                try {
                    // A JSON round trip gives an independent copy, so the sync below cannot change
                    // the snapshot that differs() compares against.
                    GsonFactory.gson.fromJson<Membership>(json, object : TypeToken<Membership>() {}.type)
                } catch (e: JsonParseException) {
                    e.printStackTrace()
                    null
                }
            }
            abstractMembership!!.syncWithChannelAndLastMessage(abstractChannel, lastMessage)
            MembershipsManager.update(listOf(abstractMembership!!))
                    .subscribeInBackground()

            // With no socket, a changed membership is queued for OfflineSyncer instead; an
            // unchanged one is not queued.
            if (SocketManager.isConnected)
                SocketManager.subscribeChannel(abstractChannel, abstractMembership!!)
            else if (abstractMembership!!.differs(oldMembership))
                OfflineSyncer.addMembership(abstractMembership!!)
        }
    }

    /**
     * Counterpart of onEnter: stores the read position, marks the membership closed and drops the
     * socket subscription; non-joined memberships are left untouched.
     */
    fun onLeave() {
        abstractMembership?.let {
            // Returns only from the let block, so nothing below runs for a non-joined membership.
            if (!it.role.isJoined) return@let

            it.syncWithChannelAndLastMessage(abstractChannel, lastMessage)
            it.open = false
            MembershipsManager.update(listOf(it)).subscribe()
            unsubscribeFromSocket(it)
        }
    }

    fun saveChatPosition(chatTarget: ChatTarget) {
        AppSession.chatTargets.put(abstractChannel.id, chatTarget)
    }

    /**
     * Reloads from scratch when nothing was loaded yet; otherwise asks the view to repeat its
     * autoload check so paging can continue.
     */
    override fun onConnectionRestored() {
        if (messages.isEmpty()) {
            initialLoadChat()
        } else {
            triggerAutoloadLiveEvent.call()
        }
    }

    /**
     * Returns true right away; the Handler posts to the calling thread's looper, so the hint state
     * flips back on that thread 2 seconds later.
     */
    private fun showHint() : Boolean {
        Handler().postDelayed({
            showingHint = false
            syncSubtitle()
            AppSession.setSubtitleHintShown(abstractChannel.id)
        },2000)

        return true
    }

    private fun unsubscribeFromSocket(membership: Membership) {
        SocketManager.unsubscribeChannel(abstractChannel, membership)
    }

    /**
     * initTarget must run first: it computes the unread header and may set initialTarget, which
     * loadMessages then uses.
     */
    protected fun initialLoadChat() {
        initTarget()
        loadMessages(initialTarget) {
            syncControlsLiveEvent.call()
        }
    }

    /**
     * Example: lastReadSerial 50, lastReadCountedSerial 40 and lastMessage countedSerial 45 give 5
     * unread, header serial 51, count 5. A zero or negative difference leaves the header unset.
     */
    private fun initTarget() {
        abstractMembership?.let {
            val lastReadSerial = it.lastReadSerial
            val lastReadCountedSerial = it.lastReadCountedSerial
            val lastMessageCountedSerial = lastMessage?.countedSerial

            if (lastReadSerial != null &&
                    lastReadCountedSerial != null &&
                    lastMessageCountedSerial != null) {
                val unreadCount = (lastMessageCountedSerial - lastReadCountedSerial).toInt()
                if (unreadCount > 0) {
                    newMessageHeaderSerial = lastReadSerial + 1
                    newMessageHeaderCount = unreadCount
                }
            }
        }

        // For a joined member with no explicit target, the unread header (offset 200) is
        // preferred, then the saved chat position for this channel.
        if (initialTarget == null && abstractMembership?.role?.isJoined == true) {
            initialTarget = if (newMessageHeaderSerial != null)
                ChatTarget(newMessageHeaderSerial!!, 200)
            else
                AppSession.chatTargets.get(abstractChannel.id)
        }

        // The saved position is removed even when unused, so a later visit does not reuse it.
        AppSession.chatTargets.remove(abstractChannel.id)
    }

    /**
     * The pending link preview request is cancelled before the base class clears its own
     * subscriptions.
     */
    override fun onCleared() {
        unsubscribeLinkPreviewSubscription()
        super.onCleared()
    }

    /**
     * Own messages cannot be liked; other messages toggle between like and unlike.
     */
    override fun onLikeToggle(message: ContentMessage) {
        if (message.isMine) return

        if (message.isLiked)
            unlikeMessage(message)
        else
            likeMessage(message)
    }

    /**
     * The UI changes at once; if the server call fails, the rollback applies the opposite change,
     * restoring the like and its count.
     */
    private fun unlikeMessage(message: ContentMessage) {
        val action = InstantAction({
            instantUnlikeMessage(message)
        }, {
            instantLikeMessage(message)
        })

        action.run()
        ApiClient.getService()
                .unlikeMessage(message.serverId)
                .subscribeAsync(onError = {
                    action.rollback()
                })
    }

    /**
     * Mirror of unlikeMessage: the like appears at once and is undone if the request fails.
     */
    private fun likeMessage(message: ContentMessage) {
        val action = InstantAction({
            instantLikeMessage(message)
        }, {
            instantUnlikeMessage(message)
        })

        action.run()
        ApiClient.getService()
                .likeMessage(message.serverId)
                .subscribeAsync(onError = {
                    action.rollback()
                })
    }

    /**
     * The changed message goes through onMessagesUpdated so its row is redrawn in place.
     */
    private fun instantLikeMessage(it: ContentMessage) {
        it.likesCount = it.likesCount + 1
        it.isLiked = true
        onMessagesUpdated(listOf(it))
    }

    private fun instantUnlikeMessage(it: ContentMessage) {
        it.likesCount = it.likesCount - 1
        it.isLiked = false
        onMessagesUpdated(listOf(it))
    }

    /**
     * Resets both end flags and empties both lists before loading, so paging restarts from the new
     * position; alreadyLoading is cleared in the completion or error handler of the chosen load.
     */
    fun loadMessages(target: ChatTarget? = null, onLoad: (() -> Unit)? = null) {
        alreadyLoading = true
        allTopLoaded = false
        allBottomLoaded = false
        messages.clear()
        items.clear()
        if (target != null) {
            LogHelper.logWithTag("Chat Messages", "Initial load target: ${target.serial} --- ${target.offset}")
            load(target, onLoad)
        } else {
            LogHelper.logWithTag("Chat Messages", "Initial load end")
            loadEnd(onLoad)
        }
    }

    /**
     * Loads the newest page, so the bottom is marked loaded before the request is made.
     */
    private fun loadEnd(onLoad: (() -> Unit)? = null) {
        LogHelper.logWithTag("Chat Messages", "Loading end")
        allBottomLoaded = true

        val isJoined = abstractMembership?.role?.isJoined == true

        ChatManager.getEnd(abstractChannel.id, canBeEmpty, isJoined)
                .doOnNext {
                    // An empty page or one that starts at the membership's first serial (1 when
                    // unknown) means the whole history is present.
                    if (it.isEmpty() ||
                            it.first().serial == (abstractMembership?.firstSerial ?: 1L)) {
                        LogHelper.logWithTag("Chat Messages", "Loading end: All top loaded")
                        allTopLoaded = true
                    }
                }
                .map { it to itemsFromMessages(it) }
                .subscribe(subscriptions, {
                    onLoad?.invoke()
                    messages.addAll(it.first)
                    items.addAll(it.second)
                    syncControlsLiveEvent.call()
                    topInsertedLiveEvent.value = it.second.size
                }, {
                    LogHelper.e(it)
                    alreadyLoading = false
                }, onCompleted = {
                    alreadyLoading = false
                })
    }

    /**
     * Loads a page around target.serial; either end of it may already be the end of the history.
     */
    private fun load(target: ChatTarget, onLoad: (() -> Unit)? = null) {
        val isJoined = abstractMembership?.role?.isJoined == true

        ChatManager.get(abstractChannel.id, target.serial, isJoined)
                .doOnNext {
                    val startSerial = if (it.isNotEmpty()) it.first().serial else null

                    if (it.isEmpty() ||
                            startSerial == (abstractMembership?.firstSerial ?: 1L)) {
                        LogHelper.logWithTag("Chat Messages", "Loading target: All top loaded")
                        allTopLoaded = true
                    }

                    // The page reaches the bottom when its last serial equals lastMessage's
                    // serial, or when it is empty.
                    val endSerial = if (it.isNotEmpty()) it.last().serial else null
                    if (it.isEmpty() ||
                            endSerial == lastMessage?.serial) {
                        LogHelper.logWithTag("Chat Messages", "Loading target: All bottom loaded")
                        allBottomLoaded = true
                    }
                }
                .map { it to itemsFromMessages(it) }
                .subscribe(subscriptions, {
                    // Here the lists are filled before onLoad runs, and the view receives the page
                    // size with the target so it can scroll to it.
                    messages.addAll(it.first)
                    items.addAll(it.second)
                    onLoad?.invoke()
                    targetInsertedLiveEvent.value = it.second.size to target
                }, {
                    LogHelper.e(it)
                    alreadyLoading = false
                }, onCompleted = {
                    alreadyLoading = false
                })
    }

    /**
     * Prepends an older page above the first loaded message; the flag checks keep one top load at
     * a time and none during an initial load.
     */
    fun onTopReached() {
        if (alreadyLoading || alreadyLoadingTop || allTopLoaded) return
        val message = messages.firstOrNull() ?: return
        alreadyLoadingTop = true

        val isJoined = abstractMembership?.role?.isJoined == true

        ChatManager.getTop(abstractChannel.id, message, isJoined)
                .doOnNext {
                    val startSerial = if (it.isNotEmpty()) it.first().serial else null

                    // An empty page, or one starting at the first serial, stops top paging here.
                    if (it.isEmpty() ||
                            startSerial == (abstractMembership?.firstSerial ?: 1L)) {
                        LogHelper.logWithTag("Chat Messages", "Loading top: All top loaded")
                        allTopLoaded = true
                    }
                }
                .map { it to itemsFromMessages(it) }
                .subscribeAsync(subscriptions, {
                    // Messages and items are inserted at index 0 so the existing rows shift down
                    // by the page size reported to the view.
                    messages.addAll(0, it.first)
                    items.addAll(0, it.second)
                    topInsertedLiveEvent.value = it.second.size
                }, {
                    LogHelper.e(it)
                    alreadyLoadingTop = false
                }, onCompleted = {
                    alreadyLoadingTop = false
                })
    }

    /**
     * Appends a newer page after the last loaded message; the end is detected after the fetch
     * rather than in doOnNext.
     */
    fun onBottomReached() {
        if (alreadyLoading || alreadyLoadingBottom || allBottomLoaded) return
        val message = messages.lastOrNull() ?: return
        alreadyLoadingBottom = true

        val isJoined = abstractMembership?.role?.isJoined == true

        ChatManager.getBottom(abstractChannel.id, message, isJoined)
                .map { it to itemsFromMessages(it) }
                .subscribeAsync(subscriptions, {
                    // An empty result, or one whose last serial equals lastMessage's, marks the
                    // bottom as reached.
                    if (it.second.isEmpty() ||
                            it.first.last().serial == lastMessage?.serial) {
                        LogHelper.logWithTag("Chat Messages", "All bottom loaded")
                        allBottomLoaded = true
                    }
                    messages.addAll(it.first)
                    items.addAll(it.second)
                    bottomInsertedLiveEvent.value = it.second.size
                }, {
                    LogHelper.e(it)
                    alreadyLoadingBottom = false
                }, onCompleted = {
                    alreadyLoadingBottom = false
                })
    }

    /**
     * Splits a batch into messages already in the list, which are replaced, and unknown ones;
     * unknown ones are kept only if newer than lastMessage, e.g. lastMessage serial 100 keeps 101
     * and drops 95.
     */
    protected open fun onMessagesUpdated(updatedMessages: List<Message>) {
        val changedMessages = updatedMessages.filter { messages.contains(it) }
        val lastMessage = this.lastMessage
        val insertMessages = (updatedMessages - changedMessages)
          .filter {
            lastMessage == null || it.serial > lastMessage.serial
          }

        if (insertMessages.isNotEmpty()) {
            // New messages are sorted so they are appended in order and the last one is the
            // newest.
            Collections.sort(insertMessages)

            // When the bottom is not loaded, the new messages are not shown, but lastMessage still
            // advances so bottom paging knows where to stop.
            if (allBottomLoaded) {
                messages.addAll(insertMessages)
                incomingInsertedLiveEvent.value = itemsFromMessages(insertMessages)
            }

            val newMessage = insertMessages.last()
            if (lastMessage == null || lastMessage < newMessage) {
                this.lastMessage = newMessage
            }

            // The earliest incoming message from someone else becomes the first unseen one; a
            // batch made only of own messages passes null, which clears it.
            updateFirstUnseenMessageSerial(insertMessages.firstOrNull { !it.isMine }?.serial)
        }

        for (updatedMessage in changedMessages) {
            val index = messages.indexOf(updatedMessage)

            if (index != -1) {
                // The local collapsed state of a spam message is carried onto the incoming copy so
                // an update does not expand or collapse it.
                if (messages[index] is ContentMessage) {
                    (updatedMessage as ContentMessage).isSpamCollapsed =
                            (messages[index] as ContentMessage).isSpamCollapsed
                }

                messages[index] = updatedMessage

                // A fresh ChatItem is built and its current row is found with indexOf, which
                // depends on ChatItem equality; a message filtered out or without a row is
                // replaced only in `messages`.
                val item = itemsFromMessages(listOf(updatedMessage)).firstOrNull()
                if (item != null) {
                    val itemIndex = items.indexOf(item)

                    if (itemIndex != -1) {
                        items[itemIndex] = item
                        updatedLiveEvent.value = itemIndex
                    }
                }
            }

            // lastMessage follows updates of the same message (matched by uuid) and any newer
            // message.
            val currentLastMessage = this.lastMessage
            if (currentLastMessage != null && (currentLastMessage.uuid == updatedMessage.uuid ||
                            updatedMessage > currentLastMessage)) {
                this.lastMessage = updatedMessage
            }
        }
    }

    /**
     * Any earlier expiry for this user is cancelled first, so repeated signals keep extending the
     * 4-second window rather than ending it early.
     */
    private fun onTypingChanged(data: UserTypingData) {
        typingDisposables[data.membershipId]?.dispose()

        if (data.isTyping) {
            typingUsers[data.membershipId] = data.name
            typingDisposables.put(data.membershipId, Flowable.just(data.membershipId)
                    .delay(4, TimeUnit.SECONDS)
                    .subscribeAsync(disposables, {
                        typingUsers.remove(it)
                        syncSubtitle()
                    }))
        } else {
            typingUsers.remove(data.membershipId)
        }

        syncSubtitle()
    }

    /**
     * Replaces the membership and refreshes editor controls and toolbar, since join, ban and role
     * feed both.
     */
    open fun onMembershipUpdated(updatedMembership: Membership) {
        abstractMembership = updatedMembership
        syncControlsLiveEvent.call()
        syncToolbar()
    }

    protected open fun onChannelUpdated(updatedChannel: Channel) {
        abstractChannel = updatedChannel
        syncControlsLiveEvent.call()
        syncToolbar()
    }

    /**
     * Example: with serial 120 stored, a new value of 130 is ignored and null clears it, after
     * which 140 can be stored.
     */
    fun updateFirstUnseenMessageSerial(value: Long?) {
        // a set value is only replaced by a reset to null
        if (firstUnseenMessageSerial == null || value == null) {
            firstUnseenMessageSerial = value
            syncScrollDownButtonLiveEvent.call()
        }
    }

    private fun syncToolbar() {
        // The title is rebuilt from the channel each time, so channel updates change the toolbar.
        title = abstractChannel.getTitleSpannable(R.color.grey)
        channelAvatarLiveEvent.call()

        syncSubtitle()
    }

    override fun chatItemForMessage(message: Message): ChatItem {
        return ChatItem(message)
    }

    /**
     * Filtering uses the current membership, so the visible set can differ between members.
     */
    override fun getFilteredMessages(messages: List<Message>): List<Message> {
        return Message.getFiltered(messages, abstractMembership)
    }

    /**
     * Deleted messages get no actions. Like, reply, edit, spam, resend, delete and forward need a
     * joined membership and, except forward, a channel that is not deleted; bans remove most of
     * them, and copy and bookmark are checked separately afterwards.
     */
    override fun getMenuItems(message: ContentMessage): List<ActionMenuItem> {
        val actions = ArrayList<ActionMenuItem>()

        // disable actions on deleted messages
        if (message.isDeleted) {
            return actions
        }

        // Personal groups support neither bookmarks, forwarding nor copying a link.
        val supportsBookmark = (abstractChannel as? GroupChannel)?.isPersonal != true

        if (abstractMembership?.role?.isJoined == true) {
            if (!abstractChannel.deleted && !message.isMine) {
                if (abstractMembership?.banType?.isBanned != true) {
                    val action = if (message.isLiked) Action.Unlike else Action.Like
                    actions.add(ActionMenuItem(action) { onLikeToggle(message) })
                }
            }

            if (!abstractChannel.deleted && (abstractChannel as? GroupChannel)?.readOnly != true && message.status.isSent) {
                if (abstractMembership?.banType?.isBanned != true) {
                    actions.add(ActionMenuItem(Action.Reply) { onReplyClick(message) })
                }
            }

            // Messages with group, user, contact or payment attachments cannot be edited.
            if (!abstractChannel.deleted && message.isEditable) {
                if (abstractMembership?.banType?.isBanned != true &&
                        message.getAttachment(AttachmentType.GROUP) == null &&
                        message.getAttachment(AttachmentType.USER) == null &&
                        message.getAttachment(AttachmentType.CONTACT) == null &&
                        message.getAttachment(AttachmentType.PAYMENT) == null) {
                    actions.add(ActionMenuItem(Action.Edit) { onEditClick(message) })
                }
            }

            // Regular members report spam, owners and admins block the sender instead; a reported
            // message offers Unspam to anyone who may report.
            if (!abstractChannel.deleted && !message.isMine && abstractChannel is GroupChannel) {
                if (abstractMembership?.banType?.isBanned != true && (abstractChannel as? GroupChannel)?.readOnly != true) {
                    if (message.isSpamReported)
                        actions.add(ActionMenuItem(Action.Unspam) { onSpamToggle(message) })
                    else {
                        if (abstractMembership?.role?.isOwner != true
                                && abstractMembership?.role?.isAdmin != true)
                            actions.add(ActionMenuItem(Action.Spam) { onSpamToggle(message) })
                        else
                            actions.add(ActionMenuItem(Action.BlockSender) { onSpamToggle(message) })
                    }
                }
            }

            if (!abstractChannel.deleted && message.isMine && message.status.isFailed)
                actions.add(ActionMenuItem(Action.Resend) { onResendClicked(message) })

            // Owners and admins may delete any message; others only their own messages that are
            // not uploading or blocked, while not banned. Payment messages are never deletable.
            if (!abstractChannel.deleted) {
                val canDeleteOwn = message.isMine && !message.status.isUploading && !message.isBlocked &&
                        abstractMembership?.banType?.isBanned != true
                val canDeleteAsAdmin = abstractMembership?.role?.isOwner == true || abstractMembership?.role?.isAdmin == true
                if ((canDeleteOwn || canDeleteAsAdmin) && message.getAttachment(AttachmentType.PAYMENT) == null)
                    actions.add(ActionMenuItem(Action.Delete) { onDeleteClicked(message) })
            }

            // Forwarding is offered only for sent messages with at most 3 spam reports.
            if (message.status.isSent && message.spamReportsCount <= 3 && supportsBookmark)
                actions.add(ActionMenuItem(Action.Forward) { onForwardClicked(message) })
        }

        // Copying text is ruled out by group, user or payment attachments; copying a link needs a
        // login, a group channel with bookmark support, and no article attachment.
        val canBeCopied = message.getAttachment(AttachmentType.GROUP) == null &&
                message.getAttachment(AttachmentType.USER) == null &&
                message.getAttachment(AttachmentType.PAYMENT) == null
        val canCopyLink = AppSession.isLoggedIn() && abstractChannel is GroupChannel && supportsBookmark &&
                message.getAttachment(AttachmentType.ARTICLE) == null

        // With both kinds possible a dialog lets the user choose; otherwise the single possible
        // copy action is offered.
        if (canBeCopied && canCopyLink) {
            actions.add(ActionMenuItem(Action.Copy) { onCopyClicked(abstractChannel as GroupChannel, message) })
        } else if (canBeCopied) {
            actions.add(ActionMenuItem(Action.CopyMessage) { onCopyMessageClicked(message) })
        } else if (canCopyLink) {
            actions.add(ActionMenuItem(Action.CopyMessageLink) { onCopyMessageLinkClicked(abstractChannel as GroupChannel, message) })
        }

        if (message.status.isSent && supportsBookmark)
            actions.add(ActionMenuItem(Action.Bookmark) { onBookmark(message) })

        return actions
    }

    private fun onCopyClicked(channel: GroupChannel, message: ContentMessage) {
        showCopyDialogFragmentLiveEvent.value = channel to message
    }

    /**
     * The link is the channel's deeplink URL followed by "/" and the message serial.
     */
    fun onCopyMessageLinkClicked(channel: GroupChannel, message: ContentMessage) {
        copyTextToClipboard("${channel.deeplinkUrl}/${message.serial}")
    }

    private fun onDeleteClicked(message: ContentMessage) {
        deleteMessage(message)
    }

    private fun onResendClicked(message: ContentMessage) {
        ChatManager.resendMessage(message, true)
    }

    /**
     * Messages created more than 18000 seconds ago are refused with an error; otherwise the editor
     * switches to edit mode with the message's own reply.
     */
    private fun onEditClick(message: ContentMessage) {
        if (DateHelper.getSecondsAgo(message.createdAt) > 18000) {
            errorLiveEvent.value = R.string.chat_context_menu_delete_warning
        } else {
            editedMessage = message
            reply = message.reply
            syncControlsLiveEvent.call()
        }
    }

    /**
     * In edit mode the chosen reply is also set on the message being edited.
     */
    private fun onReplyClick(message: ContentMessage) {
        editedMessage?.reply = message
        reply = message
        syncControlsLiveEvent.call()
    }

    /**
     * Needs a membership; without one no typing state is sent.
     */
    private fun updateTyping(typing: Boolean) {
        abstractMembership?.let {
            SocketManager.updateMeTyping(abstractChannel, it, typing)
        }
    }

    /**
     * The "typing" state is switched off before sending. In edit mode the edited message is
     * changed and sent by updateMessage; otherwise a new message is inserted and sent.
     */
    fun sendMessage(text: String) {
        updateTyping(false)

        val paymentRequestAttachment : Attachment? = editedMessage?.getAttachment(AttachmentType.PAYMENT_REQUEST)
        // With accounts selected, a payment request already on the edited message is reused,
        // otherwise a new one is built for the current user; with none selected no payment request
        // is attached.
        val paymentRequestAttachmentResult = if (selectedPaymentAccounts.isNotEmpty()) {
            val paymentAttachment = PaymentRequestAttachment(selectedPaymentAccounts, AppSession.user)
            paymentRequestAttachment ?: paymentAttachment
        } else null

        if (editedMessage != null) {
            editedMessage!!.text = ChatManager.format(text)
            // Attachments are rebuilt in the order media, payment request, then the link preview
            // or other single attachment; the edited message's previous attachments are replaced.
            val attachments : ArrayList<Attachment> = ArrayList()
            attachments.addAll(mediaAttachments)
            if (paymentRequestAttachmentResult != null) attachments.add(paymentRequestAttachmentResult)
            attachment?.let { attachments.add(it) }
            editedMessage!!.attachments = attachments

            val tags = TextTagger.tagsForText(text)
            // Tags are replaced only when the new text has some, so an edit that removes all tags
            // keeps the old ones.
            if (tags.size > 0) editedMessage!!.tags = tags

            updateMessage()
        } else {
            val attachments : ArrayList<Attachment> = ArrayList()
            attachments.addAll(mediaAttachments)
            if (paymentRequestAttachmentResult != null) attachments.add(paymentRequestAttachmentResult)
            attachment?.let { attachments.add(it) }

            // pendingUrl is passed only when no link preview attachment is attached, so an
            // unresolved URL still reaches ChatManager.
            val message = ChatManager.insertMessageAndSend(abstractChannel,
                    abstractMembership, text, attachments, reply, null, if (attachment is LinkPreviewAttachment) null else pendingUrl)
            message?.let { addMessageToChat(it) }
            resetChatEditorData()
        }
    }

    /**
     * A sent message appears only when the bottom is loaded, matching how incoming messages are
     * handled. An own message clears the unseen marker; another user's sets it only if none is
     * set.
     */
    private fun addMessageToChat(message: ContentMessage) {
        if (allBottomLoaded) {
            messages.add(message)
            lastMessage = message
            incomingInsertedLiveEvent.value = listOf(chatItemForMessage(message))
        }

        updateFirstUnseenMessageSerial(if (message.isMine) null else message.serial)
    }

    /**
     * resetInputText tells the view to clear its input; all editor state, including selected
     * payment accounts, media and GIF results, is dropped.
     */
    fun resetChatEditorData() {
        resetInputText = true
        editedMessage = null
        reply = null
        attachment = null
        pendingUrl = null
        currentUrl = null
        selectedPaymentAccounts.clear()
        mediaAttachments.clear()
        gifList.clear()
        syncControlsLiveEvent.call()
    }

    /**
     * The previous request is cancelled so that a slow preview for an old URL cannot replace the
     * one for the new URL.
     */
    private fun updateAttachment(url: String) {
        pendingUrl = url
        unsubscribeLinkPreviewSubscription()

        linkPreviewSubscription = LinkPreviewApiClient.getService()
                .linkPreview(url)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeAsync(subscriptions, {
                    var attachment: Attachment? = null

                    try {
                        // A body that cannot be parsed as an Attachment yields null, which removes
                        // any shown preview.
                        val body = it.string()
                        attachment = try {
                            GsonFactory.gson.fromJson<Attachment>(body, object : TypeToken<Attachment>() {}.type)
                        } catch (e: JsonParseException) {
                            e.printStackTrace()
                            null
                        }
                        pendingUrl = null
                    } catch (e: Exception) {
                        pendingUrl = null
                        LogHelper.e(e)
                    }

                    // currentUrl is stored even for a null preview, so fetchAttachment does not
                    // retry the same URL; on a request error it stays unchanged and pendingUrl
                    // keeps the URL.
                    currentUrl = url
                    onAttachmentChanged(attachment)
                }, {
                    onAttachmentChanged(null)
                })
    }

    /**
     * The comparison uses equals, so an equal preview does not trigger a redraw of the controls.
     */
    private fun onAttachmentChanged(attachment: Attachment?) {
        if (this.attachment != attachment) {
            this.attachment = attachment
            syncControlsLiveEvent.call()
        }
    }

    /**
     * Only the first URL in the text is used. A match directly preceded by "@" is treated as not a
     * link and clears the preview; with no URL at all the preview is cleared as well.
     */
    fun fetchAttachment(text: String) {
        val matcher = Helper.urlPattern.matcher(text)
        if (matcher.find()) {
            if (matcher.start() > 0) {
                val character = text.substring(matcher.start() - 1, matcher.start())

                if ("@" == character) {
                    clearAttachment()
                    return
                }
            }

            val url = text.substring(matcher.start(), matcher.end())
            if (url != currentUrl)
                updateAttachment(url)
        } else {
            clearAttachment()
        }
    }

    /**
     * Cancels the running request and forgets both URLs so that typing the same link again
     * triggers a new fetch.
     */
    private fun clearAttachment() {
        unsubscribeLinkPreviewSubscription()
        pendingUrl = null
        currentUrl = null
        onAttachmentChanged(null)
    }

    private fun unsubscribeLinkPreviewSubscription() {
        linkPreviewSubscription?.takeIf { !it.isUnsubscribed }?.unsubscribe()
    }

    /**
     * Marks the edited message PENDING and publishes it through SyncData, which this view model
     * observes in init, so its row is redrawn as pending before uploads start.
     */
    private fun updateMessage() {

        editedMessage?.let {
            it.status = Status.PENDING
            SyncData.subject
                    .onNext(SyncData(messages = listOf(it)))

            // mergeDelayError lets every upload run. Any error is reported after all finish; once
            // all are done, UpdateMessageSubscriber sends the edit (PUT messages/{id}).
            Observable.mergeDelayError(MessageSender(it).uploadMediaAttachments(it.mediaAttachments()))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(UpdateMessageSubscriber(this, it))

            // The editor is cleared right away; the upload and the edit request carry on with
            // their own reference to the message.
            resetChatEditorData()
        }
    }

    /**
     * Loads a stored message on an IO thread, marks it FAILED and publishes it through SyncData so
     * the chat redraws it.
     */
    internal fun resetFailedMessage(messageServerId: Long) {
        MessagesManager.getMessageByServerId(messageServerId)
            .subscribeOn(Schedulers.io())
            .subscribe { message ->
                (message as? ContentMessage)?.let {
                    it.status = Status.FAILED
                    SyncData.subject.onNext(SyncData(messages = listOf(it)))
                }
            }
    }

    /**
     * Results replace the current GIF list each time; errors are only logged and the old list
     * stays.
     */
    fun searchForGifs(query: String): Unit {
        val gifs : Observable<GiphyImageSearchResults>
        if (TextUtils.isEmpty(query))
            gifs = GiphyApiClient.getService().trending(App.s(R.string.giphy_public_key)) // empty query returns trending gifs
        else
            gifs = GiphyApiClient.getService().search(query, App.s(R.string.giphy_public_key))

        gifs.subscribeAsync(subscriptions, { searchResults: GiphyImageSearchResults ->
            gifList.clear()
            gifList.addAll(searchResults.data)
            syncControlsLiveEvent.call()
        }, { error ->
            Log.e(TAG, "onError: ", error)
        })
    }

    /**
     * Stores the choice and lets the view react, e.g. by confirming before sendSelectedGif.
     */
    fun onClickGif(giphyImage: GiphyImage): Unit {
        selectedGif = giphyImage
        gifClickedLiveEvent.call()
    }

    /**
     * Sends a message that holds only the given attachments, with no text, reply or URL; a
     * membership is required.
     */
    fun onMessageSend(attachments: List<Attachment>) {
        val message = ChatManager.insertMessageAndSend(abstractChannel,
                abstractMembership!!, "", attachments, null, null, null)
        message?.let { addMessageToChat(it) }
    }

    /**
     * Sends the chosen GIF as the only attachment of an empty-text message; nothing happens when
     * no GIF is selected.
     */
    fun sendSelectedGif(): Unit {
        if (selectedGif != null) {
            val attachment = selectedGif!!.attachment
            val message = ChatManager.insertMessageAndSend(abstractChannel,
                    abstractMembership!!, "", mutableListOf<Attachment>(attachment), null, null, null)
            message?.let { addMessageToChat(it) }
            resetChatEditorData()
        }
    }

    /**
     * Joined members page through all media in the channel, so the position is the message's
     * offset there plus the attachment's mediaOrder; others see only this message's attachments
     * and start at its index.
     */
    override fun showImage(message: ContentMessage, attachment: MediaAttachment) {
        val params = MediaViewParams()
        params.channel = abstractChannel
        if (abstractMembership?.role?.isJoined == true) {
            message.uuid?.let { uuid ->
                MessagesManager.getChannelMediaAttachmentPosition(abstractChannel.id, uuid)
                        .subscribeAsync(subscriptions, {
                            params.position = it + attachment.mediaOrder
                            params.showGroupMediaItem = true
                            showImageLiveEvent.value = params
                        })
            }
        } else {
            params.contentMessage = message
            params.position = message.mediaAttachments().indexOf(attachment)
            showImageLiveEvent.value = params
        }
    }

    override fun onSendingErrorClick(message: ContentMessage) {
        sendingErrorClickLiveEvent.value = message
    }

    /**
     * Failed or pending messages exist only locally, so they are removed from storage and both
     * lists here; sent messages go through the base class.
     */
    override fun deleteMessage(message: ContentMessage) {
        if (message.status.isFailed || message.status.isPending) {
            MessagesManager.delete(message).subscribeAsync(subscriptions, {
                // Lookups match by uuid so the copy returned by storage finds the displayed
                // instance.
                messages.firstOrNull { m -> m.uuid == it.uuid }?.let { messages.remove(it) }

                val index = items.indexOfFirst { m -> m.message.uuid == it.uuid }
                if (index != -1) {
                    items.removeAt(index)
                    deleteMessageLiveEvent.value = index
                }
            })
        } else {
            super.deleteMessage(message)
        }
    }

    /**
     * Same call as the Resend menu action, with its second argument set to true.
     */
    fun resendMessage(message: ContentMessage) {
        ChatManager.resendMessage(message, true)
    }
}
