/*
 * Holds the state behind one post's article screen and turns user actions into single live events
 * or API calls. init loads the article, or builds it from the message itself, and then assigns
 * post. The post setter publishes the post to postLiveData and rebuilds postBlockDrawers. The
 * screen's list mixes those drawers with ad rows, and getPostBlockDrawerAtPosition maps a list
 * position back to a drawer. Like and dislike change the post right away and undo the change if
 * the request fails.
 */
package im.grouvi.app.viewmodels

import android.arch.lifecycle.MutableLiveData
import im.grouvi.app.App
import im.grouvi.app.AppSession
import im.grouvi.app.R
import im.grouvi.app.backend.ApiClient
import im.grouvi.app.backend.ApiSubscriberNewRx2
import im.grouvi.app.core.PostsManager
import im.grouvi.app.core.subscribeAsync
import im.grouvi.app.core.subscribeInBackground
import im.grouvi.app.entity.Action
import im.grouvi.app.entity.ActionMenuItem
import im.grouvi.app.entity.Channel
import im.grouvi.app.entity.InstantAction
import im.grouvi.app.entity.MediaViewParams
import im.grouvi.app.entity.Post
import im.grouvi.app.entity.SyncData
import im.grouvi.app.entity.attachment.IMediaItem
import im.grouvi.app.entity.attachment.VideoPreviewAttachment
import im.grouvi.app.entity.post.PostBlockTextH1
import im.grouvi.app.entity.post.PostBlockTextSubtitle
import im.grouvi.app.entity.post.drawer.PostBlockDrawer
import im.grouvi.app.entity.post.drawer.PostBlockDrawerFactory
import im.grouvi.app.helpers.AppHelper
import im.grouvi.app.helpers.DateHelper
import im.grouvi.app.helpers.Helper
import im.grouvi.app.providers.AdsProvider
import im.grouvi.app.ui.SingleLiveEvent
import im.grouvi.app.ui.extensions.PostBlockMediaViewListener
import io.reactivex.Flowable

class PostViewModel : BaseViewModel(), PostBlockMediaViewListener {
    var loading = false
    val postLiveData = MutableLiveData<Post?>()
    /**
     * This setter is the only place that refreshes postLiveData and the drawers, so the like and
     * dislike helpers below reassign the same object to trigger a refresh.
     */
    var post: Post? = null
        set(v) {
            field = v
            postLiveData.value = v
            updateCache()
        }

    var nightMode = false
    var fontSizeIncrement = 0f
    var typeFace: String = "roboto"

    var postBlockDrawers = emptyList<PostBlockDrawer>()

    val onSharePostClickLiveEvent = SingleLiveEvent<Post>()
    val onOpenCommentsGroupLiveEvent = SingleLiveEvent<Channel>()
    val showImageLiveEvent = SingleLiveEvent<MediaViewParams>()
    val playVideoLiveEvent = SingleLiveEvent<VideoPreviewAttachment>()
    val onMoreButtonClickLiveEvent = SingleLiveEvent<Post>()
    val forwardPostLiveEvent = SingleLiveEvent<Post>()

    val adsProvider = AdsProvider(AppHelper.postAdUnitIds, listOf(5, 10), true)
    /**
     * Total list rows are the drawers plus the ad slots; for example, 12 drawers and 2 ads give 14
     * rows.
     */
    val numberOfAllItems: Int
            get() {
                return postBlockDrawers.size + adsProvider.numberOfAds
            }


