/*
 * Drives the compose screen's state. It forwards user actions to the interactor and, as the
 * interactor's delegate, maps results to the spinner, submit button, preview and error message.
 * Each request hides the submit button and shows the spinner, and the result callbacks update them
 * again. Errors become string resource ids through one exception-to-message mapping.
 */
package im.grouvi.app.modules.postCompose

import im.grouvi.app.R

import java.net.UnknownHostException

class PostComposePresenter(override val interactor: PostComposeModule.InteractorInterface,
                           override val router: PostComposeModule.RouterInterface) :
        PostComposeModule.PresenterInterface, PostComposeModule.InteractorDelegateInterface {

    override lateinit var view: PostComposeModule.ViewInterface
    /**
     * Same list passed to the view, so positions match. It stays empty until the first
     * didRetrieveItems, so toggleItem before then throws on any position.
     */
    var hashTagItems: List<HashTagItem> = listOf()

    override fun start() {
        interactor.retrieveHashTagItems()
    }

    override fun toggleItem(position: Int) {
        val item = hashTagItems[position]
        item.toggle()
        view.updateHashTagItem(position, item)
    }

    override fun didRetrieveItems(items: List<HashTagItem>) {
        view.setHashTagItems(items)
        hashTagItems = items
    }

    override fun submit() {
        view.errorMessage = null
        view.showSubmitButton = false
        view.showSpinner = true
        interactor.compose(hashTagItems)

    }

    override fun onPostCreateSuccess() {
        view.showCheckMark()
        router.goBack()
    }

    override fun onPostCreateFailure(throwable: Throwable) {
        view.showSubmitButton = true
        view.showSpinner = false
        showErrorMessage(throwable)
    }

    override fun urlEntered(url: String) {
        view.errorMessage = null
        view.showSpinner = true
        view.showSubmitButton = false
        view.youtubePreviewItem = null
        interactor.setUrl(url)
    }

    override fun didRetrieveYoutubePreviewItem(youtubePreviewItem: YoutubePreviewItem) {
        view.showSpinner = false
        view.showSubmitButton = true
        view.youtubePreviewItem = youtubePreviewItem
    }

    /**
     * The submit button stays hidden here, as urlEntered left it, while a successful preview
     * reveals it.
     */
    override fun onRetrieveYoutubePreviewError(throwable: Throwable) {
        view.showSpinner = false
        showErrorMessage(throwable)
    }

    private fun showErrorMessage(throwable: Throwable) {
        // For example, an UnknownHostException yields no_internet_connection, and any unlisted
        // throwable yields the generic error.
        val errorMessage = when(throwable) {
            is UnknownHostException -> { R.string.no_internet_connection }
            is PostComposeModule.EmptyUrlException -> { R.string.post_compose_error_empty_url }
            is PostComposeModule.InvalidYoutubeUrlException -> { R.string.post_compose_error_invalid_youtube_url }
            is PostComposeModule.ServerDownException -> { R.string.server_down }
            else -> { R.string.error }
        }
        view.errorMessage = errorMessage
    }
}
