/*
 * Keeps a newest-first list of posts for the channel identified by AppHelper.postsGroupId, mixed
 * with ad slots, and tells the UI through one-shot events when it changes. init wires everything
 * up: a first loadMore whose completion triggers refresh, plus subscriptions to sync pushes, post
 * deletions and creations, background changes and user publish changes. loadMore appends older
 * pages by counted serial, while refresh prepends newer ones. Both check and set alreadyLoading,
 * so a call made while the other is fetching returns at once. onEnter and onLeave join or leave
 * the socket channel and save the membership's read state as the screen or app becomes active or
 * inactive.
 */
package im.grouvi.app.viewmodels

import android.arch.lifecycle.MutableLiveData
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import im.grouvi.app.AppSession
import im.grouvi.app.GsonFactory
import im.grouvi.app.R
import im.grouvi.app.backend.ApiClient
import im.grouvi.app.backend.ApiSubscriberNewRx2
import im.grouvi.app.core.BackgroundManager
import im.grouvi.app.core.ChannelsManager
import im.grouvi.app.core.MembershipsManager
import im.grouvi.app.core.PostsManager
import im.grouvi.app.core.mqtt.SocketManager
import im.grouvi.app.core.subscribeAsync
import im.grouvi.app.core.toJsonString
import im.grouvi.app.entity.Action
import im.grouvi.app.entity.ActionMenuItem
import im.grouvi.app.entity.Channel
import im.grouvi.app.entity.Membership
import im.grouvi.app.entity.Post
import im.grouvi.app.entity.SyncData
import im.grouvi.app.helpers.AppHelper
import im.grouvi.app.helpers.Helper
import im.grouvi.app.providers.AdsProvider
import im.grouvi.app.ui.SingleLiveEvent

class PostsViewModel : BaseViewModel() {
    val itemsLiveEvent = SingleLiveEvent<Unit>()
    val refreshFinishedEvent = SingleLiveEvent<Unit>()
    val onPostClickLiveEvent = SingleLiveEvent<Post>()
    val onMoreButtonClickLiveEvent = SingleLiveEvent<Post>()
    val onPostTabBadgeUpdateLiveEvent = SingleLiveEvent<Int>()
    val onSharePostClickLiveEvent = SingleLiveEvent<Post>()
    val infoTextLiveEvent = SingleLiveEvent<String>()
    /**
     * Holds a string resource id for the info message, or null to clear it; each assignment fires
     * infoTextLiveEvent with no payload, so observers read this property for the value.
     */
    var infoText: Int? = null
        set(value) {
            field = value
            infoTextLiveEvent.call()
        }
    val composeAllowedLiveData = MutableLiveData<Boolean>()

    var postsMembership: Membership? = null
    var postsChannel: Channel? = null


    fun init() {
        // inited comes from BaseViewModel; a second call returns here so the subscriptions below
        // are not registered twice.
        if (inited) return
        inited = true
        // Passing true makes the first page's onFinish call refresh, so newer posts are fetched
        // once the initial page is in.
        loadMore(true)
        MembershipsManager.getByChannelId(AppHelper.postsGroupId).subscribeAsync(subscriptions, {
            postsMembership = it
            syncBadge()
            onEnter()
        })
        // Blocks the calling thread until the channel lookup emits exactly one value.
        postsChannel = ChannelsManager.getById(AppHelper.postsGroupId).toBlocking().single()

        SyncData.subject.subscribeAsync(subscriptions, {
            val membership = it.memberships.firstOrNull { it.channelId == AppHelper.postsGroupId }
            if (membership != null) {
                val oldHashtags = membership.hashtags
                val newHashtags = postsMembership?.hashtags
                // When the incoming membership's hashtags differ from the stored ones, the loaded
                // list no longer matches the filter, so it is discarded and fetched again.
                if (oldHashtags != newHashtags) {//hashtags were changed
                    reloadPosts()
                }
                postsMembership = membership
                itemsLiveEvent.call()
            }

            //channel
            val newPostChannel = it.channels.firstOrNull { it.id == AppHelper.postsGroupId }
            val currentPostChannel = postsChannel
            if (newPostChannel != null && currentPostChannel != null) {
                // Changed hashtags are the symmetric difference: new {a,b,c} and current {b,c,d}
                // give common {b,c} and changed {a,d}. A reload happens only if the membership
                // follows one of these, e.g. d, not if it follows only b.
                val commonHashtags = newPostChannel.hashtags.intersect(currentPostChannel.hashtags)
                val changedHashtags = newPostChannel.hashtags.minus(commonHashtags).union(
                        currentPostChannel.hashtags.minus(commonHashtags)
                )
                val hashtags = postsMembership?.hashtags?.intersect(changedHashtags)
                if (hashtags?.isNotEmpty() == true) {//hashtags were changed
                    reloadPosts()
                }
                postsChannel = newPostChannel
                //todo maybe to reload all posts from DB to avoid conflicts
            }


            // Messages for the posts channel are round-tripped through JSON into Post objects; a
            // parse failure is logged and the whole batch is dropped.
            val postMessages = it.messages
                    .filter { it.channelId == AppHelper.postsGroupId }
            if (postMessages.isNotEmpty()) {
                val json = postMessages.toJsonString()
                var parsedPosts: List<Post>? = null
                if (json != null) {
                    try {
                        parsedPosts = GsonFactory.gson.fromJson<List<Post>>(json, object : TypeToken<List<Post>>() {}.type)
                    } catch (e: JsonParseException) {
                        e.printStackTrace()
                    }
                }
                parsedPosts?.let { onPostMessagesUpdated(it) }
            }
        })

        PostsManager.postDeletedSubject.subscribeAsync(disposables, {
            refresh()
        })

        BackgroundManager.subject.subscribeAsync(subscriptions, {
            // The subject's value is the background flag, so false means the app came to the
            // foreground; refresh runs regardless of active, but enter and leave only run while
            // active.
            val leftBackground = !it
            if (leftBackground) {
                refresh()
            }

            if (active) {
                if (leftBackground) {
                    onEnter()
                } else {
                    onLeave()
                }
            }
        })

        AppSession.userPublishSubject.subscribeAsync(subscriptions, {
            refreshComposeAllowed()
        })
        refreshComposeAllowed()

        PostsManager.postCreatedSubject.subscribeAsync(disposables) {
            refresh()
        }
    }