    /**
     * Repeated calls return at once, so the article is requested only once for each view model.
     */
    fun init(postMessage: Post?, nightMode: Boolean, fontSizeIncrement: Float, typeFace: String) {
        if (inited)
            return
        else
            inited = true

        // These must be set before post is assigned, because the post setter builds the drawers
        // from them.
        this.nightMode = nightMode
        this.fontSizeIncrement = fontSizeIncrement
        this.typeFace = typeFace
        val articleId = postMessage?.articleId
        if (articleId != null) {
            loading = true
            // loading stays true until the article arrives.
            PostsManager.getArticle(articleId).subscribeAsync(disposables, { article ->
                postMessage?.article = article
                post = postMessage
                loading = false
                // Ads are refreshed only after post is assigned, because the drawer count exists
                // only once updateCache has run.
                adsProvider.refreshAdsData(postBlockDrawers.size)

                // The fetched post replaces the current one and rebuilds the drawers again, but
                // the ad data is not refreshed a second time.
                if (postMessage?.serverId == 0L) {
                    // postMessage has no server side id, which is needed for markAsViewed,
                    // so let's get post message from server
                    ApiClient.service.getPostByArticleId(articleId).subscribeAsync(disposables, {
                        it.article = article
                        post = it
                        markAsViewed()

                    })
                } else {
                    markAsViewed()
                }
            })
        } else {
            // Without an article id, the article is built from the message itself with no network
            // call; a null postMessage leaves post null.
            if (postMessage != null) {
                postMessage.article = Post.getArticleFromMessage(postMessage!!)
                post = postMessage
            }
        }
    }


    /**
     * The request is sent only when post is non-null and its isViewed is false, and only for a
     * logged-in session; its result is ignored.
     */
    private fun markAsViewed() {
        if (AppSession.isLoggedIn() && post?.isViewed == false) {
            post?.apply {
                ApiClient.service.markMessageAsViewed(serverId)
                        .subscribeInBackground()
            }
        }
    }

    /**
     * Leaves the drawers unchanged when the post has no article. Null blocks, and blocks for which
     * the factory returns null, are dropped. Outside instant view, a title drawer is inserted at
     * index 0 and a subtitle drawer with views and relative date at index 1. For example, 3
     * drawable blocks give 5 drawers.
     */
    fun updateCache() {
        post?.apply {
            val postArticle = article ?: return
            val tempDrawers = postArticle.blocks.filterNotNull().mapNotNull {
                PostBlockDrawerFactory.create(it, nightMode, fontSizeIncrement, typeFace)
            }.toMutableList()

            if (!isInstantView) {
                PostBlockDrawerFactory.create(PostBlockTextH1().also { it.text = postArticle.title }, nightMode, fontSizeIncrement, typeFace)?.also { tempDrawers.add(0, it); it }

                PostBlockDrawerFactory.create(PostBlockTextSubtitle().also {
                    it.viewsCount = App.sp(R.plurals.post_views, viewsCount)
                    it.createdDate = DateHelper.getRelativeDate(this.createdAt)
                }, nightMode, fontSizeIncrement, typeFace)?.also { tempDrawers.add(1, it); it }
            }

            postBlockDrawers = tempDrawers
        }
    }


    fun onMoreButtonClick() {
        this.onMoreButtonClickLiveEvent.value = post
    }

    /**
     * The lambdas capture the post argument, not the current post field, so the actions act on the
     * post the menu was opened for.
     */
    fun getMenuItems(post: Post): MutableList<ActionMenuItem> {
        val actions = mutableListOf<ActionMenuItem>()


        actions.add(ActionMenuItem(Action.SavePost, { onBookmarkClicked(post) }))
        actions.add(ActionMenuItem(Action.SharePost, { onShareClicked(post) }))
        actions.add(ActionMenuItem(Action.ForwardPost, { onForwardClicked(post) }))
        return actions
    }

    private fun onShareClicked(post: Post) {
        onSharePostClickLiveEvent.value = post
    }

    private fun onBookmarkClicked(post: Post) {
        performInLoggedInState {
            ApiClient.service.bookmark(post.serverId)
                    .subscribeAsync(disposables,
                            onComplete = {
                                Helper.showSuccessCheckMark()
                            })
        }
    }

    private fun onForwardClicked(post: Post) {
        performInLoggedInState {
            forwardPostLiveEvent.value = post
        }
    }

