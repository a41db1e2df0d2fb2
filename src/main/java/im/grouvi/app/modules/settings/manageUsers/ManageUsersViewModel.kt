/*
 * Serves as both view and router for the manage-users module. It turns presenter calls into
 * LiveData that the UI observes and forwards UI actions back to the presenter. init wires the
 * module once per ViewModel and onCleared tears it down, so presenter must not be used before
 * init. Items are held as LiveData state, while errors, list clearing and profile opening go out
 * as SingleLiveEvent one-off events.
 */
package im.grouvi.app.modules.settings.manageUsers

import android.arch.lifecycle.MutableLiveData
import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.entity.OnlyTextMenuItem
import im.grouvi.app.ui.SingleLiveEvent
import im.grouvi.app.viewmodels.BaseViewModel

class ManageUsersViewModel() : BaseViewModel(),
  ManageUsersModule.ViewInterface,
  ManageUsersModule.RouterInterface {
  override lateinit var presenter: ManageUsersModule.PresenterInterface
  /**
   * Holds the presenter's full accumulated list; getMenuItems indexes into it.
   */
  var itemsLiveData = MutableLiveData<List<ManageUsersModule.UserItem>>()
  var openProfileLiveEvent = SingleLiveEvent<Long>()
  /**
   * Carries a string resource id chosen by the presenter.
   */
  var showErrorLiveEvent = SingleLiveEvent<Int>()
  var hideErrorLiveEvent = SingleLiveEvent<Void>()
  var clearListLiveEvent = SingleLiveEvent<Void>()
  /**
   * Only ever set to true here, and as plain LiveData it is redelivered to new observers.
   */
  var hideListLoadingSpinnerLiveEvent = MutableLiveData<Boolean>()

  fun init(searchModeEnabled: Boolean) {
    // inited comes from BaseViewModel; the guard stops repeated init calls on the same ViewModel
    // from wiring a second module.
    if(inited) return
    inited = true

    ManageUsersModule.initModule(this, this, searchModeEnabled)
  }

  fun reloadList() {
    presenter.reloadItems()
  }

  override fun onCleared() {
    // Releases the module wiring made in init.
    ManageUsersModule.destroyModule(this)
    super.onCleared()
  }

  override fun setItems(items: List<ManageUsersModule.UserItem>) {
    itemsLiveData.value = items
  }

  override fun displayError(error: Int) {
    showErrorLiveEvent.value = error
  }

  override fun hideError() {
    // call() sends a payload-free event.
    hideErrorLiveEvent.call()
  }

  override fun hideListLoadingSpinner() {
    hideListLoadingSpinnerLiveEvent.value = true
  }

  override fun openProfile(userId: Long) {
    openProfileLiveEvent.value = userId
  }

  override fun clearList() {
    clearListLiveEvent.call()
  }

  fun toggleVerify(userItem: ManageUsersModule.UserItem) {
    presenter.toggleVerify(userItem)
  }

  fun toggleBlock(userItem: ManageUsersModule.UserItem) {
    presenter.toggleBlock(userItem)
  }

  fun loadMore() {
    presenter.loadMore()
  }

  fun setQuery(query: String) {
    presenter.queryEntered(query)
  }

  fun getMenuItems(position: Int): List<OnlyTextMenuItem> {
    val menuItems = mutableListOf<OnlyTextMenuItem>()
    // A null list gives an empty menu, but a position outside the current list throws from get.
    val userItem = itemsLiveData.value?.get(position)
    userItem?.apply {
      menuItems += OnlyTextMenuItem(
        title = App.s(R.string.settings_admin_users_manage_users_bottom_sheet_view),
        onSelect = { openProfile(userItem.id) }
      )

      // The label reflects the item's state when the menu is built, so a blocked user is offered
      // unblock; selecting it toggles through the presenter.
      menuItems += OnlyTextMenuItem(
        title = if(blocked) {
          App.s(R.string.settings_admin_users_manage_users_bottom_sheet_unblock)
        } else {
          App.s(R.string.settings_admin_users_manage_users_bottom_sheet_block)
        }, onSelect = { toggleBlock(userItem) }
      )

      // Same pattern for verification: a verified user is offered unverify.
      menuItems += OnlyTextMenuItem(
        title = if(verified) {
          App.s(R.string.settings_admin_users_manage_users_bottom_sheet_unverify)
        } else {
          App.s(R.string.settings_admin_users_manage_users_bottom_sheet_verify)
        }, onSelect = { toggleVerify(userItem) }
      )
    }
    return menuItems
  }
}
