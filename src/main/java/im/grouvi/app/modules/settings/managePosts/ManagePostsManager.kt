/*
 * Acts as both the interactor's data source and its deletion listener as a single object. It picks
 * between the admin listing and the group search endpoints on ApiClient and broadcasts deletions
 * through PostsManager.
 */
package im.grouvi.app.modules.settings.managePosts

import im.grouvi.app.backend.ApiClient
import im.grouvi.app.core.PostsManager
import im.grouvi.app.entity.Post
import im.grouvi.app.helpers.AppHelper

import io.reactivex.Completable
import io.reactivex.Flowable

object ManagePostsManager: ManagePostsModule.PostManagerInterface, ManagePostsModule.PostDeletedListener {

    override fun getPosts(toCountedSerial: Long?, page: Int, limit: Int, query: String): Flowable<List<Post>> {
        // A blank query, whether empty or whitespace only, uses the serial-based listing and
        // ignores page; any other query searches AppHelper.postsGroupId using page.
        return if (query.isBlank()) {
            ApiClient.service.postMessagesForAdmin(toCountedSerial = toCountedSerial, limit = limit)
        } else {
            ApiClient.service.searchPosts(AppHelper.postsGroupId, query, page = page, limit = limit)
        }
    }

    override fun deletePost(postId: Long): Completable {
        return ApiClient.service.deleteMessageAsAppAdmin(postId)
    }

    override fun onPostDeleted() {
        // Emits Unit as a payload-free signal to subscribers of postDeletedSubject.
        PostsManager.postDeletedSubject.onNext(Unit)
    }
}
