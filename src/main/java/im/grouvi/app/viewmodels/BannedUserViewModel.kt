/*
 * Shows a banned group member's messages that were flagged as spam and lets the moderator ban or
 * unban that member. init stores the channel and member and starts a single load. loadMore fills
 * items and signals itemsLiveEvent. onBlockUser only asks the view for a dialog through
 * manageDialogLiveEvent. blockUser and unblockUser then share one request path that reports
 * progress, success and failure through the live events.
 */
package im.grouvi.app.viewmodels

import android.text.SpannableString

import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.backend.ApiAppSubscriber
import im.grouvi.app.backend.ApiClient
import im.grouvi.app.core.subscribeAsync
import im.grouvi.app.entity.BannedGroupMember
import im.grouvi.app.entity.Channel
import im.grouvi.app.entity.ChatItem
import im.grouvi.app.entity.ContentMessage
import im.grouvi.app.entity.GroupChannel
import im.grouvi.app.entity.Message
import im.grouvi.app.ui.SingleLiveEvent

import rx.Observable

class BannedUserViewModel : FilteredMessagesViewModel() {

  lateinit var channel: GroupChannel
  lateinit var bannedGroupMember: BannedGroupMember

  override var abstractChannel: Channel
    get() = channel
    set(value) {
      // Any channel assigned here must be a GroupChannel, or the cast throws ClassCastException.
      channel = value as GroupChannel
    }

  fun onBlockUser() {
    manageDialogLiveEvent.call()
  }

  val itemsLiveEvent = SingleLiveEvent<Unit>()
  val manageDialogLiveEvent = SingleLiveEvent<Unit>()
  val finishLiveEvent = SingleLiveEvent<Unit>()
  val inProgressLiveEvent = SingleLiveEvent<Boolean>()
  val errorLiveEvent = SingleLiveEvent<String>()

  fun init(channel: GroupChannel, bannedGroupMember: BannedGroupMember) {
    // Later calls return here, so the first channel and member stay and no second load starts.
    if (inited) return
    inited = true

    this.channel = channel
    this.bannedGroupMember = bannedGroupMember
    this.title = SpannableString(App.s(R.string.spam_messages))
    this.subtitle = SpannableString(channel.name)
    loadMore()
  }

  override fun chatItemForMessage(message: Message): ChatItem {
    (message as ContentMessage).isBlocked = false
    // Both flags are cleared so every message here is shown unblocked and uncollapsed. The cast
    // throws for a message that is not a ContentMessage.
    message.isSpamCollapsed = false
    return ChatItem(message)
  }

  var alreadyLoading = false
  var allLoaded = false

  override fun loadMore() {
    if (alreadyLoading || allLoaded) {
      return
    }
    alreadyLoading = true

    // The member id is sent only when the channel is anonymous; in other channels that argument is
    // null.
    ApiClient.getService().spammedUserMessages(channel.id, bannedGroupMember.user?.id, true,
      if (channel.isAnonymous) bannedGroupMember.id else null).subscribeAsync(
      subscriptions,
      {
        items.addAll(0, itemsFromMessages(it.sorted()))
        itemsLiveEvent.call()
        // One successful response loads everything, so later loadMore calls return at once. A
        // failed request leaves allLoaded false, so a retry can still run.
        allLoaded = true
      },
      onFinished = {
        alreadyLoading = false
      }
    )
  }

  fun unblockUser() {
    toggleBlockUnblockUser(
      ApiClient.getService().unbanUser(bannedGroupMember.id),
      App.s(R.string.group_chat_blocked_user_user_failed_to_unblock)
    )
  }

  fun blockUser(banPeriod: Int) {
    toggleBlockUnblockUser(
      ApiClient.getService().banUser(bannedGroupMember.id, banPeriod),
      App.s(R.string.group_chat_blocked_users_user_failed_to_block)
    )
  }

  private fun toggleBlockUnblockUser(apiRequest: Observable<Void>, failureMessage: String) {
    // Progress is switched on before subscribing and off in onFinish. Success emits
    // finishLiveEvent and failure emits the caller's message.
    inProgressLiveEvent.value = true
    apiRequest.subscribeAsync(
      subscriptions,
      object : ApiAppSubscriber<Void>() {
        override fun onSuccess() {
          finishLiveEvent.call()
        }

        override fun onFinish() {
          inProgressLiveEvent.value = false
        }

        override fun onFailure() {
          errorLiveEvent.value = failureMessage
        }
      }
    )
  }
}
