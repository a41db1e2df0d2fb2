/*
 * Serves as both view and router for the module, turning presenter output into LiveData the UI
 * observes and forwarding UI actions to the presenter. The list and the spinner state are held in
 * MutableLiveData, while errors, check marks and navigation go out as SingleLiveEvent signals.
 * init builds the module and starts the first page load, and onCleared tears the module down.
 */
package im.grouvi.app.modules.settings.manageArticleAuthors

import android.arch.lifecycle.MutableLiveData

import im.grouvi.app.entity.User
import im.grouvi.app.ui.SingleLiveEvent
import im.grouvi.app.viewmodels.BaseViewModel

class ArticleAuthorsViewModel : BaseViewModel(), ArticleAuthorsModule.ViewInterface,
        ArticleAuthorsModule.RouterInterface {
    override lateinit var presenter: ArticleAuthorsModule.PresenterInterface
    var itemsLiveData: MutableLiveData<List<ArticleAuthorsModule.AuthorItem>> = MutableLiveData()
    var hideListLoadingSpinnerLiveEvent: MutableLiveData<Boolean> = MutableLiveData()
    var showErrorLiveEvent: SingleLiveEvent<Int> = SingleLiveEvent()
    var showCheckMarkLiveEvent: SingleLiveEvent<Unit> = SingleLiveEvent()
    var openProfileLiveEvent: SingleLiveEvent<Long> = SingleLiveEvent()
    var editAuthorLiveEvent: SingleLiveEvent<User> = SingleLiveEvent()

    fun init() {
        // The inherited inited flag makes repeated init calls on this view model skip rebuilding
        // the module and reloading the first page.
        if (inited) return
        inited = true
        // Passed twice because this object serves as both the view and the router.
        ArticleAuthorsModule.initModule(this, this)
        presenter.start()
    }

    fun onItemClick(position: Int) {
        presenter.onAuthorItemClick(position)
    }

    fun loadMore() {
        presenter.loadMore()
    }

    fun onEditClick(position: Int) {
        presenter.onEditAuthorClick(position)
    }

    override fun onCleared() {
        // Relies on init having run, since presenter is lateinit and destroyModule reads it.
        ArticleAuthorsModule.destroyModule(this)
        super.onCleared()
    }

    override fun hideListLoadingSpinner() {
        hideListLoadingSpinnerLiveEvent.value = true
    }

    override fun setAuthorItems(items: List<ArticleAuthorsModule.AuthorItem>) {
        itemsLiveData.value = items
    }

    override fun displayError(error: Int) {
        showErrorLiveEvent.value = error
    }

    override fun showCheckMark() {
        showCheckMarkLiveEvent.call()
    }

    override fun openProfile(articleAuthor: User) {
        // Only the id goes out for a profile, while editing gets the whole User.
        openProfileLiveEvent.value = articleAuthor.id
    }

    override fun editAuthor(articleAuthor: User) {
        editAuthorLiveEvent.value = articleAuthor
    }
}
