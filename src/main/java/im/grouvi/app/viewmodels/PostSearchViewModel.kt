/*
 * Runs a paged post search in the posts group and keeps the accumulated results in posts. Setting
 * query resets all paging state and starts loading the first page. After that, each loadMore call
 * appends one page and advances page until a short page ends paging. Subclasses override
 * validGlobalQuery and postSearchResults to reuse this paging for another source.
 */
package im.grouvi.app.viewmodels

import im.grouvi.app.R
import im.grouvi.app.core.PostsManager
import im.grouvi.app.core.subscribeAsync
import im.grouvi.app.entity.Post
import im.grouvi.app.helpers.AppHelper
import im.grouvi.app.ui.SingleLiveEvent

import io.reactivex.Flowable
import io.reactivex.disposables.Disposable

open class PostSearchViewModel : BaseViewModel() {

    var query = ""
        set(query) {
            field = query

            // Drops the previous query's request so its results are not appended to the new
            // query's list.
            disposable?.dispose()

            alreadyLoading = false
            footerText = null
            posts.clear()
            // An empty query marks everything loaded, so loadMore does nothing and the list stays
            // empty.
            allLoaded = this.query.isEmpty()
            page = 1

            if (!this.query.isEmpty()) {
                loadMore()
            }

            itemsLiveEvent.call()
        }

    var posts = ArrayList<Post>()

    val itemsLiveEvent = SingleLiveEvent<Unit>()
    var footerText: Int? = null

    val onPostClickLiveEvent = SingleLiveEvent<Post>()

    protected var alreadyLoading = false
    var allLoaded = false

    protected var page = 1

    protected val limit = 20
    private var disposable: Disposable? = null

    /**
     * The query is trimmed first, so "ab " counts as 2 characters and is rejected.
     */
    protected open val validGlobalQuery: Boolean
        get() = query.trim().length >= 3

    protected open val postSearchResults: Flowable<List<Post>>
        get() = PostsManager.searchApi(AppHelper.postsGroupId, query.trim(), page = page, limit = limit)

    fun loadMore() {
        if (alreadyLoading || allLoaded) return

        alreadyLoading = true

        // alreadyLoading stays true here, so later loadMore calls return early until the query
        // setter resets it.
        if (!validGlobalQuery) {
            footerText = R.string.main_posts_search_min_symbols
            itemsLiveEvent.call()
            return
        }

        footerText = null

        disposable = postSearchResults.subscribeAsync(disposables, onNext = { messages ->
            posts.addAll(messages)

            if (messages.size < limit) {
                // A page shorter than limit (20) ends paging; if nothing was found at all, the
                // no-results footer is shown.
                allLoaded = true

                if (posts.isEmpty()) {
                    footerText = R.string.main_posts_search_no_results
                }
            }

            page++

            itemsLiveEvent.call()
        }, onFinished = {
            alreadyLoading = false
        })
    }

    open fun openPost(position: Int) {
        onPostClickLiveEvent.value = posts[position]
    }
}
