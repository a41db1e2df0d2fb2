/*
 * Manages the posts feature, which lives in the channel identified by AppHelper.postsGroupId. Post
 * pages are read from local storage through MessagesManager and fall back to the API; fetched
 * pages are cached, and any articles they reference are downloaded into the local "articles"
 * table. Articles are read locally first, and remote results are written back. The object also
 * creates posts, builds YouTube preview attachments and derives post categories from channel and
 * membership hashtags. Most methods return lazy Rx streams, but the cache, sync and delete helpers
 * start their own background subscriptions and return nothing.
 */
package im.grouvi.app.core

import android.database.sqlite.SQLiteDatabase
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import im.grouvi.app.GsonFactory
import im.grouvi.app.backend.ApiClient
import im.grouvi.app.backend.LinkPreviewApiClient
import im.grouvi.app.backend.PostsApiClient
import im.grouvi.app.core.database.DatabaseHelper
import im.grouvi.app.entity.Article
import im.grouvi.app.entity.Post
import im.grouvi.app.entity.PostCategory
import im.grouvi.app.entity.attachment.Attachment
import im.grouvi.app.entity.attachment.VideoPreviewAttachment
import im.grouvi.app.helpers.AppHelper
import im.grouvi.app.helpers.DateHelper
import im.grouvi.app.modules.postCompose.PostComposeModule.AttachmentGenerator
import im.grouvi.app.modules.postCompose.PostComposeModule.EmptyUrlException
import im.grouvi.app.modules.postCompose.PostComposeModule.InvalidYoutubeUrlException
import im.grouvi.app.modules.postCompose.PostComposeModule.PostCreateListener
import im.grouvi.app.modules.postCompose.PostComposeModule.PostCreatorInterface
import im.grouvi.app.modules.postCompose.PostComposeModule.ServerDownException
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.subjects.PublishSubject
import retrofit2.HttpException
import java.util.HashMap
import java.util.UUID

object PostsManager: PostCreatorInterface, AttachmentGenerator, PostCreateListener {

    /**
     * HTTP status codes that generateYoutubePreviewAttachmentFromUrl maps onto PostComposeModule
     * exceptions.
     */
    private val ERROR_BAD_REQUEST = 400
    private val ERROR_NO_CONTENT = 402
    private val ERROR_SERVER_DOWN = 502
    private val ERROR_SERVER_MAINTENANCE = 503

    /**
     * PublishSubjects do not replay, so a subscriber only sees events emitted after it subscribes;
     * onPostCreated feeds postCreatedSubject.
     */
    var postCreatedSubject = PublishSubject.create<Unit>()
    var postDeletedSubject = PublishSubject.create<Unit>()

    override fun onPostCreated() {
        postCreatedSubject.onNext(Unit)
    }

    override fun generateYoutubePreviewAttachmentFromUrl(url: String): Single<VideoPreviewAttachment> {
        // A blank URL fails at once without a network call; any other URL is sent trimmed.
        if(url.isBlank()) return Single.error(EmptyUrlException())
        return LinkPreviewApiClient.service.generateAttachment(url.trim())
                .onErrorResumeNext {
                    if (it is HttpException) {
                        return@onErrorResumeNext when (it.code()) {
                            ERROR_SERVER_DOWN, ERROR_SERVER_MAINTENANCE -> Single.error(ServerDownException())
                            ERROR_BAD_REQUEST, ERROR_NO_CONTENT -> Single.error<Attachment>(InvalidYoutubeUrlException())
                            else -> Single.error(it)
                        }
                    }
                    Single.error(it)
                }.flatMap {postAttachment ->
                    if(postAttachment !is VideoPreviewAttachment || !postAttachment.isYoutube) return@flatMap Single.error(InvalidYoutubeUrlException())
                    return@flatMap Single.just(postAttachment)
                }
    }

    /**
     * Sends a body of the form {uuid, data: {attachments: [attachment]}, hashtags} to the posts
     * channel, with a fresh random uuid built on each call.
     */
    override fun createPost(attachment: Attachment, hashTags: List<String>): Completable {
        val params = HashMap<String, Any>()
        params["uuid"] = UUID.randomUUID().toString()
        params["data"] = hashMapOf("attachments" to listOf(attachment))
        params["hashtags"] = hashTags
        return ApiClient.service.sendMessageRx2(id = AppHelper.postsGroupId, params = params)
    }

