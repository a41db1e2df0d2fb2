/*
 * Supplies article-author data: pages come straight from the API service, and updates to
 * unregistered users from the session stream are forwarded to a listener.
 */
package im.grouvi.app.modules.settings.manageArticleAuthors

import im.grouvi.app.AppSession
import im.grouvi.app.backend.ApiClient
import im.grouvi.app.core.subscribeAsync
import im.grouvi.app.entity.User
import io.reactivex.Flowable
import rx.Subscription

class ArticleAuthorsManager : ArticleAuthorsModule.PostAuthorsManagerInterface {
    override fun getArticleAuthors(page: Int, limit: Int): Flowable<List<User>> = ApiClient.service.articleAuthors(page, limit)

    /**
     * Null emissions are skipped; the caller must unsubscribe the returned Subscription.
     */
    override fun subscribeToAuthorUpdates(listener: ArticleAuthorsModule.AuthorUpdatesListener): Subscription =
            AppSession.unregisteredUserUpdated.subscribeAsync(onNext = { it?.let(listener::onAuthorUpdated) })
}
