/*
 * Loads pages of users from the data manager, turns them into list items, and flips a user's
 * verified or blocked flag, reporting each outcome to the delegate. dataManager and delegate are
 * lateinit, so both must be assigned before any request runs, as ManageUsersModule.initModule
 * does. Each request is added to the shared disposables container, which clear() empties when the
 * module is torn down.
 */
package im.grouvi.app.modules.settings.manageUsers

import im.grouvi.app.core.subscribeAsync
import im.grouvi.app.modules.settings.manageAppAdmins.ManageAppAdminsModule
import im.grouvi.app.ui.extensions.AvatarInfo

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

import rx.subscriptions.CompositeSubscription

internal class ManageUsersInteractor : ManageUsersModule.InteractorInterface {

    override lateinit var dataManager: ManageUsersModule.UsersManagerInterface
    override lateinit var delegate: ManageUsersModule.InteractorDelegateInterface

    protected val subscriptions = CompositeSubscription()
    protected val disposables = CompositeDisposable()

    private var requestItemsDisposable: Disposable? = null
    /**
     * Set once by enableSearchMode and never reset, so the length check applies to every later
     * retrieveItems call.
     */
    private var searchModeEnabled: Boolean = false

    /**
     * Stops any page load and any toggle still pending, and is called from
     * ManageUsersModule.destroyModule.
     */
    override fun clear() {
        subscriptions.unsubscribe()
        disposables.clear()
    }

    override fun enableSearchMode() {
        this.searchModeEnabled = true
    }

    override fun retrieveItems(page: Int, limit: Int, query: String) {
        // Cancelling current request
        this.requestItemsDisposable?.dispose()

        // The cancel above runs first, so even a rejected query stops the previous load. In search
        // mode "ab" (length 2) fails with QueryTermTooShort and "abc" is fetched; outside search
        // mode an empty query is sent as is.
        if(this.searchModeEnabled && query.length < 3) {
            this.delegate.failureRetrieveItems(ManageAppAdminsModule.QueryTermTooShort())
            return
        }

        // The returned Disposable is kept so that the next call can cancel this request; the page
        // number goes back to the delegate unchanged along with the mapped items.
        this.requestItemsDisposable = this.dataManager.getUsers(page, limit, query).subscribeAsync(
            this.disposables,
            onNext = {
                this.delegate.didRetrieveItems(it
                    .map {
                        // Each User becomes a UserItem whose blocked flag comes from
                        // status.isBlockedByAdmin; fullName and id fill both the item and its
                        // avatar.
                        ManageUsersModule.UserItem(it.id, it.fullName, it.verified,
                            AvatarInfo(it.fullName, it.avatarThumb, it.id),
                            it.status.isBlockedByAdmin)
                    }, page)
            },
            onError = {
                this.delegate.failureRetrieveItems(it)
            }
        )
    }

    override fun toggleVerify(userItem: ManageUsersModule.UserItem) {
        // The current flag chooses the call. The item is changed in place only after the call
        // completes, so on error it keeps its old value and the delegate gets the failure.
        if(userItem.verified) {
            // Unverify user
            this.dataManager.unverifyUser(userItem.id).subscribeAsync(
                this.disposables,
                onComplete = {
                    userItem.verified = false
                    this.delegate.didItemUpdate(userItem)
                },
                onError = {
                    this.delegate.failureItemUpdate(it)
                }
            )
        } else {
            // Verify user
            this.dataManager.verifyUser(userItem.id).subscribeAsync(
                this.disposables,
                onComplete = {
                    userItem.verified = true
                    this.delegate.didItemUpdate(userItem)
                },
                onError = {
                    this.delegate.failureItemUpdate(it)
                }
            )
        }
    }

    /**
     * Works like toggleVerify but for the blocked flag: the same UserItem is changed on completion
     * and handed back to the delegate.
     */
    override fun toggleBlock(userItem: ManageUsersModule.UserItem) {
        if(userItem.blocked) {
            // Unblock user
            this.dataManager.unblockUser(userItem.id).subscribeAsync(
                this.disposables,
                onComplete = {
                    userItem.blocked = false
                    this.delegate.didItemUpdate(userItem)
                },
                onError = {
                    this.delegate.failureItemUpdate(it)
                }
            )
        } else {
            // Block user
            this.dataManager.blockUser(userItem.id).subscribeAsync(
                this.disposables,
                onComplete = {
                    userItem.blocked = true
                    this.delegate.didItemUpdate(userItem)
                },
                onError = {
                    this.delegate.failureItemUpdate(it)
                }
            )
        }
    }
}
