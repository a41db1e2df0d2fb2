/*
 * Builds a screen that lists similar apps page by page, splitting it into a view, a presenter, an
 * interactor and a router. initModule creates the interactor and presenter and links them: the
 * view holds the presenter, the presenter holds a nullable view, and the interactor reports back
 * to the presenter as its delegate. Results go from the interactor through the delegate callbacks
 * into the presenter, which pushes lists to the view. Clicks go from the view to the presenter and
 * out through the router.
 */
package im.grouvi.app.modules.similarApp

import android.content.Context
import android.content.Intent
import im.grouvi.app.modules.list.ListItem

object SimilarAppsModule {
    interface ViewInterface {
        var presenter: PresenterInterface

        fun setTitle(resourceId: Int)
        fun showInitialLoading()
        fun hideInitialLoading()
        fun showInfo(resourceId: Int)
        fun hideInfoText()
        fun reload(items: List<ListItem>,
                   initial: Boolean,
                   showBottomSpinner: Boolean)

        /**
         * The presenter calls this on a retry when the failed load was a later page rather than
         * the first one.
         */
        fun triggerBottomReachedIfRequired()
    }

    interface PresenterInterface {
        var view: ViewInterface?
        val interactor: InteractorInterface
        val router: RouterInterface

        fun start()
        fun onItemClick(position: Int)
        fun onBottomReached()
    }

    interface InteractorInterface {
        var delegate: InteractorDelegateInterface?

        fun retrieveItems(page: Int, limit: Int)
        /**
         * Returns null for positions that have no app, and the presenter then ignores the click.
         */
        fun similarApp(position: Int): SimilarApp?
        fun clear()
    }

    interface RouterInterface {
        fun open(similarApp: SimilarApp)
    }

    interface InteractorDelegateInterface {
        fun didRetrieve(items: List<ListItem>)
        fun onError()
        fun retryIfRequired()
    }

    fun initModule(view: ViewInterface, wireFrame: RouterInterface) {
        val interactor = SimilarAppsInteractor()
        val presenter = SimilarAppsPresenter(interactor, wireFrame)

        view.presenter = presenter
        presenter.view = view
        interactor.delegate = presenter
    }

    fun destroyModule(view: ViewInterface) {
        // Reaches the interactor through view.presenter, so initModule must have run on this view
        // first.
        view.presenter.interactor.clear()
    }

    fun start(context: Context) {
        context.startActivity(getIntent(context))
    }

    private fun getIntent(context: Context) = Intent(context, SimilarAppsActivity::class.java)
}
