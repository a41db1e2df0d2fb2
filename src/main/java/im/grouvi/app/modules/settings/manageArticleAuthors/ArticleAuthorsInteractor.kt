/*
 * Loads article authors page by page and turns each User into an AuthorItem for display. It keeps
 * the raw Users in a cache so a list position can be mapped back to its User. It also listens for
 * author updates, replacing the cached entry and pushing a rebuilt item to the delegate.
 * dataManager and delegate must be set before any call, and clear disposes both the Rx 2 and the
 * Rx 1 subscriptions.
 */
package im.grouvi.app.modules.settings.manageArticleAuthors

import im.grouvi.app.core.subscribeAsync
import im.grouvi.app.entity.User
import im.grouvi.app.ui.extensions.AvatarInfo
import io.reactivex.disposables.CompositeDisposable
import rx.subscriptions.CompositeSubscription

class ArticleAuthorsInteractor : ArticleAuthorsModule.InteractorInterface, ArticleAuthorsModule.AuthorUpdatesListener {
    override lateinit var dataManager: ArticleAuthorsModule.PostAuthorsManagerInterface
    override lateinit var delegate: ArticleAuthorsModule.InteractorDelegateInterface

    override fun clear() {
        disposables.clear()
        subscriptions.unsubscribe()
    }

    override fun retrieveAuthorItems(page: Int, limit: Int) {
        // The cache only grows by appending, so articleAuthor(position) matches the displayed list
        // only while pages are added in the same order.
        dataManager.getArticleAuthors(page, limit).subscribeAsync(disposables, { list ->
            articleAuthors.addAll(list)  // update cache

            // editable is true only for unregistered authors.
            val items = list.map {
                ArticleAuthorsModule.AuthorItem(
                        id = it.id,
                        fullName = it.fullName,
                        verified = it.verified,
                        avatarInfo = AvatarInfo(it.fullName, it.avatarThumb, it.id),
                        editable = it.unregistered
                )
            }
            delegate.didRetrieveItems(items, page)
        }, { delegate.failureRetrieveItems(it) })
    }

    override fun articleAuthor(position: Int) = articleAuthors[position]

    override fun subscribeToAuthorUpdates() {
        subscriptions.add(dataManager.subscribeToAuthorUpdates(this))
    }

    override fun onAuthorUpdated(author: User) {
        // Authors not already cached are ignored; a match is replaced in place so its position
        // stays aligned with the list.
        val pos = articleAuthors.indexOfFirst { it.id == author.id }
        if (pos != -1) {
            // update
            articleAuthors.removeAt(pos)
            articleAuthors.add(pos, author)

            delegate.updatedAuthorItem(ArticleAuthorsModule.AuthorItem(
                    id = author.id,
                    fullName = author.fullName,
                    verified = author.verified,
                    avatarInfo = AvatarInfo(author.fullName, author.avatarThumb, author.id),
                    editable = author.unregistered
            ))
        }
    }

    private val disposables = CompositeDisposable()
    private val subscriptions = CompositeSubscription()

    private var articleAuthors: MutableList<User> = mutableListOf()  // cache of retrieved authors, kept in sync with author updates
}
