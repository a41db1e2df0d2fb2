/*
 * Loads every post category from the API and marks one active when the posts channel's hashtags
 * contain its name. It emits them with active ones first, each group sorted by count, highest
 * first. saveChanges sends the chosen names for the same posts group. Each read of categories
 * builds a new request chain.
 */
package im.grouvi.app.modules.settings.manageCategories

import im.grouvi.app.backend.ApiClient
import im.grouvi.app.core.ChannelsManager
import im.grouvi.app.entity.Channel
import im.grouvi.app.entity.PostCategory
import im.grouvi.app.helpers.AppHelper
import io.reactivex.Completable
import io.reactivex.Flowable

class PostCategoriesManager : ManageCategoriesModule.CategoriesManagerInterface {
    override val categories: Flowable<List<PostCategory>>
        get() = ApiClient.service
                .getAllPostCategories()
                .flatMap { allCategories ->
                    val channel = ChannelsManager.getByIdRx2(AppHelper.postsGroupId)
                            .blockingFirst()

                    val hashtags = (channel as Channel).hashtags

                    var activeCategories = allCategories.filter { cat -> hashtags.contains(cat.name) }
                    var inActiveCategories = allCategories.filter { cat -> !hashtags.contains(cat.name) }

                    // The flag is set on the fetched objects themselves.
                    activeCategories.forEach { it.active = true }
                    inActiveCategories.forEach { it.active = false }

                    activeCategories = activeCategories.sortedByDescending { it.count }
                    inActiveCategories = inActiveCategories.sortedByDescending { it.count }

                    // union keeps first-seen order and drops equal duplicates. With hashtags [a]
                    // and categories a(5), b(9), c(2), the result is a, b, c.
                    Flowable.just(activeCategories.union(inActiveCategories).toList())
                }

    override fun saveChanges(activeCategories: List<String>): Completable {
        return ApiClient.service
                .updateAppPostCategories(AppHelper.postsGroupId, activeCategories.toMutableList())
    }
}
