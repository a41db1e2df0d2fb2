/*
 * Serves as both view and router for the manage-groups module. Presenter output becomes LiveData
 * values for an observer, and UI actions are forwarded back to the presenter. init wires the
 * module only once, guarded by inited. onCleared tears the module down. presenter is lateinit, so
 * it has to be assigned before any forwarding method runs.
 */
package im.grouvi.app.modules.settings.manageGroups

import android.arch.lifecycle.MutableLiveData
import im.grouvi.app.ui.SingleLiveEvent
import im.grouvi.app.viewmodels.BaseViewModel

class ManageGroupsViewModel : BaseViewModel(), ManageGroupsModule.ViewInterface, ManageGroupsModule.RouterInterface {
    override lateinit var presenter: ManageGroupsModule.PresenterInterface
    var itemsLiveData = MutableLiveData<List<ManageGroupsModule.GroupItem>>()
    var openGroupLiveEvent = SingleLiveEvent<Long>()
    var showErrorLiveEvent = SingleLiveEvent<Int>()
    var hideErrorLiveEvent = SingleLiveEvent<Void>()
    var clearListLiveEvent = SingleLiveEvent<Void>()
    /**
     * This is plain MutableLiveData holding true rather than an event, so an observer that
     * subscribes later still sees the spinner as hidden.
     */
    var hideListLoadingSpinnerLiveEvent = MutableLiveData<Boolean>()

    fun init(searchModeEnabled: Boolean){
        if (inited){
            return
        }
        inited = true
        ManageGroupsModule.initModule(this, this, searchModeEnabled)
    }

    fun reloadList(){
        presenter.reloadItems()
    }

    override fun onCleared() {
        // The module is destroyed before the base class clears itself.
        ManageGroupsModule.destroyModule(this)
        super.onCleared()
    }

    override fun setGroupItems(items: List<ManageGroupsModule.GroupItem>) {
        itemsLiveData.value = items
    }

    override fun displayError(error: Int) {
        showErrorLiveEvent.value = error
    }

    override fun hideError() {
        hideErrorLiveEvent.call()
    }

    override fun hideListLoadingSpinner() {
        hideListLoadingSpinnerLiveEvent.value = true
    }

    override fun openGroup(groupId: Long) {
        openGroupLiveEvent.value = groupId
    }

    override fun clearList() {
        clearListLiveEvent.call()
    }

    /**
     * position is passed straight to the presenter, which indexes its items with it.
     */
    fun onItemClick(position: Int) {
        presenter.clickItem(position)
    }

    fun loadMore() {
        presenter.loadMore()
    }

    fun setQuery(query: String) {
        presenter.queryEntered(query)
    }

    fun deleteGroup(position: Int) {
        presenter.deleteItem(position)
    }

}
