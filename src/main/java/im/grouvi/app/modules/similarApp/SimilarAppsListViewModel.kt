/*
 * Serves as both the view and the router of the similar apps module. Presenter calls set LiveData
 * values that the activity observes, and open() emits the chosen app's URL through
 * openUrlLiveEvent. init() builds the module with this object in both roles and starts the
 * presenter. onCleared destroys the module when the view model is discarded.
 */
package im.grouvi.app.modules.similarApp

import android.arch.lifecycle.MutableLiveData
import im.grouvi.app.modules.list.ListItem
import im.grouvi.app.ui.SingleLiveEvent
import im.grouvi.app.viewmodels.BaseViewModel

class SimilarAppsListViewModel :
    BaseViewModel(),
    SimilarAppsModule.ViewInterface,
    SimilarAppsModule.RouterInterface {

    override lateinit var presenter: SimilarAppsModule.PresenterInterface

    var initialLoadingLiveData: MutableLiveData<Boolean> = MutableLiveData()
    var titleLiveData: MutableLiveData<Int> = MutableLiveData()
    var infoTextLiveData: MutableLiveData<Int?> = MutableLiveData()
    var itemsLiveData: MutableLiveData<List<ListItem>> = MutableLiveData()
    var bottomSpinnerLiveData: MutableLiveData<Boolean> = MutableLiveData()
    val openUrlLiveEvent = SingleLiveEvent<String>()

    /**
     * The inited guard means a recreated activity calling this again does not build a second
     * module or start the presenter a second time.
     */
    fun init() {
        if (inited) return
        inited = true
        SimilarAppsModule.initModule(this, this)
        presenter.start()
    }

    override fun open(similarApp: SimilarApp) {
        openUrlLiveEvent.value = similarApp.url
    }

    override fun onCleared() {
        super.onCleared()
        SimilarAppsModule.destroyModule(this)
    }

    /**
     * The initial flag is not used here. Because LiveData.value must be set on the main thread,
     * the presenter has to call this from the main thread.
     */
    override fun reload(items: List<ListItem>, initial: Boolean, showBottomSpinner: Boolean) {
        itemsLiveData.value = items
        bottomSpinnerLiveData.value = showBottomSpinner
    }

    override fun setTitle(resourceId: Int) {
        titleLiveData.value = resourceId
    }

    override fun showInfo(resourceId: Int) {
        infoTextLiveData.value = resourceId
    }

    /**
     * Null tells the activity to clear the info text and hide it.
     */
    override fun hideInfoText() {
        infoTextLiveData.value = null
    }

    override fun showInitialLoading() {
        initialLoadingLiveData.value = true
    }

    override fun hideInitialLoading() {
        initialLoadingLiveData.value = false
    }

    /**
     * Hands straight back to the presenter, as if the user had scrolled to the end of the list.
     */
    override fun triggerBottomReachedIfRequired() {
        presenter.onBottomReached()
    }

}
