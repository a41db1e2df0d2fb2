package im.grouvi.app.viewmodels

import im.grouvi.app.core.PostsManager
import im.grouvi.app.entity.Post
import im.grouvi.app.entity.PostCategory

import io.reactivex.Flowable

class PostCategoryViewModel : PostSearchViewModel() {

    private lateinit var category: PostCategory

    fun init(category: PostCategory) {
        if (inited) return
        inited = true
        this.category = category

        loadMore()
    }

    /**
     * A category feed needs no typed query, so loadMore always goes on to fetch.
     */
    override val validGlobalQuery = true
    override val postSearchResults: Flowable<List<Post>>
        get() {

            // Paging goes by counted serial, not page. The next request starts one below the last
            // shown post's, so that post is not returned again. It is null on the first load.
            val lastSerial = posts.lastOrNull()?.countedSerial?.let{ (it - 1) }

            return PostsManager.getPostMessagesWithHashtags(
                    lastSerial,
                    limit,
                    listOf(category.name)
            )
        }

    override fun openPost(position: Int) {
        onPostClickLiveEvent.value = posts[position]
    }
}
