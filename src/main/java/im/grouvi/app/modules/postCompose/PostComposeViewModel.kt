/*
 * View model that acts as both the view and the router of the post-compose module. init() wires
 * the module to itself, starts the presenter and forwards URL text to the presenter after a
 * one-second pause. The presenter answers through the interface methods and property setters,
 * which only post to LiveData or fire single events for the UI. User actions such as toggling a
 * tag or submitting go the other way, straight to the presenter, and onCleared() tears the module
 * down.
 */
package im.grouvi.app.modules.postCompose

import android.arch.lifecycle.MutableLiveData
import im.grouvi.app.core.subscribeAsync
import im.grouvi.app.ui.SingleLiveEvent
import im.grouvi.app.viewmodels.BaseViewModel
import java.util.concurrent.TimeUnit
import rx.subjects.PublishSubject

class PostComposeViewModel : BaseViewModel(), PostComposeModule.ViewInterface, PostComposeModule.RouterInterface {

    override lateinit var presenter: PostComposeModule.PresenterInterface

    //  LiveData

    //  Events
    var goBackLiveEvent = SingleLiveEvent<Unit>()

    var itemsLiveData = MutableLiveData<List<HashTagItem>>()
    var showCheckMarkLiveEvent = SingleLiveEvent<Unit>()
    /**
     * Carries a position with the item so the view can redraw one row instead of reloading the
     * whole list from itemsLiveData.
     */
    var singleItemLiveData = MutableLiveData<Pair<Int, HashTagItem>>()

    var showErrorMessageLiveData = MutableLiveData<Int?>()

    var youtubePreviewItemLiveData = MutableLiveData<YoutubePreviewItem?>()

    /**
     * The view pushes typed text here; a PublishSubject does not replay, so anything sent before
     * init() subscribes is lost.
     */
    val urlSubject: PublishSubject<String> = PublishSubject.create<String>()

    //  App state
    val showSpinnerLiveData = MutableLiveData<Boolean>()

    var showSubmitButtonLiveData = MutableLiveData<Boolean>()

    //  ViewModel life-cycle
    fun init() {
        // The early return keeps a second call from rebuilding the module and adding a second
        // subscription to urlSubject.
        if (inited) return
        inited = true
        PostComposeModule.initModule(this, this)
        // presenter is lateinit and nothing in this class assigns it, so it must have been set by
        // this point or the read throws.
        presenter.start()

        // Only a value that stays unchanged for one second reaches the presenter: three keystrokes
        // 200 ms apart send just the last text, one second after the final key.
        urlSubject
                .debounce(1, TimeUnit.SECONDS)
                .subscribeAsync(subscriptions, onNext = {
                    presenter.urlEntered(it)
                })
    }

    override fun setHashTagItems(items: List<HashTagItem>) {
        itemsLiveData.value = items
    }
    override fun updateHashTagItem(position: Int, hashTagItem: HashTagItem) {
        singleItemLiveData.value = Pair(position, hashTagItem)
    }
    override fun showCheckMark() {
        showCheckMarkLiveEvent.call()
    }

    // The setters below only publish the value to the view; the stored fields keep their initial values.
    override var errorMessage: Int? = null
        set(value) {
            showErrorMessageLiveData.value = value
        }

    override var youtubePreviewItem: YoutubePreviewItem? = null
        set(value) {
            youtubePreviewItemLiveData.value = value
        }

    override var showSubmitButton: Boolean = false
        set(value) {
            showSubmitButtonLiveData.value = value
        }

    override var showSpinner: Boolean = false
        set(value) {
            showSpinnerLiveData.value = value
        }

    fun onToggleItem(position: Int) {
        presenter.toggleItem(position)
    }
    fun onSubmit() {
        presenter.submit()
    }

    override fun goBack() {
        goBackLiveEvent.call()
    }

    override fun onCleared() {
        // The module is destroyed before the base class clears its own state.
        PostComposeModule.destroyModule(this)
        super.onCleared()
    }
}