    /**
     * Clears both the in-memory list and the stored post messages and resets paging, including
     * alreadyLoading, so the following loadMore is not blocked by a fetch still in flight.
     */
    private fun reloadPosts() {
        posts.clear()
        allLoaded = false
        alreadyLoading = false
        itemsLiveEvent.call()
        adsProvider.refreshAdsData(posts.size)
        PostsManager.deleteAllPostMessages()
        loadMore()
    }


    private fun refreshComposeAllowed() {
        composeAllowedLiveData.value = AppSession.isCurrentUserAppOwner()
    }

    override fun onConnectionRestored() {
        refresh()
    }

    /**
     * Page size; a page shorter than this marks the end of the history.
     */
    private val limit = 20
    private var alreadyLoading = false
    var allLoaded = false
    var posts = ArrayList<Post>()

    val adsProvider = AdsProvider(AppHelper.postListAdUnitIds, listOf(4, 10))
    /**
     * Adapter item count, posts plus ad slots; the position helpers at the end rely on it.
     */
    val numberOfAllItems: Int get() = posts.size + adsProvider.numberOfAds

    fun loadMore(initial: Boolean = false) {
        if (alreadyLoading || allLoaded) return
        alreadyLoading = true
        // Requests the page below the oldest loaded post, e.g. oldest serial 120 passes 119; an
        // empty list passes null.
        PostsManager.getPostMessages(oldestPostCountedSerial?.run { this - 1 }, limit).subscribeAsync(disposables, object : ApiSubscriberNewRx2<List<Post>>() {
            override fun onSuccess(result: List<Post>) {
                infoText = null
                posts.addAll(result)
                itemsLiveEvent.call()
                adsProvider.refreshAdsData(posts.size)
                if (result.size < limit) {
                    allLoaded = true
                }
            }

            override fun onFinish() {
                super.onFinish()
                alreadyLoading = false

                if (initial) {
                    refresh()
                }
            }

            // A no-connection error is only shown when nothing is loaded, so existing posts stay
            // visible offline; any other error always sets the message.
            override fun onKnownError(message: Int) {
                if (message != R.string.no_internet_connection ||
                        posts.isEmpty()) {
                    infoText = message
                }
            }
        })
    }

    fun getMenuItems(post: Post): List<ActionMenuItem> {
        val result = mutableListOf<ActionMenuItem>()
        result.add(ActionMenuItem(Action.SavePost, { onBookmarkClicked(post) }))
        result.add(ActionMenuItem(Action.SharePost, { onShareClicked(post) }))
        result.add(ActionMenuItem(Action.ForwardPost, { onForwardClicked(post) }))
        return result
    }

    private fun onShareClicked(post: Post) {
        onSharePostClickLiveEvent.value = post
    }

    private fun onBookmarkClicked(post: Post) {
        // The bookmark request runs only in the logged-in state, and the check mark shows only on
        // completion.
        performInLoggedInState {
            ApiClient.service.bookmark(post.serverId).subscribeAsync(disposables, onComplete = {
                Helper.showSuccessCheckMark()
            })
        }
    }

    val forwardPostLiveEvent = SingleLiveEvent<Post>()
    private fun onForwardClicked(post: Post) {
        performInLoggedInState { forwardPostLiveEvent.value = post }
    }

    fun onPostClick(position: Int) {
        onPostClickLiveEvent.value = getPostAtPosition(position)
    }


    fun onMoreButtonClick(position: Int) {
        onMoreButtonClickLiveEvent.value = getPostAtPosition(position)
    }

