package im.grouvi.app.modules.postCompose

import im.grouvi.app.core.ChannelsManager
import im.grouvi.app.helpers.AppHelper

import io.reactivex.Flowable

class PostCategoriesDataProvider : PostComposeModule.HashTagsDataProviderInterface {
    override fun getHashTags() : Flowable<List<String>> {
        // Maps the posts group channel to its hashtag names.
        return ChannelsManager.getBylIdRx2(AppHelper.postsGroupId)
                .map { it.hashtags }
    }
}
