/*
 * Fetches pages of users from dataManager, converts them into AppUserItems, and switches a user
 * between admin and member, reporting each result or error to delegate. Both lateinit properties
 * must be assigned before any method runs. Requests are added to disposables so that clear() can
 * cancel any still pending.
 */
package im.grouvi.app.modules.settings.manageAppAdmins

import im.grouvi.app.core.subscribeAsync
import im.grouvi.app.ui.extensions.AvatarInfo
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import rx.subscriptions.CompositeSubscription

class ManageAppAdminsInteractor: ManageAppAdminsModule.InteractorInterface {



    override lateinit var dataManager: ManageAppAdminsModule.UsersManagerInterface

    override lateinit var delegate: ManageAppAdminsModule.InteractorDelegateInterface



    private val subscriptions = CompositeSubscription()

    private val disposables = CompositeDisposable()

    private var requestItemsDisposable: Disposable? = null

    private var searchModeEnabled = false



    /**
     * unsubscribe() leaves the CompositeSubscription unusable afterwards, while clear() leaves the
     * CompositeDisposable free to take new work.
     */
    override fun clear() {
        subscriptions.unsubscribe()
        disposables.clear()
    }

    override fun enableSearchMode() {
        searchModeEnabled = true
    }

    override fun retrieveUserItems(page: Int, limit: Int, query: String) {

        // Disposing the previous fetch first means only the latest page or query reaches the
        // delegate, even if an older response would arrive later.
        requestItemsDisposable?.dispose()

        // In search mode a query such as "ab" fails at once with QueryTermTooShort and is never
        // sent, though the earlier fetch has still been cancelled above.
        if (searchModeEnabled && query.length < 3) {
            delegate.failureRetrieveItems(ManageAppAdminsModule.QueryTermTooShort())
        } else {

            requestItemsDisposable = dataManager.getUsers(page, limit, query)
                .subscribeAsync (
                    disposables,
                    { serverUsers ->

                        // Convert `User`s to `AppUserItem`s
                        val adapterItems = mutableListOf<ManageAppAdminsModule.AppUserItem>().apply {

                            serverUsers.forEach { user ->
                                add(ManageAppAdminsModule.AppUserItem(
                                    user.id,
                                    user.fullName,
                                    user.verified,
                                    AvatarInfo(user.fullName, user.avatarThumb, user.id),
                                    user.appRole.isAdmin
                                ))
                            }

                        }

                        delegate.didRetrieveItems(adapterItems, page)

                    },
                    { delegate.failureRetrieveItems(it) }
                )

        }

    }

    override fun switchUserAppRole(appUserItem: ManageAppAdminsModule.AppUserItem) {

        // The item's current role decides the direction of the switch: admins are memberized and
        // everyone else is adminized.
        if (appUserItem.isAdmin) {

            dataManager.memberize(appUserItem.id).subscribeAsync (
                disposables,
                {
                    // The item is changed in place only after the server confirms, so on failure
                    // it keeps its old role.
                    appUserItem.isAdmin = false
                    delegate.didItemUpdate(appUserItem)
                },
                { delegate.failureItemUpdate(it) }
            )

        } else {

            dataManager.adminize(appUserItem.id).subscribeAsync (
                disposables,
                {
                    appUserItem.isAdmin = true
                    delegate.didItemUpdate(appUserItem)
                },
                { delegate.failureItemUpdate(it) }
            )

        }

    }

}