    fun getCategories(): Flowable<List<PostCategory>> {
        // With posts disabled, the stream completes without emitting.
        if (!AppHelper.isAppPostsEnabled) return Flowable.empty()

        // Uses the locally stored channel and only requests it from the API when no local copy is
        // emitted.
        return ChannelsManager.getByIdRx2(AppHelper.postsGroupId)
            .switchIfEmpty(ApiClient.service.channelRx2(AppHelper.postsGroupId))
            .flatMap {channel ->
                val membership = MembershipsManager.getByChannelId(AppHelper.postsGroupId).toBlocking().single()
                // If the member has its own hashtags, only those also present on the channel are
                // active; otherwise every channel hashtag is active. Example: channel [a, b, c]
                // with membership [b, x] gives active [b] and inactive [a, c], and x is dropped.
                val channelHashtags = if (membership != null && membership.hashtags.isNotEmpty())
                    membership.hashtags.intersect(channel.hashtags)
                else
                    channel.hashtags

                val activeCategories = channelHashtags.map { hashtag ->
                    PostCategory().apply {
                        name = hashtag
                        active = true
                    }
                }

                // Inactive categories are the channel hashtags that are not active; union keeps
                // insertion order, so active categories come first.
                val inactiveCategories = channel.hashtags.minus(channelHashtags).map { hashtag ->
                    PostCategory().apply {
                        name = hashtag
                        active = false
                    }
                }

                Flowable.just(activeCategories.union(inactiveCategories).toList())
            }

    }

    fun updatePostCategories(categories: List<PostCategory>): Flowable<Void> {
        if (!AppHelper.isAppPostsEnabled) return Flowable.empty()

        // The membership is read when this method is called, not on subscription, and a missing
        // membership yields an empty stream.
        val membership = MembershipsManager.getByChannelId(AppHelper.postsGroupId).toBlocking().single()
                ?: return Flowable.empty()

        // Only the names of active categories are sent.
        return ApiClient.service.updatePostCategories(membership.id, categories.filter { it.active }.map { it.name })
    }

    fun deleteAllPostMessages() {
        MessagesManager.rawDeleteAllByChannelRx2(AppHelper.postsGroupId).subscribeInBackground()
    }

    /**
     * Incremental sync: MessagesManager supplies the range start and the last update time, the API
     * returns posts in that range changed since then, and these are stored. Those flagged deleted
     * are then removed locally.
     */
    fun updatePostMessages(toCountedSerial: Long) {
        MessagesManager
            .getUpdateInfoForPostMessagesRx2(AppHelper.postsGroupId, toCountedSerial)
            .flatMap { (fromCountedSerial, updatedAt) ->
                ApiClient.service.postMessages(
                    id = AppHelper.postsGroupId,
                    fromCountedSerial = fromCountedSerial,
                    toCountedSerial = toCountedSerial,
                    updatedAfter = DateHelper.formatDateForServer(updatedAt)
                )
            }
            .flatMap {
                MessagesManager.updateRx2(it)
            }
            .flatMap { postsMessages ->
                MessagesManager.rawDeleteRx2(postsMessages.filter { it.isDeleted })
            }.subscribeInBackground()
    }

    fun deletePostMessagesBefore(beforeCountedSerial: Long) {
        // Removes cached posts of the posts channel whose counted serial is before the given one.
        MessagesManager.rawDeleteBeforeByChannelRx2(AppHelper.postsGroupId, beforeCountedSerial).subscribeInBackground()
    }

