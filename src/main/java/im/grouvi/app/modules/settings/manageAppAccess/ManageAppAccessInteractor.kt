/*
 * Turns config reads and writes into the two-row access list and reports each outcome to the
 * delegate. Both operations subscribe through subscribeAsync into disposables, which clear()
 * empties. After a successful write, the list is rebuilt from the value that was sent, not re-read
 * from the server.
 */
package im.grouvi.app.modules.settings.manageAppAccess

import im.grouvi.app.R
import im.grouvi.app.core.subscribeAsync
import im.grouvi.app.modules.settings.manageAppAccess.AppAccessModule.AccessItem
import im.grouvi.app.modules.settings.manageAppAccess.AppAccessModule.AccessItemKey

import io.reactivex.disposables.CompositeDisposable

import rx.subscriptions.CompositeSubscription

class ManageAppAccessInteractor : AppAccessModule.InteractorInterface {
    override lateinit var delegate: AppAccessModule.InteractorDelegateInterface
    override lateinit var dataManager: AppAccessModule.AppConfigsManagerInterface

    protected val subscriptions = CompositeSubscription()
    protected val disposables = CompositeDisposable()

    /**
     * CompositeDisposable.clear keeps the container usable. CompositeSubscription.unsubscribe
     * makes later additions to it unsubscribe at once.
     */
    override fun clear(){
        subscriptions.unsubscribe()
        disposables.clear()
    }

    override fun retrieveAppAccessItems() {
        dataManager.appConfigs.subscribeAsync(
                disposables,
                { delegate.didRetrieveAppAccessItems(getAccessItems(it.onlyAuthorizedUsers)) },
                { delegate.failureRetrieveAppAccessItems(it) }
        )
    }

    /**
     * Success goes through the same didRetrieveAppAccessItems callback as a load.
     */
    override fun updateConfigOnlyAuthorizedUsers(onlyAuthorizedUsers: Boolean) {
        dataManager.updateAppConfig("only_authorized_users", onlyAuthorizedUsers).subscribeAsync(
                disposables,
                { delegate.didRetrieveAppAccessItems(getAccessItems(onlyAuthorizedUsers)) },
                { delegate.failureUpdateAppConfig(it) }
        )
    }

    /**
     * Exactly one row is checked. For example, false gives ALL checked and AUTHORIZED unchecked.
     */
    private fun getAccessItems(onlyAuthorizedUsers: Boolean) = listOf(
            AccessItem(AccessItemKey.ALL, R.string.settings_admin_app_access_all, !onlyAuthorizedUsers),
            AccessItem(AccessItemKey.AUTHORIZED, R.string.settings_admin_app_access_authorized, onlyAuthorizedUsers)
    )
}
