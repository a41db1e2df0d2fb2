/*
 * Serves as both the view and the router of the module, turning each presenter call into a
 * LiveData value for the UI to observe and forwarding UI actions to the presenter. init builds the
 * module and loads the first page; onCleared tears it down.
 */
package im.grouvi.app.modules.settings.blockedUsers

import android.arch.lifecycle.MutableLiveData

import im.grouvi.app.ui.SingleLiveEvent
import im.grouvi.app.viewmodels.BaseViewModel

class BlockedUsersViewModel() : BaseViewModel(),
        BlockedUsersModule.ViewInterface,
        BlockedUsersModule.RouterInterface {

    override lateinit var presenter: BlockedUsersModule.PresenterInterface

    var itemsLiveData = MutableLiveData<List<BlockedUsersModule.BlockedUserItem>>()
    var openProfileLiveEvent = SingleLiveEvent<Long>()
    var showCheckMarkLiveEvent = SingleLiveEvent<Unit>()
    var showErrorLiveEvent = SingleLiveEvent<Int>()
    var showWarningLiveEvent = SingleLiveEvent<Int>()
    var hideListLoadingSpinnerLiveEvent = MutableLiveData<Boolean>()

    fun init() {
        // A repeated call returns here, so it neither rebuilds the module nor reloads the list.
        if (inited) return
        inited = true

        BlockedUsersModule.initModule(this, this)

        presenter.start()
    }

    fun loadMore() {
        presenter.loadMore()
    }

    fun onItemClick(position: Int) {
        presenter.onBlockedUserItemClick(position)
    }

    fun onUnblockUserClick(position: Int) {
        presenter.onUnblockUserClick(position)
    }

    override fun onCleared() {
        // Lets the interactor clear its pending work when this ViewModel is discarded, before the
        // base cleanup runs.
        BlockedUsersModule.destroyModule(this)
        super.onCleared()
    }

    override fun hideListLoadingSpinner() {
        hideListLoadingSpinnerLiveEvent.value = true
    }

    override fun setBlockedUserItems(items: List<BlockedUsersModule.BlockedUserItem>) {
        itemsLiveData.value = items
    }

    override fun displayError(error: Int) {
        showErrorLiveEvent.value = error
    }

    override fun displayWarning(warning: Int) {
        showWarningLiveEvent.value = warning
    }

    override fun showCheckMark() {
        showCheckMarkLiveEvent.call()
    }

    override fun openProfile(userId: Long) {
        openProfileLiveEvent.value = userId
    }

}
