/*
 * Serves as both view and router for the module, turning presenter callbacks into LiveData the
 * activity observes and passing UI actions back to the presenter. The items list and the spinner
 * flag use MutableLiveData, which keeps its last value for an observer that attaches later.
 * Errors, clears and navigation go through SingleLiveEvent.
 */
package im.grouvi.app.modules.settings.manageAppAdmins

import android.arch.lifecycle.MutableLiveData

import im.grouvi.app.ui.SingleLiveEvent
import im.grouvi.app.viewmodels.BaseViewModel

class ManageAppAdminsViewModel: BaseViewModel(), ManageAppAdminsModule.ViewInterface, ManageAppAdminsModule.RouterInterface {

    override lateinit var presenter: ManageAppAdminsModule.PresenterInterface

    var itemsLiveData = MutableLiveData<List<ManageAppAdminsModule.AppUserItem>>()

    var openProfileLiveEvent = SingleLiveEvent<Long>()

    var showErrorLiveEvent = SingleLiveEvent<Int>()

    var hideErrorLiveEvent = SingleLiveEvent<Void>()

    var clearListLiveEvent = SingleLiveEvent<Void>()

    var hideListLoadingSpinnerLiveEvent = MutableLiveData<Boolean>()

    fun init(isSearchMode: Boolean) {
        // The view model outlives activity recreation, so this guard stops a later onPreCreate
        // from calling initModule a second time.
        if (inited) {
            return
        }

        inited = true

        ManageAppAdminsModule.initModule(this, this, isSearchMode);
    }

    fun reloadList() {
        presenter.reloadItems()
    }

    override fun onCleared() {
        // The module is torn down before the base class finishes clearing.
        ManageAppAdminsModule.destroyModule(this)

        super.onCleared()
    }

    override fun setUserItems(items: List<ManageAppAdminsModule.AppUserItem>) {
        itemsLiveData.value = items
    }

    override fun displayError(error: Int) {
        showErrorLiveEvent.value = error
    }

    override fun hideError() {
        hideErrorLiveEvent.call()
    }

    override fun hideListLoadingSpinner() {
        // The observer never reads the value; setting it only serves as the signal.
        hideListLoadingSpinnerLiveEvent.value = true
    }

    override fun openProfile(userId: Long) {
        openProfileLiveEvent.value = userId
    }

    override fun clearList() {
        clearListLiveEvent.call()
    }

    fun onItemClick(position: Int) {
        presenter.clickItem(position)
    }

    fun onToggleClick(position: Int) {
        presenter.toggleItem(position)
    }

    fun loadMore() {
        presenter.loadMore()
    }

    fun setQuery(query: String) {
        presenter.queryEntered(query)
    }
}
