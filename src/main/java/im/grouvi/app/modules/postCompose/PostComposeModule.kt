/*
 * Declares the contracts for the post compose screen's view, presenter, interactor, router and
 * data sources, and wires one instance of each together. initModule must run before destroyModule,
 * since teardown reaches the interactor through view.presenter. Control flows from view to
 * presenter to interactor to data sources, and results return through the delegate interface that
 * the presenter implements. The three exception types are errors the presenter turns into specific
 * messages.
 */
package im.grouvi.app.modules.postCompose

import android.content.Context
import android.content.Intent

import im.grouvi.app.core.PostsManager
import im.grouvi.app.entity.attachment.Attachment
import im.grouvi.app.entity.attachment.VideoPreviewAttachment

import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Single

object PostComposeModule {

    interface HashTagsDataProviderInterface {
        val hashTags: Flowable<List<String>>
    }

    interface PostCreatorInterface {
        fun createPost(attachment: Attachment, hashTags: List<String>): Completable
    }

    interface AttachmentGenerator {
        fun generateYoutubePreviewAttachmentFromUrl(url: String): Single<VideoPreviewAttachment>
    }

    interface PostCreateListener {
        fun onPostCreated()
    }

    /**
     * Any throwable the presenter does not list is shown as the generic error string.
     */
    class InvalidYoutubeUrlException : Exception()
    class EmptyUrlException : Exception()
    class ServerDownException : Exception()

    interface InteractorInterface {
        var delegate: InteractorDelegateInterface
        var hashTagsDataProvider: HashTagsDataProviderInterface
        var postCreator: PostCreatorInterface
        var attachmentGenerator: AttachmentGenerator
        var postCreateListener: PostCreateListener

        fun retrieveHashTagItems()

        fun compose(hashTagItems: List<HashTagItem>)

        fun setUrl(url: String)

        fun clear()

    }

    interface InteractorDelegateInterface {
        fun didRetrieveItems(items: List<HashTagItem>)

        fun onPostCreateSuccess()
        fun onPostCreateFailure(throwable: Throwable)

        fun didRetrieveYoutubePreviewItem(youtubePreviewItem: YoutubePreviewItem)
        fun onRetrieveYoutubePreviewError(throwable: Throwable)
    }

    interface RouterInterface {

        fun goBack()

    }

    interface PresenterInterface {
        val interactor: InteractorInterface
        val router: RouterInterface
        var view: ViewInterface

        fun start()
        fun submit()
        fun toggleItem(position: Int)
        fun urlEntered(url: String)

    }

    interface ViewInterface {
        var presenter: PresenterInterface
        /**
         * Holds a string resource id, or null to hide the message.
         */
        var errorMessage: Int?
        var showSpinner: Boolean
        var showSubmitButton: Boolean
        var youtubePreviewItem: YoutubePreviewItem?

        fun setHashTagItems(items: List<HashTagItem>)
        fun updateHashTagItem(position: Int, hashTagItem: HashTagItem)
        fun showCheckMark()
    }

    /**
     * Links view and presenter both ways and makes the presenter the interactor's delegate.
     * PostsManager fills the creator, attachment generator and post-created listener roles at
     * once.
     */
    fun initModule(view: ViewInterface,
                   router: RouterInterface) {
        val interactor: InteractorInterface = PostComposeInteractor()
        val presenter = PostComposePresenter(
                interactor = interactor,
                router = router
        )
        view.presenter = presenter
        presenter.view = view
        interactor.delegate = presenter
        interactor.hashTagsDataProvider = PostCategoriesDataProvider()
        interactor.postCreator = PostsManager
        interactor.attachmentGenerator = PostsManager
        interactor.postCreateListener = PostsManager
    }

    fun destroyModule(view: ViewInterface) {
        // Clears the interactor's disposables so pending requests stop before the view goes away.
        view.presenter.interactor.clear()
    }

    fun start(context: Context){
        context.startActivity(getIntent(context))
    }

    /**
     * Targets PostComposeActivity; start launches it with no extras.
     */
    fun getIntent(context: Context): Intent {
        return Intent(context, PostComposeActivity::class.java)
    }
}
