/*
 * Exposes the hashtag names of the channel whose id is AppHelper.postsGroupId, mapping each
 * emitted channel to its hashtags.
 */
package im.grouvi.app.modules.postCompose

import im.grouvi.app.core.ChannelsManager
import im.grouvi.app.helpers.AppHelper

import io.reactivex.Flowable

class PostCategoriesDataProvider : PostComposeModule.HashTagsDataProviderInterface {
    override val hashTags: Flowable<List<String>>
        get() = ChannelsManager.getByIdRx2(AppHelper.postsGroupId)
                .map { it.hashtags }
}
