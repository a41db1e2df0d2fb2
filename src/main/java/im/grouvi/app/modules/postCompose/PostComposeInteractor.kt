/*
 * Bridges the compose screen's presenter to its data sources. Hash-tag lists become unselected
 * HashTagItems, a URL becomes a video preview attachment held in memory, and compose posts that
 * attachment with the selected tag titles. Results go back through delegate callbacks, and the Rx
 * work is tied to disposables so clear can stop it. setUrl must succeed before compose has an
 * attachment to send.
 */
package im.grouvi.app.modules.postCompose

import im.grouvi.app.core.subscribeAsync
import im.grouvi.app.entity.attachment.Attachment
import im.grouvi.app.entity.attachment.VideoPreviewAttachment

import io.reactivex.disposables.CompositeDisposable

import rx.subscriptions.CompositeSubscription

class PostComposeInteractor : PostComposeModule.InteractorInterface {

    override lateinit var delegate: PostComposeModule.InteractorDelegateInterface
    override lateinit var hashTagsDataProvider: PostComposeModule.HashTagsDataProviderInterface
    override lateinit var postCreator: PostComposeModule.PostCreatorInterface
    override lateinit var attachmentGenerator: PostComposeModule.AttachmentGenerator
    override lateinit var postCreateListener: PostComposeModule.PostCreateListener

    /**
     * Set only by a successful setUrl; a later failed URL leaves the previous attachment in place.
     */
    private var attachment: Attachment? = null
    protected val subscriptions = CompositeSubscription()
    protected val disposables = CompositeDisposable()

    /**
     * Each list the flowable emits is delivered whole with every item unselected, so a re-emission
     * resets earlier selections.
     */
    override fun retrieveHashTagItems() {
        hashTagsDataProvider.hashTags.subscribeAsync(
                disposables,
                onNext =  { list: List<String> ->
                    delegate.didRetrieveItems(
                            list.map { HashTagItem(it, false) }
                    )
                }
        )
    }

    override fun clear() {
        subscriptions.unsubscribe()
        disposables.clear()
    }

    override fun compose(hashTagItems: List<HashTagItem>) {
        // With no attachment yet, nothing is sent and no delegate callback fires. Only titles of
        // selected items are passed, e.g. items a (selected) and b (not) send ["a"].
        attachment?.let {
            postCreator.createPost(it, hashTagItems.filter { it.selected }.map { it.title })
                    .subscribeAsync(
                            disposables,
                            onComplete = {
                                delegate.onPostCreateSuccess()
                                postCreateListener.onPostCreated()
                            },
                            onError = {
                                delegate.onPostCreateFailure(it)
                            })
        }
    }

    override fun setUrl(url: String) {
        attachmentGenerator.generateYoutubePreviewAttachmentFromUrl(url).subscribeAsync(
                disposables,
                onSuccess = { attachment: VideoPreviewAttachment ->
                    this@PostComposeInteractor.attachment = attachment
                    delegate.didRetrieveYoutubePreviewItem(YoutubePreviewItem(
                            title = attachment.title ?: "",
                            description = attachment.description ?: "",
                            thumbUrl = attachment.getHqThumbUrl() ?: attachment.imageUrl ?: ""
                    ))
                },
                onError = {
                    delegate.onRetrieveYoutubePreviewError(it)
                }
        )
    }
}
