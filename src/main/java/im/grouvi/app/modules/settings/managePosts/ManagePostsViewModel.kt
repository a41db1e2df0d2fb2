/*
 * Serves as both view and router for the presenter, turning its calls into LiveData values that a
 * UI can observe. UI actions come back through the plain methods and are passed on to the
 * presenter. init wires up the module once, and onCleared destroys it. The forwarding methods read
 * the lateinit presenter, so it must be assigned before any of them is called.
 */
package im.grouvi.app.modules.settings.managePosts

import android.arch.lifecycle.MutableLiveData
import im.grouvi.app.entity.Post
import im.grouvi.app.modules.settings.managePosts.ManagePostsModule.PostItem
import im.grouvi.app.ui.SingleLiveEvent
import im.grouvi.app.viewmodels.BaseViewModel

class ManagePostsViewModel : BaseViewModel(),
    ManagePostsModule.ViewInterface, ManagePostsModule.RouterInterface {

    override lateinit var presenter: ManagePostsModule.PresenterInterface

    override fun setItems(items: List<PostItem>) {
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

    override fun openPost(post: Post) {
        openPostLiveEvent.value = post
    }

    override fun clearList() {
        clearListLiveEvent.call()
    }

    /**
     * MutableLiveData keeps the latest list, so an observer that attaches later still receives the
     * rows loaded so far.
     */
    var itemsLiveData: MutableLiveData<List<PostItem>> = MutableLiveData()
    var openPostLiveEvent: SingleLiveEvent<Post> = SingleLiveEvent()
    var showErrorLiveEvent: SingleLiveEvent<Int> = SingleLiveEvent()
    var hideErrorLiveEvent: SingleLiveEvent<Void> = SingleLiveEvent()
    var clearListLiveEvent: SingleLiveEvent<Void> = SingleLiveEvent()
    /**
     * This holds true once set and is never set back to false, even after a reload.
     */
    var hideListLoadingSpinnerLiveEvent: MutableLiveData<Boolean> = MutableLiveData()

    fun init(searchModeEnabled: Boolean) {
        // A repeated call leaves the module that already exists, and its loaded state, untouched.
        if (inited) {
            return
        }
        inited = true
        ManagePostsModule.initModule(this, this, searchModeEnabled)
    }

    fun reloadList() {
        presenter.reloadItems()
    }

    override fun onCleared() {
        // The module is destroyed before the base class cleanup runs.
        ManagePostsModule.destroyModule(this)
        super.onCleared()
    }

    fun viewPost(position: Int) {
        presenter.viewPost(position)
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