    /**
     * Serves a local page when it is full. Otherwise the whole page is replaced by a remote one
     * rather than merged; for example, with limit 20 and 12 local rows, 20 posts are requested
     * from the API.
     */
    fun getPostMessages(toCountedSerial: Long?, limit: Int): Flowable<List<Post>> {
        return MessagesManager.getBeforeRx2(AppHelper.postsGroupId, toCountedSerial, limit)
           .map {  messages ->
               var result: List<Post>? = null
               try {
                    // Stored messages are converted to Post through a JSON round trip. A parse
                    // failure gives an empty list, which then triggers the remote fetch whenever
                    // limit is above zero.
                    result = GsonFactory.gson.fromJson(
                       messages.toJsonString(),
                       object : TypeToken<List<Post>>() {}.type
                    )
               } catch (e: JsonParseException) { e.printStackTrace() }
               return@map run { result ?: emptyList() }
           }
           .flatMap  { postMessagesFromLocalDB ->
               if (postMessagesFromLocalDB.size < limit) {
                   getPostMessagesRemoteWithCaching(toCountedSerial = toCountedSerial, limit = limit)
               } else {
                   Flowable.just(postMessagesFromLocalDB)
               }
           }
    }

    /**
     * Emits the API page unchanged. Caching it and fetching its articles happen as side effects
     * that are not awaited.
     */
    fun getPostMessagesRemoteWithCaching(fromCountedSerial: Long? = null, toCountedSerial: Long? = null, limit: Int): Flowable<List<Post>> {
        return ApiClient.service.postMessages(
            id = AppHelper.postsGroupId,
            fromCountedSerial = fromCountedSerial,
            toCountedSerial = toCountedSerial,
            limit = limit
        ).doOnNext { postMessagesFromApi ->
            MessagesManager.rawUpdateRx2(postMessagesFromApi).subscribeInBackground()

            val articleIds = postMessagesFromApi.mapNotNull { post ->
                post.articleAttachment?.id
            }

            downloadArticlesIfNeeded(articleIds)
        }
    }

    /**
     * Hashtag-filtered pages are not written to the message cache, but their articles are still
     * downloaded.
     */
    fun getPostMessagesWithHashtags(toCountedSerial: Long?, limit: Int, hashtags: List<String>? = null): Flowable<List<Post>> {
        return ApiClient.service.postMessages(
            id = AppHelper.postsGroupId,
            toCountedSerial = toCountedSerial,
            limit = limit,
            hashtags = hashtags
        ).doOnNext {listPostMessages ->
            val articleIds = listPostMessages.mapNotNull { post ->
                post.articleAttachment?.id
            }

            downloadArticlesIfNeeded(articleIds)
        }
    }

    fun getArticle(id: Long): Flowable<Article> {
        return getArticleLocal(id).switchIfEmpty(getArticleRemote(id))
    }

    private fun getArticleRemote(id: Long): Flowable<Article> {
        // subscribe() with no scheduler runs rawUpdate's callable synchronously on the thread
        // delivering the article.
        return PostsApiClient.service.article(id).doOnNext {articleList->
            rawUpdate(listOf(articleList)).subscribe()
        }
    }

    fun getPost(id: Long): Flowable<Post> {
        // Falls back to the API only when no local message is emitted. A JSON parse failure ends
        // the stream empty instead of with an error.
        return MessagesManager.getMessageByServerIdRx2(id)
                .switchIfEmpty(ApiClient.service.messageRx2(id))
                .flatMap {
                    var result: Post? = null

                    try {
                        result = GsonFactory.gson.fromJson(
                                it.toJsonString(),
                                object : TypeToken<Post>() {}.type
                        )
                    } catch (e: JsonParseException) {
                        e.printStackTrace()
                    }

                    if (result == null) Flowable.empty() else Flowable.just(result)
                }
    }

    fun getPostMessagesCount(afterCountedSerial: Long): Flowable<Int> {
        // Counts posts in the posts channel newer than afterCountedSerial; if the database cannot
        // be opened, the result is 0.
        return Flowable.fromCallable {
            val db = DatabaseHelper.openDatabase()
            var counter = 0

            db?.apply {
                val query = "SELECT COUNT(*) as count FROM messages_new WHERE message_channel_id = ? " +
                        " AND message_counted_serial > ?"
                val selectionArgs = arrayOf(AppHelper.postsGroupId.toString(), afterCountedSerial.toString())
                rawQuery( query, selectionArgs).apply {
                    while (moveToNext()) {
                        counter = getInt(0)
                    }
                    close()
                }
                DatabaseHelper.closeDatabase()
            }

            return@fromCallable run {
                return@run counter
            }
        }
    }

    // local

