/*
 * Loads posts page by page from a data manager, keeps the fetched Post entities in an in-memory
 * list and reports mapped PostItems or errors to a delegate. Deleting calls the data manager first
 * and, once the server confirms, tells the delegate and deletion listener and drops the matching
 * entity from the list. The three lateinit collaborators must be assigned before any method runs.
 * Each new retrieval disposes the one before it.
 */
package im.grouvi.app.modules.settings.managePosts

import im.grouvi.app.core.subscribeAsync
import im.grouvi.app.entity.Post
import im.grouvi.app.modules.settings.manageAppAdmins.ManageAppAdminsModule

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

import rx.subscriptions.CompositeSubscription

class ManagePostsInteractor: ManagePostsModule.InteractorInterface {

    override lateinit var delegate: ManagePostsModule.InteractorDelegateInterface
    override lateinit var dataManager: ManagePostsModule.PostManagerInterface
    override lateinit var postDeletedListener: ManagePostsModule.PostDeletedListener

    /**
     * When true, retrieveItems rejects short queries without making a request.
     */
    private var searchModeEnabled: Boolean = false

    /**
     * Holds the latest retrieval so the next call can cancel it, keeping an older request from
     * appending its page after a newer one.
     */
    private var requestItemsDisposable: Disposable? = null

    protected val subscriptions = CompositeSubscription()
    protected val disposables = CompositeDisposable()

    /**
     * Entities in the order pages arrived; getPost reads it by position.
     */
    val posts: MutableList<Post> = arrayListOf()

    /**
     * CompositeSubscription.unsubscribe leaves that container unusable afterwards, while
     * CompositeDisposable.clear keeps it usable.
     */
    override fun clear() {
        subscriptions.unsubscribe()
        disposables.clear()
    }

    override fun enableSearchMode() {
        searchModeEnabled = true
    }

    override fun retrieveItems(toCountedSerial: Long?, page: Int, limit: Int, query: String) {
        if (requestItemsDisposable != null) {
            requestItemsDisposable?.dispose()
        }

        // Example: in search mode "ab" (length 2) fails with QueryTermTooShort and "abc" is
        // fetched; outside search mode even an empty query is fetched.
        if (searchModeEnabled && query.length < 3) {
            delegate.failureRetrieveItems(ManageAppAdminsModule.QueryTermTooShort())
        } else {
            requestItemsDisposable = dataManager.getPosts(toCountedSerial, page, limit, query)
                    .subscribeAsync(disposables, { postItems ->
                        posts.addAll(postItems)
                        // Entities are appended before mapping, but the delegate receives only
                        // this page's items, along with its page number.
                        delegate.didRetrieveItems(postItems.map { item -> ManagePostsModule.PostItem(
                            id = item.serverId,
                            countedSerial = item.countedSerial,
                            title = item.title,
                            avatarThumb = item.imageUrl,
                            date = item.createdAt
                        )}, page)
                    }, { errorItems ->
                        delegate.failureRetrieveItems(errorItems)
                    })
        }
    }

    /**
     * The list is pruned only after the server confirms the deletion; on failure it stays
     * unchanged.
     */
    override fun deleteItem(postItem: ManagePostsModule.PostItem) {
        dataManager.deletePost(postItem.id).subscribeAsync(disposables, {
            delegate.didItemDelete(postItem)
            postDeletedListener.onPostDeleted()
            // Remove the deleted post from the list in memory.
            val indexOfRemovedPost = posts.indexOfFirst { post -> post.serverId == postItem.id }
            // indexOfFirst gives -1 when no entity has this id, for example after resetList, and
            // then nothing is removed.
            if (indexOfRemovedPost >= 0) posts.removeAt(indexOfRemovedPost)
        }, { error ->
            delegate.failureItemDelete(error)
        })
    }

    override fun getPost(position: Int): Post? {
        return posts[position]
    }

    /**
     * Empties only the entity list; a retrieval still in flight is not cancelled.
     */
    override fun resetList() {
        posts.clear()
    }
}
