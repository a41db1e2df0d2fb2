/*
 * Loads pages of chat messages for a channel and creates, sends and retries outgoing messages.
 * Reads go to the MessagesManager store first and keep only the consecutive run of serials around
 * a target. They fall back to ApiClient when that run is empty, and write server results back only
 * when local is true. Outgoing messages are built as ContentMessage with status UPLOADING or
 * PENDING, saved, and then passed to MessageSenderPool. Each time the network reports connected,
 * timed-out messages are marked FAILED and pending ones are resent.
 */
package im.grouvi.app.core

import im.grouvi.app.AppSession
import im.grouvi.app.backend.ApiClient
import im.grouvi.app.entity.AnonymousMember
import im.grouvi.app.entity.Channel
import im.grouvi.app.entity.ContentMessage
import im.grouvi.app.entity.ForwardedMessageInfo
import im.grouvi.app.entity.GroupChannel
import im.grouvi.app.entity.Membership
import im.grouvi.app.entity.Message
import im.grouvi.app.entity.Status
import im.grouvi.app.entity.SyncData
import im.grouvi.app.entity.attachment.Attachment
import im.grouvi.app.entity.match.Tag
import im.grouvi.app.jobs.MessageSenderPool
import im.grouvi.app.managers.NetworkManager
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import java.util.Collections
import java.util.Date
import java.util.UUID

object ChatManager {

    /**
     * Base window for countedSerial ranges and server requests; getTop and getBottom use 1.5 times
     * it, which is 30.
     */
    const val pageSize = 20

    init {
        // Kotlin runs an object's init on first access, so this reconnect subscription exists only
        // once ChatManager has been used.
        NetworkManager.stateSubject.subscribeInBackground({ connected ->
            if (connected) {
                syncFailedAndResendMessages()
            }
        })
    }

    fun getEnd(
        channelId: Long,
        canBeEmpty: Boolean,
        local: Boolean
    ): Observable<List<Message>> = getEnd(channelId, pageSize, canBeEmpty, local)