    fun syncBadge() {
        // The badge counts post messages from the last read serial; without a membership or serial
        // it is reset to 0.
        val countedSerial = postsMembership?.lastReadCountedSerial
        if (countedSerial != null) {
            PostsManager.getPostMessagesCount(countedSerial).subscribeAsync(disposables, {
                onPostTabBadgeUpdateLiveEvent.value = it.toInt()
            })
        } else {
            onPostTabBadgeUpdateLiveEvent.value = 0
        }
    }

    var active = true
        set(value) {
            field = value
            if (value) {
                onEnter()
            } else {
                onLeave()
            }
        }

    fun refresh() {
        if (alreadyLoading) return
        alreadyLoading = true
        // Captured before the fetch, because the map below runs later and compares against the
        // newest serial at call time.
        val currentNewestSerial = newestPostCountedSerial
        var clearPosts = false
        val flowable = PostsManager.getPostMessagesRemoteWithCaching(newestPostCountedSerial, limit = limit)
                .map {
                    var result = it
                    // The result is newest-first like posts. If its last item is the current
                    // newest post, say serial 50, that overlap is dropped and the rest is
                    // prepended. If not, the page did not reach 50, so there is a gap: older
                    // stored messages are deleted and the list is cleared on success. With an
                    // empty list the serial is null and nothing is cleared.
                    if (result.isNotEmpty()) {
                        val newLastMessage = result.last()
                        if (newLastMessage.countedSerial != currentNewestSerial) {
                            currentNewestSerial?.let { serial ->
                                PostsManager.deletePostMessagesBefore(serial)
                                clearPosts = true
                            }
                        } else {
                            result = result.dropLast(1)
                        }
                    }
                    result
                }
        flowable.subscribeAsync(disposables, object : ApiSubscriberNewRx2<List<Post>>() {
            override fun onSuccess(result: List<Post>) {
                if (clearPosts) {
                    posts.clear()
                }
                // Read before the new posts are prepended, so this is the previous newest serial,
                // or null if the list was just cleared.
                newestPostCountedSerial?.let {
                    PostsManager.updatePostMessages(it)
                }
                // Prepends at index 0 to keep the list newest-first.
                posts.addAll(0, result)
                infoText = null
                itemsLiveEvent.call()
                syncBadge()
                adsProvider.refreshAdsData(posts.size)
            }

            override fun onFinish() {
                super.onFinish()
                alreadyLoading = false
                // Fired on success and on failure, so the UI can stop its refresh indicator either
                // way.
                refreshFinishedEvent.call()
            }
        })
    }

    private fun onEnter() {
        val currentMembership = postsMembership
        // Only joined members subscribe to live updates for the channel.
        if (currentMembership != null && currentMembership.role.isJoined) {
            SocketManager.subscribeChannel(membership = currentMembership)
        }
    }

    private fun onLeave() {
        val membership = postsMembership
        if (membership != null && membership.role.isJoined) {
            // Before leaving, the membership is synced with the newest post, marked closed and
            // saved without waiting for the result; then the socket subscription is dropped and
            // the badge recomputed.
            if (posts.isNotEmpty()) {
                membership.syncWithChannelAndLastMessage(lastMessage = posts[0])
            }
            membership.open = false
            MembershipsManager.update(listOf(membership)).subscribe()
            SocketManager.unsubscribeChannel(membership = membership)
            syncBadge()
        }
    }

    /**
     * Deleted posts are removed and other posts replace equal entries in place; posts not already
     * in the list are ignored here, because new posts arrive through refresh.
     */
    private fun onPostMessagesUpdated(postMessages: List<Post>) {
        val toDelete = mutableListOf<Post>()
        var anythingChanged = false
        postMessages.forEach {
            if (it.isDeleted) {
                toDelete.add(it)
            } else {
                val index = posts.indexOf(it)
                if (index != -1) {
                    posts[index] = it
                    anythingChanged = true
                }
            }
        }

        if (toDelete.isNotEmpty()) {
            posts.removeAll(toDelete)
            anythingChanged = true
        }

        if (anythingChanged) {
            itemsLiveEvent.call()
        }
    }

    fun getPostAtPosition(position: Int): Post? {
        if (!hasPostAtPosition(position)) return null
        // Subtracts the ad slots before the position to get the list index, e.g. adapter position
        // 6 with one ad before it maps to posts[5].
        val correctedPosition = position - adsProvider.getNumberOfAdsBeforePosition(position)
        return posts[correctedPosition]
    }

    /**
     * False for ad slots and for positions at or past the end of the combined list.
     */
    fun hasPostAtPosition(position: Int) = !adsProvider.hasAdAtPosition(position) && position < numberOfAllItems

    private val newestPostCountedSerial: Long? get() = posts.firstOrNull()?.countedSerial
    private val oldestPostCountedSerial: Long? get() = posts.lastOrNull()?.countedSerial

    fun isNewPost(post: Post): Boolean {
        // A post is new only if its serial is above the last read one; without a read serial the
        // fallback is the post's own serial, so the result is false.
        return post.countedSerial > (postsMembership?.lastReadCountedSerial ?: post.countedSerial)
    }
}
