/*
 * Loads blocked users page by page and unblocks users through the data manager, reporting every
 * outcome to the delegate. Both requests subscribe into one CompositeDisposable, so clear() drops
 * any pending work and its callbacks. dataManager and delegate are lateinit and must be set before
 * either request.
 */
package im.grouvi.app.modules.settings.blockedUsers

import im.grouvi.app.core.subscribeAsync
import im.grouvi.app.ui.extensions.AvatarInfo
import io.reactivex.disposables.CompositeDisposable

class BlockedUsersInteractor : BlockedUsersModule.InteractorInterface {

    override lateinit var dataManager: BlockedUsersModule.BlockedUsersManagerInterface
    override lateinit var delegate: BlockedUsersModule.InteractorDelegateInterface

    private val disposables = CompositeDisposable()

    //  Interactor functions
    override fun clear() {
        // clear() disposes current work but leaves the container usable, so later requests still
        // subscribe normally.
        disposables.clear()
    }

    override fun retrieveBlockedUserItems(page: Int, limit: Int) {
        dataManager.getBlockedUsers(page, limit).subscribeAsync(disposables, onNext = {
            delegate.didRetrieveItems(it.map {
                BlockedUsersModule.BlockedUserItem(
                        id = it.id,
                        fullName = it.fullName,
                        verified = it.verified,
                        avatarInfo = AvatarInfo(it.fullName, it.avatarThumb, it.id)
                )
            }, page)
        }, onError = {
            delegate.failureRetrieveItems(it)
        })
    }

    override fun unblockUser(userItem: BlockedUsersModule.BlockedUserItem) {
        dataManager.unblockUser(userItem.id).subscribeAsync(disposables, {
            // The delegate gets back the same item that was passed in, not data from the response.
            delegate.didUnblockUser(userItem)
        }, {
            delegate.failureUnblockUser(it)
        })
    }
}
