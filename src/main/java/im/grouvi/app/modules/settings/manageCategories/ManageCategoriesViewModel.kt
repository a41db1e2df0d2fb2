/*
 * Connects the category-management presenter to the UI. The presenter pushes items, errors,
 * warnings, a checkmark and per-row status through the ViewInterface overrides, which post them to
 * LiveData fields the view observes. toggleCategory and saveChanges pass user actions back to the
 * presenter. init wires the module once and starts the presenter, and onCleared tears the module
 * down.
 */
package im.grouvi.app.modules.settings.manageCategories

import android.arch.lifecycle.MutableLiveData
import im.grouvi.app.ui.SingleLiveEvent
import im.grouvi.app.viewmodels.BaseViewModel

class ManageCategoriesViewModel : BaseViewModel(), ManageCategoriesModule.ViewInterface {
    override lateinit var presenter: ManageCategoriesModule.PresenterInterface

    var itemsLiveData: MutableLiveData<List<ManageCategoriesModule.CategoryItem>> = MutableLiveData()

    var showErrorLiveEvent: SingleLiveEvent<Int> = SingleLiveEvent()
    var showWarningLiveEvent: SingleLiveEvent<Int> = SingleLiveEvent()
    var showCheckMarkLiveEvent: SingleLiveEvent<Void> = SingleLiveEvent()
    /**
     * The first value is the list position and the second is the item's new active state.
     */
    var itemUpdatedLiveEvent: SingleLiveEvent<Pair<Int, Boolean>> = SingleLiveEvent()

    fun init() {
        // Repeat calls return early, so the module is wired and the presenter started only once
        // per view model.
        if (inited)
            return

        inited = true

        ManageCategoriesModule.initModule(this)

        // presenter is lateinit and throws if read before it is assigned, so start runs only after
        // initModule.
        presenter.start()
    }

    override fun onCleared() {
        ManageCategoriesModule.destroyModule(this)

        super.onCleared()
    }

    override fun setItems(items: List<ManageCategoriesModule.CategoryItem>) {
        itemsLiveData.value = items
    }

    override fun displayError(error: Int) {
        showErrorLiveEvent.value = error
    }

    override fun displayWarning(error: Int) {
        showWarningLiveEvent.value = error
    }

    override fun showCheckmark() {
        showCheckMarkLiveEvent.call()
    }

    override fun itemStatusUpdated(position: Int, active: Boolean) {
        itemUpdatedLiveEvent.value = Pair(position, active)
    }

    fun toggleCategory(position: Int) {
        presenter.toggleItem(position)
    }

    fun saveChanges() {
        presenter.saveChanges()
    }
}