    private fun getArticleLocal(id: Long): Flowable<Article> {
        return get("id = ?", arrayOf(id.toString())).flatMap {
            // An empty result lets getArticle fall back to the remote request.
            return@flatMap if (it.isNullOrEmpty()) Flowable.empty() else Flowable.just(it.first())
        }
    }

    // api

    internal fun getArticlesRemote(ids: List<Long>): Flowable<List<Article>> {
        // An empty id list emits an empty list without a network request.
        return if (ids.isNotEmpty()) {
            PostsApiClient.service.articles(ids = ids)
                    .doOnNext { articles: List<Article> ->
                        rawUpdate(articles).subscribe()
                    }
        } else Flowable.just(emptyList());
    }

    // common

    internal fun downloadArticlesIfNeeded(articleIds: List<Long>) {
        // Only ids absent from the local table are requested: ids [1, 2, 3] with [2] stored
        // locally fetch [1, 3]. If all are stored, getArticlesRemote receives an empty list and
        // makes no request.
        if (articleIds.isEmpty()) return

        getIds("id IN (${articleIds.joinToString()})").flatMap { localItemIds ->
            getArticlesRemote(articleIds - localItemIds)
        }.subscribeInBackground()
    }

    /**
     * Writes all items in one transaction, replacing rows on key conflict. It returns only the
     * items whose insert did not return -1, or an empty list when the database cannot be opened.
     */
    internal fun rawUpdate(items: List<Article>): Flowable<List<Article>> {
        return Flowable.fromCallable {
            val insertedItems = arrayListOf<Article>()
            val db = DatabaseHelper.openDatabase()
            if (db != null) {
                db.beginTransaction()

                items.forEach {
                    if (db.insertWithOnConflict("articles", null, it.getUpdateValues(), SQLiteDatabase.CONFLICT_REPLACE) != -1L) {
                        insertedItems.add(it)
                    }
                }

                db.setTransactionSuccessful()
                db.endTransaction()

                DatabaseHelper.closeDatabase()
            }

            return@fromCallable run {
                return@run insertedItems
            }
        }
    }

    private fun get(where: String? = null, args: Array<String>? = null): Flowable<List<Article>> {
        return Flowable.fromCallable {
            val items = arrayListOf<Article>()
            val db = DatabaseHelper.openDatabase()

            db?.apply {
                // The where text is appended as given, and args bind its "?" placeholders, as
                // getArticleLocal does with "id = ?".
                rawQuery("SELECT * FROM articles${if (where != null) " WHERE $where" else ""}", args).apply {
                    while (moveToNext()) {
                        items.add(Article(this))
                    }
                    close()
                }

                DatabaseHelper.closeDatabase()
            }

            return@fromCallable run {
                return@run items
            }
        }
    }

    private fun getIds(where: String? = null, args: Array<String>? = null): Flowable<List<Long>> {
        return Flowable.fromCallable {
            val ids = arrayListOf<Long>()
            val db = DatabaseHelper.openDatabase()

            db?.apply {
                rawQuery("SELECT id FROM articles${if (where != null) " WHERE $where" else ""}", args).apply {
                    while (moveToNext()) {
                        // Rows whose id reads as null are skipped.
                        getLong("id")?.let { ids.add(it) }
                    }
                    close()
                }

                DatabaseHelper.closeDatabase()
            }

            return@fromCallable run {
                return@run ids
            }
        }
    }

    // search

    fun searchSavedPosts(channelId: Long?, term: String?, page: Int, limit: Int): Flowable<List<Post>> {
        // Limits the search to results matching the "article" filter.
        return searchApi(channelId = channelId,
                term = term,
                filters = listOf("article"),
                page = page, limit = limit)
    }

    fun searchApi(channelId: Long?, term: String? = null, filters: List<String>? = null,
                  page: Int, limit: Int): Flowable<List<Post>> {
        // Without a channel id, the stream is empty and no request is made.
        if (channelId == null) return Flowable.empty()
        // An empty term is sent as null, just like a missing one.
        return ApiClient.service.searchPosts(id = channelId, term = term?.run {
            return@run if (isNullOrEmpty()) null else term
        }, filters = filters, page = page, limit = limit)
    }
}
