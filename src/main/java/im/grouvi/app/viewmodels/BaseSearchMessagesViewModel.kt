/*
 * Searches a channel's messages page by page, by text query and by an optional filter from
 * filterItems. Setting query or selectedFilter clears the list and paging state through reset. A
 * new query then loads at once, while loadMessagesByFilter sets the filter and then loads. Each
 * page goes to the front of items and is announced with itemsInsertedLiveEvent. Empty or offline
 * results are reported through infoText, and the pending request is cancelled on reset and
 * onCleared.
 */
package im.grouvi.app.viewmodels

import im.grouvi.app.AppSession
import im.grouvi.app.R
import im.grouvi.app.backend.ApiClient
import im.grouvi.app.backend.ViewModelApiSubscriber
import im.grouvi.app.core.subscribeAsync
import im.grouvi.app.entity.Action
import im.grouvi.app.entity.ActionMenuItem
import im.grouvi.app.entity.Channel
import im.grouvi.app.entity.ContentMessage
import im.grouvi.app.entity.ExploreItem
import im.grouvi.app.entity.GroupChannel
import im.grouvi.app.entity.Membership
import im.grouvi.app.entity.attachment.AttachmentType
import im.grouvi.app.ui.SingleLiveEvent

import rx.Subscription

open class BaseSearchMessagesViewModel : FilteredMessagesViewModel() {

  private var page = 1

  lateinit var channel: Channel
  var membership: Membership? = null
  var selectedFilter: ExploreItem? = null
    set(value) {
      field = value
      // Assigning a filter only resets, so the caller must call loadMore afterwards, as
      // loadMessagesByFilter does.
      reset()
    }

  override var abstractChannel: Channel
    get() = channel
    set(value) {
      channel = value
    }

  val filterItems = arrayListOf<ExploreItem>()

  var query = ""
    set(value) {
      field = value
      reset()
      // Clearing infoText also fires infoTextLiveEvent, so the view learns that the previous
      // notice no longer applies.
      infoText = null
      loadMore()
    }

  val itemsLiveEvent = SingleLiveEvent<Unit>()
  val itemsInsertedLiveEvent = SingleLiveEvent<Int>()
  val infoTextLiveEvent = SingleLiveEvent<Unit>()
  val hideKeyboardLiveEvent = SingleLiveEvent<Unit>()

  open fun init(channel: Channel, membership: Membership?) {
    if (inited) return
    inited = true

    super.init()
    this.channel = channel
    this.membership = membership
    // The list is cleared first so it holds only what populateFilterItems adds, and subclasses may
    // override that method.
    this.filterItems.clear()
    populateFilterItems()
  }

  open fun populateFilterItems() {
    filterItems.add(ExploreItem.PostsFilter(0))
    filterItems.add(ExploreItem.MostLikedFilter(0))
    filterItems.add(ExploreItem.ContactFilter(0))
    filterItems.add(ExploreItem.GroupFilter(0))
    filterItems.add(ExploreItem.LinkFilter(0))
    filterItems.add(ExploreItem.ImageFilter(0))
    filterItems.add(ExploreItem.VideoFilter(0))
  }

  fun loadMessagesByFilter(position: Int) {
    hideKeyboardLiveEvent.call()
    selectedFilter = filterItems[position]
    loadMore()
  }

  var infoText: Int? = null
    set(value) {
      field = value
      infoTextLiveEvent.call()
    }

  private fun reset() {
    // Cancelling the pending request keeps a response for the old query or filter from adding
    // items to the new list.
    currentSubscription?.unsubscribe()
    items.clear()
    page = 1
    alreadyLoading = false
    allLoaded = false
    itemsLiveEvent.call()
  }

  private var alreadyLoading = false
  private var allLoaded = false
  private var currentSubscription: Subscription? = null

  override fun loadMore() {
    if (alreadyLoading || allLoaded) return
    alreadyLoading = true

    val isMostLiked = selectedFilter is ExploreItem.MostLikedFilter

    // An empty query is sent as null, and the most-liked filter adds sorting by likes_count.
    currentSubscription = ApiClient.getService().searchChannelMessages(
      channel.id, query.ifEmpty { null }, selectedFilter?.filters,
      if (isMostLiked) "likes_count" else null, page, pageLimit
    ).subscribeAsync(
      object : ViewModelApiSubscriber<List<ContentMessage>>() {
        override fun onSuccess(result: List<ContentMessage>) {
          // A short page marks the end. With pageLimit 20, a 7-item result sets allLoaded, while a
          // full 20-item result leaves more to load.
          if (result.size < pageLimit) {
            allLoaded = true
          }
          // Only an empty first page shows the no-results text. An empty later page falls to the
          // else branch, adds nothing and reports 0 inserted.
          if (page == 1 && result.isEmpty()) {
            infoText = R.string.chat_search_no_messages_found
          } else {
            page++
            result.forEach { it.highlightedText = query }
            // The page is reversed and inserted at index 0, ahead of the items from earlier pages.
            items.addAll(0, itemsFromMessages(result.reversed().toList()))
            itemsInsertedLiveEvent.value = result.size
          }
        }

        override fun onNoConnection() {
          infoText = R.string.no_internet_connection
        }

        override fun onFinish() {
          super.onFinish()
          alreadyLoading = false
        }
      }
    )
  }

  override fun getMenuItems(message: ContentMessage): List<ActionMenuItem> {
    val copyMessageAvailable =
      AppSession.isLoggedIn() &&
        abstractChannel is GroupChannel &&
        message.getAttachment(AttachmentType.GROUP) == null &&
        message.getAttachment(AttachmentType.USER) == null &&
        message.getAttachment(AttachmentType.ARTICLE) == null &&
        message.getAttachment(AttachmentType.PAYMENT) == null

    val menuItems = arrayListOf<ActionMenuItem>()
    // Forward and Share appear only for sent messages with at most 3 spam reports. Copy needs a
    // logged-in session, a group channel and no group, user, article or payment attachment.
    if (message.status.isSent && message.spamReportsCount <= 3) {
      menuItems.add(ActionMenuItem(Action.Forward) { onForwardClicked(message) })
      menuItems.add(ActionMenuItem(Action.Share) { onShareClicked(message) })
    }
    if (copyMessageAvailable) {
      menuItems.add(ActionMenuItem(Action.Copy) { onCopyMessageClicked(message) })
    }
    return menuItems
  }

  override fun onCleared() {
    super.onCleared()
    currentSubscription?.unsubscribe()
  }

  companion object {
    private const val pageLimit = 20
  }
}