    fun getEnd(
        channelId: Long,
        limit: Int,
        canBeEmpty: Boolean,
        local: Boolean
    ): Observable<List<Message>> {
        // Reads the newest stored message and loads the countedSerial window that ends at it,
        // trimmed to the run consecutive with its serial; last countedSerial 100 gives 81..100.
        // The local window always uses pageSize, not limit.
        return MessagesManager
            .getLast(channelId, 1)
            .flatMap { messages ->
                val last = messages.firstOrNull()
                if (last != null) {
                    MessagesManager
                        .get(channelId, last.countedSerial - pageSize + 1, last.countedSerial)
                        .map { Message.getConsecutiveMessages(it, last.serial) }
                } else Observable.just(ArrayList())
            }
            .doOnNext { LogHelper.logWithTag("Chat Messages", Message.serialsLog("Database End", it)) }
            .flatMap { messages ->
                if (!local || (messages.isEmpty() && !canBeEmpty)) {
                    // The server is asked when local is false, or when the local result is empty
                    // and canBeEmpty is false; the bounds passed are -limit and -1.
                    ApiClient.service
                        .channelMessages(channelId, -limit.toLong(), -1)
                        .doOnNext {
                            LogHelper.logWithTag("Chat Messages", Message.serialsLog("Server End", it))
                        }
                        .doOnNext {
                            if (local)
                                // rawUpdate is subscribed without waiting, so the list can be
                                // emitted before the store write finishes.
                                MessagesManager.rawUpdate(it).subscribe()
                        }
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())

                } else Observable.just(messages)
            }
            .map { it.sorted() }
    }

    operator fun get(
        channelId: Long,
        targetSerial: Long,
        local: Boolean
    ): Observable<List<Message>> {
        // If the target serial is stored, the call goes to the range overload with pageSize - 1 on
        // each side of its countedSerial, so 50 gives 31..69. Otherwise the server is asked for
        // pageSize messages on each side of targetSerial.
        return MessagesManager
            .getBySerial(channelId, targetSerial)
            .map { it.firstOrNull() }
            .flatMap { message ->
                if (message != null) {
                    ChatManager[channelId, message.countedSerial - pageSize + 1,
                            message.countedSerial + pageSize - 1, targetSerial, local]
                } else ApiClient.service
                    .channelMessagesWithContext(channelId, targetSerial, pageSize, pageSize)
                    .doOnNext {
                        LogHelper.logWithTag("Chat Messages", Message.serialsLog("Server by serial", it))
                    }
                    .doOnNext {
                        if (local)
                            MessagesManager.rawUpdate(it).subscribe()
                    }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .map { it.sorted() }
            }
    }

    fun getTop(
        channelId: Long,
        firstMessage: Message,
        local: Boolean
    ): Observable<List<Message>> {
        // For countedSerial 40 this gives 40 - 30 + 1 = 11, so the range is 11..40, clamped at 0.
        // The target is the serial just before the first message, and filtering to serials at or
        // below it drops firstMessage itself.
        val bottomCountedSerial = Math.max(0, firstMessage.countedSerial - pageSize.times(1.5).toInt() + 1)
        val upperCountedSerial = firstMessage.countedSerial
        val targetSerial = firstMessage.serial - 1
        LogHelper.logWithTag("Chat Messages", "Load Top: $bottomCountedSerial - $upperCountedSerial ($targetSerial)")
        return ChatManager[channelId, bottomCountedSerial, upperCountedSerial, targetSerial, local]
            .map { it.filter { it.serial <= targetSerial } }
    }

    fun getBottom(
        channelId: Long,
        lastMessage: Message,
        local: Boolean,
        limit: Int = pageSize.times(1.5).toInt()
    ): Observable<List<Message>> {
        // For countedSerial 40 and the default limit of 30 the range is 40..69. The target is
        // serial + 1, and filtering to serials at or above it leaves out lastMessage itself.
        val bottomCountedSerial = lastMessage.countedSerial
        val upperCountedSerial = lastMessage.countedSerial + limit - 1
        val targetSerial = lastMessage.serial + 1
        LogHelper.logWithTag("Chat Messages", "Load Bottom: $bottomCountedSerial - $upperCountedSerial ($targetSerial)")
        return ChatManager[channelId, bottomCountedSerial, upperCountedSerial, targetSerial, local]
            .map { it.filter { it.serial >= targetSerial } }
    }

    operator fun get(
        channelId: Long,
        fromCountedSerial: Long,
        toCountedSerial: Long,
        targetSerial: Long,
        local: Boolean
    ): Observable<List<Message>> {
        // Database rows are cut to the consecutive run that contains targetSerial. The server is
        // asked for the same countedSerial range only when that run is empty. Both paths are
        // sorted by Message's natural order.
        return MessagesManager
            .get(channelId, fromCountedSerial, toCountedSerial)
            .map { Message.getConsecutiveMessages(it, targetSerial) }
            .doOnNext {
                LogHelper.logWithTag("Chat Messages", Message.serialsLog("Database", it))
            }
            .flatMap {
                if (it.isNotEmpty()) Observable.just(it) else {
                    ApiClient.service
                        .channelMessages(channelId, fromCountedSerial, toCountedSerial)
                        .doOnNext {
                            LogHelper.logWithTag("Chat Messages", Message.serialsLog("Server", it))
                        }
                        .doOnNext {
                            if (local)
                                MessagesManager.rawUpdate(it).subscribe()
                        }
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                }
            }
            .map { it.sorted() }
    }

    fun sendMessage(
        channelId: Long,
        text: String?,
        attachments: List<Attachment>?,
        reply: ContentMessage?,
        forwardedMessageInfo: ForwardedMessageInfo?,
        tags: List<Tag>?,
        pendingUrl: String?
    ) {
        // defaultIfEmpty lets flatMap run even when getLast emits nothing.
        MessagesManager
            .getLast(channelId)
            .defaultIfEmpty(null)
            .flatMap {
                val last = it.firstOrNull()
                val currentTime = Date()
                val message = ContentMessage().apply {
                    uuid = UUID.randomUUID().toString()
                    if (attachments != null) {
                        this.attachments = attachments.toMutableList()
                    }
                    this.pendingUrl = pendingUrl
                    // The new message takes the serial and countedSerial of the newest stored
                    // message, or 1 when none is found.
                    serial = last?.serial ?: 1
                    countedSerial = last?.countedSerial ?: 1
                    this.text = format(text)
                    // hasMedia is called after attachments and pendingUrl are set on this message,
                    // so they count toward the status.
                    status = if (hasMedia()) Status.UPLOADING else Status.PENDING
                    this.channelId = channelId
                    isBlocked = false
                    createdAt = currentTime
                    updatedAt = currentTime
                    lastSentAt = currentTime
                    user = AppSession.user
                    this.reply = reply
                    this.forwardedMessageInfo = forwardedMessageInfo
                    this.tags = tags as MutableList<Tag>?
                }
                MessagesManager.update(message)
            }
            .subscribeOn(Schedulers.io())
            .doOnNext {
                // The sender starts only after the update emits the saved message.
                MessageSenderPool.startSender(it as ContentMessage)
            }
            .subscribeInBackground()
    }

    fun resendMessage(message: ContentMessage, manual: Boolean) {
        // Status is reset as for a new message. Only manual retries update lastSentAt, so
        // automatic retries keep the earlier time.
        message.status = if (message.hasMedia()) Status.UPLOADING else Status.PENDING
        if (manual) {
            message.lastSentAt = Date()
        }
        MessagesManager.update(message).subscribeInBackground {
            MessageSenderPool.startSender(message)
        }
    }

    fun insertMessageAndSend(
        channel: Channel,
        membership: Membership?,
        text: String?,
        attachments: List<Attachment>?,
        reply: ContentMessage?,
        forwardedMessageInfo: ForwardedMessageInfo?,
        pendingUrl: String?
    ): ContentMessage? {
        // The returned message is set inside subscribe with no scheduler change here. It is
        // non-null only if the chain emits before this method returns, and otherwise null is
        // returned.
        var message: ContentMessage? = null
        MessagesManager
            .getLast(channel.id)
            .map { it.firstOrNull() }
            .flatMap {
                val currentTime = Date()
                val newMessage = ContentMessage().apply {
                    uuid = UUID.randomUUID().toString()
                    // Whitespace-only text formats to "", not null, so it still passes this check.
                    // The formatted text is stored, and tags are built from it.
                    if (format(text) != null) {
                        this.text = format(text)
                        val user = AppSession.user
                        if (user != null && !user.starter) {
                            tags = TextTagger.tagsForText(format(text)!!)
                        }
                    }
                    if (attachments != null) {
                        this.attachments = attachments.toMutableList()
                    }
                    this.pendingUrl = pendingUrl
                    // Unlike sendMessage, the fallback serials here are 0.
                    serial = it?.serial ?: 0
                    countedSerial = it?.countedSerial ?: 0
                    status = if (hasMedia()) Status.UPLOADING else Status.PENDING
                    channelId = channel.id
                    createdAt = currentTime
                    updatedAt = currentTime
                    lastSentAt = currentTime
                    // In anonymous group channels the author is an AnonymousMember built from
                    // membership, or null without one, and user is left unset.
                    if (channel is GroupChannel && channel.privacy.isAnonymous) {
                        anonymousMember = membership?.let { AnonymousMember(it) }
                    } else user = AppSession.user
                    this.reply = reply
                    this.forwardedMessageInfo = forwardedMessageInfo
                }
                MessagesManager.rawUpdate(newMessage)
            }
            .subscribe {
                if (it is ContentMessage) {
                    message = it
                    // Pending observers are told about the message before its sender is started.
                    SyncData.pendingSubject.onNext(SyncData(messages = listOf(it)))
                    MessageSenderPool.startSender(it)
                }
            }
        return message
    }

    @Synchronized
    internal fun syncFailedAndResendMessages() {
        // Timed-out messages are marked FAILED and saved first. Then the pending list is loaded
        // and resent in reverse order without touching lastSentAt. @Synchronized covers only
        // building the subscription, not the asynchronous work.
        syncFailedByTimeout()
            .flatMap {
                MessagesManager.pending
            }
            .subscribeInBackground({ messages ->
                Collections.reverse(messages)
                for (message in messages) {
                    resendMessage(message as ContentMessage, false)
                }
            })
    }

    private fun syncFailedByTimeout(): Observable<List<Message>> =
        MessagesManager.failedByTimeout
            .map {
                it.map {
                    // Status is changed on the loaded objects themselves before they are saved.
                    it.status = Status.FAILED
                    it
                }
            }
            .flatMap {
                MessagesManager.update(it)
            }

    /**
     * Marks every uploading message FAILED and saves the list. Nothing happens until the caller
     * subscribes to the returned Observable.
     */
    fun failUploading(): Observable<List<Message>> =
        MessagesManager.uploading.map { messages ->
            messages.map {
                (it as ContentMessage).status = Status.FAILED
                it
            }
        }.flatMap { messages ->
            MessagesManager.update(messages)
        }

    internal fun format(text: String?): String? {
        // Null stays null. Trimming drops every character at or below a space, and whitespace-only
        // text becomes "". For example "  a   b \n  c " becomes "a  b \n  c" after trimming and
        // collapsing runs of spaces and tabs to two, then "a  b\nc" after removing whitespace
        // around the newline.
        return text
            ?.trim { it <= ' ' }
            ?.replace("[ \t]{2,}".toRegex(), "  ")
            ?.replace("([^\\s])(\\s*)\n(\\s*)([^\\s])".toRegex(), "$1\n$4") // Removes whitespace around new lines
    }

    fun failMessagesByServerError(messageUuid: String) {
        // Only a ContentMessage gets the FAILED status, but any message found is saved. When no
        // message matches the uuid, nothing is emitted.
        MessagesManager.getMessageByUuid(messageUuid)
            .flatMap {
                if (it != null) {
                    (it as? ContentMessage)?.status = Status.FAILED
                    MessagesManager.update(it)
                } else Observable.empty()
            }
            .subscribeInBackground()
    }

}
