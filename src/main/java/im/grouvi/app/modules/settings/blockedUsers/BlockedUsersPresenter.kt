/*
 * Drives the blocked-users list: it keeps the accumulated items and the paging state, asks the
 * interactor for the next page or for an unblock, and turns the delegate callbacks into view
 * updates. Positions coming from the view index straight into items, so the view must show exactly
 * this list; every change pushes the whole list again.
 */
package im.grouvi.app.modules.settings.blockedUsers

import im.grouvi.app.R
import im.grouvi.app.modules.settings.manageAppAdmins.LoaderHelper

import java.net.UnknownHostException

class BlockedUsersPresenter(
        override val interactor: BlockedUsersModule.InteractorInterface,
        override val router: BlockedUsersModule.RouterInterface
) : BlockedUsersModule.PresenterInterface, BlockedUsersModule.InteractorDelegateInterface {

    override lateinit var view: BlockedUsersModule.ViewInterface
    private val items = mutableListOf<BlockedUsersModule.BlockedUserItem>()
    var loaderHelper = LoaderHelper()

    override fun start() {
        loadMore()
    }

    override fun loadMore() {
        // Drops the call while a request is in flight or once everything is loaded, so repeated
        // scroll triggers do not fetch the same page twice; page + 1 asks for the page after the
        // last one stored.
        if (!loaderHelper.allLoaded && !loaderHelper.alreadyLoading) {
            loaderHelper.alreadyLoading = true
            interactor.retrieveBlockedUserItems(loaderHelper.page + 1, loaderHelper.limit)
        }
    }

    override fun onUnblockUserClick(position: Int) {
        interactor.unblockUser(items[position])
    }

    override fun onBlockedUserItemClick(position: Int) {
        router.openProfile(items[position].id)
    }

    override fun didRetrieveItems(items: List<BlockedUsersModule.BlockedUserItem>, page: Int) {
        this.items.addAll(items)
        view.setBlockedUserItems(this.items)
        loaderHelper.page = page
        loaderHelper.alreadyLoading = false
        loaderHelper.itemsLoaded(items.size)
        if (loaderHelper.allLoaded) {
            view.hideListLoadingSpinner()
        }
        // Checks the page just received rather than this.items, so the message appears only when
        // the first page itself comes back empty.
        if (page == 1 && items.isEmpty()) {
            view.displayError(R.string.settings_admin_users_no_blocked_users)
        }
    }

    override fun failureRetrieveItems(throwable: Throwable) {
        // Only the flag is reset and page is not advanced, so the next loadMore retries the same
        // page.
        loaderHelper.alreadyLoading = false
        view.displayError(getErrorMessageId(throwable))
    }

    override fun didUnblockUser(userItem: BlockedUsersModule.BlockedUserItem) {
        // BlockedUserItem is a data class, so this removes the first entry whose fields all match.
        items.remove(userItem)
        view.showCheckMark()
        view.setBlockedUserItems(items)
    }

    override fun failureUnblockUser(throwable: Throwable) {
        view.displayWarning(getErrorMessageId(throwable))
    }

    private fun getErrorMessageId(throwable: Throwable): Int {
        return when (throwable) {
            is UnknownHostException -> R.string.no_connection_or_error_occurred
            else -> R.string.error
        }
    }

}
