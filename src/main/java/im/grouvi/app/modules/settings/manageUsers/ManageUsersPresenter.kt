/*
 * Runs a paged, searchable user list. loadMore asks the interactor for the next page with the
 * current query, and the interactor answers through didRetrieveItems or failureRetrieveItems,
 * which push the whole accumulated list or an error to the view. LoaderHelper's alreadyLoading
 * flag blocks overlapping requests until a callback clears it, and allLoaded stops further paging.
 * A new query or a reload resets the helper and clears the list before loading again. Verify and
 * block toggles go to the interactor, whose updated item comes back through didItemUpdate. view is
 * lateinit and must be set before start or any callback runs.
 */
package im.grouvi.app.modules.settings.manageUsers

import im.grouvi.app.R
import im.grouvi.app.modules.settings.manageAppAdmins.LoaderHelper
import im.grouvi.app.modules.settings.manageAppAdmins.ManageAppAdminsModule
import java.net.UnknownHostException

class ManageUsersPresenter(
  override val interactor: ManageUsersModule.InteractorInterface,
  override val router: ManageUsersModule.RouterInterface
) : ManageUsersModule.PresenterInterface, ManageUsersModule.InteractorDelegateInterface{
  override lateinit var view: ManageUsersModule.ViewInterface

  /**
   * Paging state: page is the last page received, and alreadyLoading and allLoaded gate loadMore.
   */
  var loaderHelper = LoaderHelper()
  private val items = mutableListOf<ManageUsersModule.UserItem>()
  /**
   * Search term sent with every page request; it stays empty until queryEntered sets it.
   */
  private var query = ""

  override fun start() {
    loadMore()
  }

  override fun didRetrieveItems(items: List<ManageUsersModule.UserItem>, page: Int) {
    // Pages accumulate, and the view always gets the full list so far, not just the new page.
    this.items += items
    view.setItems(this.items)
    loaderHelper.page = page
    loaderHelper.alreadyLoading = false
    // The new page's own size is passed here, not the accumulated total.
    loaderHelper.itemsLoaded(items.size)

    if(loaderHelper.allLoaded) {
      view.hideListLoadingSpinner()
    }

    // Only an empty first page counts as no results; an empty page 3 after two full pages ends
    // paging without an error.
    if(page == 1 && items.isEmpty()) {
      view.displayError(R.string.no_search_results)
    } else {
      view.hideError()
    }
  }

  override fun failureRetrieveItems(throwable: Throwable) {
    // Cleared so a later loadMore can retry; page is left unchanged, so the retry asks for the
    // same page.
    loaderHelper.alreadyLoading = false
    val errorResId = when(throwable) {
      is UnknownHostException -> R.string.no_internet_connection
      is ManageAppAdminsModule.QueryTermTooShort -> R.string.enter_more_symbols
      else -> R.string.general_error
    }
    view.displayError(errorResId)
  }

  override fun didItemUpdate(userItem: ManageUsersModule.UserItem) {
    // It is replaced by id, keeping its position; an item no longer listed is skipped.
    val index = items.indexOfFirst { it.id == userItem.id }
    if (index == -1) return
    items[index] = userItem
    view.setItems(items)
  }

  override fun failureItemUpdate(throwable: Throwable) {
    view.displayError(if (throwable is UnknownHostException) R.string.no_internet_connection else R.string.general_error)
  }

  override fun loadMore() {
    if(loaderHelper.allLoaded || loaderHelper.alreadyLoading) {
      return
    }
    loaderHelper.alreadyLoading = true
    interactor.retrieveItems(loaderHelper.page + 1, loaderHelper.limit, query)
  }

  override fun toggleVerify(userItem: ManageUsersModule.UserItem) {
    interactor.toggleVerify(userItem)
  }

  override fun toggleBlock(userItem: ManageUsersModule.UserItem) {
    interactor.toggleBlock(userItem)
  }

  override fun reloadItems() {
    // Unlike queryEntered, this keeps the current query and does not call view.clearList.
    loaderHelper.reset()
    view.hideError()
    items.clear()
    start()
  }

  override fun queryEntered(q: String) {
    loaderHelper.reset()
    // Paging state is reset before loadMore so the new request is built from the reset state.
    items.clear()
    view.clearList()
    view.hideError()
    query = q
    loadMore()
  }
}
