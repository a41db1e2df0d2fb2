/*
 * Runs group fetches and deletions through the data manager and reports the results to the
 * delegate as GroupItem lists or errors. delegate and dataManager must be set before any call.
 */
package im.grouvi.app.modules.settings.manageGroups

import im.grouvi.app.core.subscribeAsync
import im.grouvi.app.modules.settings.manageAppAdmins.ManageAppAdminsModule
import im.grouvi.app.modules.settings.manageGroups.ManageGroupsModule.GroupItem

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

import rx.subscriptions.CompositeSubscription

class ManageGroupsInteractor : ManageGroupsModule.InteractorInterface {

    override lateinit var delegate: ManageGroupsModule.InteractorDelegateInterface
    override lateinit var dataManager: ManageGroupsModule.GroupManagerInterface

    protected val subscriptions = CompositeSubscription()
    protected val disposables = CompositeDisposable()

    /**
     * Holds the latest fetch. It is disposed when a new fetch starts, so only the newest page or
     * query reaches the delegate.
     */
    private var requestItemsDisposable: Disposable? = null
    private var searchModeEnabled: Boolean = false

    override fun clear() {
        subscriptions.unsubscribe()
        disposables.clear()
    }

    override fun enableSearchMode() {
        searchModeEnabled = true
    }

    override fun retrieveGroupItems(page: Int, limit: Int, query: String) {
        requestItemsDisposable?.dispose()
        // In search mode a query needs at least three characters
        if (searchModeEnabled && query.length < 3) {
            delegate.failureRetrieveItems(ManageAppAdminsModule.QueryTermTooShort())
            return
        }
        requestItemsDisposable = dataManager.getGroups(page, limit, query)
                .subscribeAsync(disposables,
                onNext = { delegate.didRetrieveItems(it.map {
                    GroupItem(id = it.id, title = it.displayTitle, avatarThumb = it.avatarThumb)
                }, page) },
                onError = { delegate.failureRetrieveItems(it) })
    }

    override fun deleteGroup(groupItem: GroupItem) {
        dataManager.deleteGroup(groupItem.id).subscribeAsync(disposables,
                onComplete = { delegate.didItemDelete(groupItem) },
                onError = { delegate.failureItemDelete(it) })
    }
}
