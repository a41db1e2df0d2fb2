/*
 * Loads the post categories from PostsManager and shows the active ones, or all of them in edit
 * mode, where they can be toggled and saved back. Loading is guarded by three fields:
 * alreadyLoading blocks overlapping requests, allLoaded stops further requests, and loadGeneration
 * lets reloadAll discard replies to requests started before it. init must run first. It subscribes
 * to sync data and starts the first load, and later calls do nothing. Connection restore and
 * posts-group membership syncs both go through reloadAll.
 */
package im.grouvi.app.viewmodels

import android.arch.lifecycle.MutableLiveData
import im.grouvi.app.backend.ApiSubscriberNewRx2
import im.grouvi.app.core.PostsManager
import im.grouvi.app.core.subscribeAsync
import im.grouvi.app.entity.PostCategory
import im.grouvi.app.entity.SyncData
import im.grouvi.app.helpers.AppHelper
import im.grouvi.app.ui.SingleLiveEvent

class PostCategoriesViewModel : BaseViewModel() {

    var editMode = false

    private var categoriesAll: MutableList<PostCategory> = mutableListOf()

    /**
     * Edit mode returns every category so inactive ones can be switched back on; otherwise only
     * active ones are shown, both sorted by the categories' own ordering.
     */
    val categories: List<PostCategory>
        get() {
            return if (editMode)
                categoriesAll.sorted()
            else
                categoriesAll.filter { it.active }.sorted()
        }

    var syncAllLiveData = SingleLiveEvent<Void>()
    var infoLiveData = MutableLiveData<Int>()
    var changedCategoryLiveData = MutableLiveData<PostCategory>()
    var errorLiveEvent = SingleLiveEvent<Int>()

    private var page = 1
    private val LIMIT = 1000

    private var alreadyLoading = false
    var allLoaded = false

    /**
     * Raised by reloadAll; each request captures the value at start, and its callbacks do nothing
     * if it has since changed, so stale replies never reach the cleared list.
     */
    private var loadGeneration = 0

    fun init() {
        if (inited) return

        inited = true

        // Reload when a sync touches the membership of the posts group
        SyncData.subject.subscribeAsync(subscriptions, onNext = { data ->
            data.memberships.firstOrNull { it.channelId == AppHelper.postsGroupId }?.let {
                reloadAll()
            }
        })

        loadMore()
    }

    fun loadMore() {
        if (alreadyLoading || allLoaded) return

        alreadyLoading = true
        val generation = loadGeneration

        PostsManager.getCategories().subscribeAsync(disposables, object : ApiSubscriberNewRx2<List<PostCategory>>() {
            override fun onSuccess(result: List<PostCategory>) {
                if (generation != loadGeneration) return

                categoriesAll.addAll(result)

                // A reply shorter than LIMIT ends loading, e.g. 40 categories against 1000 sets
                // allLoaded after one request.
                if (result.size < LIMIT) {
                    allLoaded = true
                }

                page++
                syncAllLiveData.call()
            }

            override fun onFinish() {
                super.onFinish()

                // Only the current generation's request clears the flag, because reloadAll has
                // already reset it for the new request.
                if (generation == loadGeneration) alreadyLoading = false
            }

            override fun onKnownError(message: Int) {
                if (generation == loadGeneration) onError(message)
            }
        })
    }

    fun toggleStatus(category: PostCategory) {
        // The category object in categoriesAll is changed in place; nothing reaches the server
        // until save sends the whole list.
        if (!editMode) return

        category.active = !category.active
        changedCategoryLiveData.value = category
    }

    fun edit() {
        performInLoggedInState {
            editMode = true
            syncAllLiveData.call()
        }
    }

    fun save() {
        PostsManager.updatePostCategories(categoriesAll).subscribeAsync(disposables, object : ApiSubscriberNewRx2<Void>() {
            override fun onFinish() {
                editMode = false
                syncAllLiveData.call()
            }

            override fun onKnownError(message: Int) {
                onError(message)
            }
        })
    }

    override fun onConnectionRestored() {
        reloadAll()
    }

    private fun reloadAll() {
        allLoaded = false
        // Cleared so the loadMore below is not blocked by a request still in flight, whose reply
        // the generation check then drops.
        alreadyLoading = false
        loadGeneration++

        categoriesAll.clear()

        loadMore()
    }

    private fun onError(message: Int) {
        // Setting allLoaded stops further loadMore calls after a failure until reloadAll resets
        // it.
        allLoaded = true

        infoLiveData.value = message
        syncAllLiveData.call()
    }
}
