/*
 * Acts as both the view and the router for AppAccessModule, turning the presenter's callbacks into
 * LiveData values and events that a screen can observe. init wires the module once and starts the
 * presenter, and onCleared tears the module down. User taps flow back the other way:
 * onItemSelected passes the item's key to the presenter, which answers through setItems,
 * displayError, displayWarning or openAddNewUserScreen.
 */
package im.grouvi.app.modules.settings.manageAppAccess

import android.arch.lifecycle.MutableLiveData
import im.grouvi.app.ui.SingleLiveEvent
import im.grouvi.app.viewmodels.BaseViewModel

class ManageAppAccessViewModel : BaseViewModel(), AppAccessModule.ViewInterface, AppAccessModule.RouterInterface {

    override lateinit var presenter: AppAccessModule.PresenterInterface

    var itemsLiveData: MutableLiveData<List<AppAccessModule.AccessItem>> = MutableLiveData()
    var openAddNewUserScreenLiveEvent: SingleLiveEvent<Void> = SingleLiveEvent()
    var showErrorLiveEvent: SingleLiveEvent<Int> = SingleLiveEvent()
    var showWarningLiveEvent: SingleLiveEvent<Int> = SingleLiveEvent()
    var hideErrorLiveEvent: SingleLiveEvent<Void> = SingleLiveEvent()

    fun init() {
        // The inherited inited flag makes repeated init calls no-ops, so the module is wired and
        // the presenter started only once per ViewModel instance.
        if (inited) {
            return
        }
        inited = true

        // Module wiring comes first because presenter is lateinit, and reading it before it is
        // assigned throws UninitializedPropertyAccessException.
        AppAccessModule.initModule(this, this)
        presenter.start()
    }

    override fun onCleared() {
        // Module teardown runs before the base class clears itself.
        AppAccessModule.destroyModule(this)
        super.onCleared()
    }

    override fun setItems(items: List<AppAccessModule.AccessItem>) {
        itemsLiveData.value = items
    }

    override fun hideLoadingSpinner() {
        hideErrorLiveEvent.call()
    }

    override fun displayError(error: Int) {
        showErrorLiveEvent.value = error
    }

    override fun openAddNewUserScreen() {
        openAddNewUserScreenLiveEvent.call()
    }

    /* VIEW-MODEL INTERFACE */

    fun onItemSelected(item: AppAccessModule.AccessItem) {
        // Only the item's key reaches the presenter, so the presenter identifies the row by key
        // rather than by list position.
        presenter.checkItem(item.key)
    }

    override fun displayWarning(error: Int) {
        showWarningLiveEvent.value = error
    }

}
