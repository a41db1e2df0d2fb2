/*
 * Fetches pages of similar apps from ApiClient and keeps every fetched app in apps, in arrival
 * order. It gives the delegate ListItem rows, and similarApp maps a row position back to its app.
 * It also watches NetworkManager state and asks the delegate to retry whenever the state reports
 * true. clear() ends both the network-state subscription and any pending requests.
 */
package im.grouvi.app.modules.similarApp

import im.grouvi.app.backend.ApiClient
import im.grouvi.app.core.subscribeAsync
import im.grouvi.app.core.subscribeInBackground
import im.grouvi.app.managers.NetworkManager
import im.grouvi.app.modules.list.ListItem
import io.reactivex.disposables.CompositeDisposable
import rx.subscriptions.CompositeSubscription

class SimilarAppsInteractor : SimilarAppsModule.InteractorInterface {

    override var delegate: SimilarAppsModule.InteractorDelegateInterface? = null
    protected val subscriptions = CompositeSubscription()
    protected val disposables = CompositeDisposable()

    /**
     * This list grows with every page and is never emptied. Positions index it directly, so rows
     * and apps line up only while pages arrive in the order they are appended.
     */
    val apps = mutableListOf<SimilarApp>()

    init {
        // Let the delegate retry once connectivity comes back
        NetworkManager
            .stateSubject
            .subscribeInBackground(subscriptions, onNext = { if (it) onConnectionRestored() })
    }

    override fun retrieveItems(page: Int, limit: Int) {
        ApiClient.service
            .similarApps(page, limit)
            .subscribeAsync(disposables, { items ->
                apps.addAll(items)
                // Each row reuses the app's id, name, description and icon URL.
                val viewitems = items.map { app -> ListItem(app.id, app.appName, app.description, app.icon) }
                delegate?.didRetrieve(viewitems)
            },
            { delegate?.onError() })
    }

    override fun similarApp(position: Int): SimilarApp {
        // A position past the number of fetched apps throws IndexOutOfBoundsException.
        return apps[position]
    }

    private fun onConnectionRestored() {
        delegate?.retryIfRequired()
    }

    override fun clear() {
        subscriptions.unsubscribe()
        disposables.clear()
    }

}