    /**
     * Optimistic toggle: InstantAction pairs the change with its inverse, and the change is
     * applied before the request is sent. Any error undoes it, and on success the post messages
     * are refreshed by countedSerial.
     */
    fun onDislikeClick() {
        performInLoggedInState {
            post?.apply {
                val instantAction: InstantAction
                val request: Flowable<Void>

                if (isDisliked) {
                    instantAction = InstantAction({ instantUndislikeMessage(this) }, { instantDislikeMessage(this) })
                    request = ApiClient.service.undislikeMessage(this.serverId)
                } else {
                    instantAction = InstantAction({ instantDislikeMessage(this) }, { instantUndislikeMessage(this) })
                    request = ApiClient.service.dislikeMessage(this.serverId)
                }
                instantAction.run()
                request.subscribeAsync(onError = {
                    instantAction.rollback()
                }, onComplete = { PostsManager.updatePostMessages(this.countedSerial) })
            }
        }
    }

    /**
     * The comments channel is fetched first, and the UI is notified only when it arrives.
     */
    fun onCommentClick() {
        post?.apply {
            ApiClient.service.commentsChannel(this.serverId).subscribeAsync(disposables, onNext = {
                onOpenCommentsGroupLiveEvent.value = it
            })
        }
    }

    /**
     * Same optimistic toggle as dislike, but errors are split: a lost connection always rolls
     * back.
     */
    fun onLikeClick() {
        performInLoggedInState {
            post?.apply {
                val instantAction: InstantAction
                val request: Flowable<Void>

                if (isLiked) {
                    instantAction = InstantAction({ instantUnlikeMessage(this) }, { instantLikeMessage(this) })
                    request = ApiClient.service.unlikeMessage(this.serverId)
                } else {
                    instantAction = InstantAction({ instantLikeMessage(this) }, { instantUnlikeMessage(this) })
                    request = ApiClient.service.likeMessage(this.serverId)
                }
                instantAction.run()
                request.subscribeAsync(disposables, object : ApiSubscriberNewRx2<Void>() {
                    override fun onNoConnection() {
                        instantAction.rollback()
                    }

                    override fun onFailure(code: Int, errorKeys: MutableList<String>, errorData: Map<String, Any?>?) {
                        //Set already liked as success
                        if (code != 422 || !errorKeys.contains("user_id_has_already_been_taken")) {
                            instantAction.rollback()
                        }
                    }

                    override fun onComplete() {
                        PostsManager.updatePostMessages(this@apply.countedSerial)
                    }
                })
            }
        }
    }


    /**
     * Each instant helper changes the count and flag on the post object, then reassigns it so the
     * post setter rebuilds the drawers.
     */
    private fun instantDislikeMessage(post: Post) {
        post.dislikesCount++
        post.isDisliked = true
        this.post = post
    }

    private fun instantUndislikeMessage(post: Post) {
        post.dislikesCount--
        post.isDisliked = false
        this.post = post
    }

    private fun instantLikeMessage(post: Post) {
        post.likesCount++
        post.isLiked = true
        this.post = post
        // Likes are also pushed to SyncData.subject, so other subscribers get the changed post;
        // dislike changes are not.
        SyncData.subject.onNext(SyncData(messages = listOf(post)))
    }

    private fun instantUnlikeMessage(post: Post) {
        post.likesCount--
        post.isLiked = false
        this.post = post
        SyncData.subject.onNext(SyncData(messages = listOf(post)))
    }

    /**
     * Only attachments found in the article's gallery items open the viewer; others are ignored.
     * An index of 2 opens the viewer at the third gallery item.
     */
    override fun showImage(attachment: IMediaItem) {
        val index = post?.article?.galleryItems()?.indexOf(attachment) ?: -1
        if (index > -1) {
            showImageLiveEvent.value = MediaViewParams(post, null, false, index)
        }
    }

    override fun playVideo(attachment: VideoPreviewAttachment) {
        playVideoLiveEvent.value = attachment
    }

    /**
     * Ad rows have no drawer and return null. Other positions are shifted back by the number of
     * ads before them, so position 7 with one earlier ad maps to drawer 6.
     */
    fun getPostBlockDrawerAtPosition(position: Int): PostBlockDrawer? {
        return if (adsProvider.hasAdAtPosition(position)) {
            null
        } else {
            postBlockDrawers[position - adsProvider.getNumberOfAdsBeforePosition(position)]
        }

    }

}
