/*
 * Defines the contracts between the categories view, presenter, interactor and data manager, and
 * wires one set of them together. initModule must run before the view talks to its presenter,
 * destroyModule releases the interactor's subscriptions, and start opens the screen. Requests
 * travel from view to presenter to interactor to data manager. Results return through the
 * presenter, which acts as the interactor's delegate.
 */
package im.grouvi.app.modules.settings.manageCategories

import android.content.Context
import android.content.Intent

import im.grouvi.app.entity.PostCategory

import io.reactivex.Completable
import io.reactivex.Flowable

object ManageCategoriesModule {

    interface PresenterInterface {
        val interactor: InteractorInterface

        var view: ViewInterface

        fun start()
        fun load()
        fun toggleItem(position: Int)
        fun saveChanges()
    }

    interface InteractorInterface {
        var dataManager: CategoriesManagerInterface
        var delegate: InteractorDelegateInterface

        fun retrieveCategories()
        fun toggleItem(position: Int)
        fun saveChanges()

        fun clear()
    }

    interface ViewInterface {
        var presenter: PresenterInterface

        fun setItems(items: List<CategoryItem>)
        fun itemStatusUpdated(position: Int, active: Boolean)
        fun showCheckmark()
        fun displayError(error: Int)
        fun displayWarning(error: Int)
    }

    interface InteractorDelegateInterface {
        fun didRetrieveItems(items: List<CategoryItem>)
        fun failureRetrieveItems(throwable: Throwable)

        fun itemStatusUpdated(position: Int, active: Boolean)
        fun didSaveChanges()
        fun failureSaveChanges(throwable: Throwable)
    }

    interface CategoriesManagerInterface {
        /**
         * Category lists arrive as a Flowable, while a save sends only category names and
         * completes without a value.
         */
        val categories: Flowable<List<PostCategory>>

        fun saveChanges(activeCategories: List<String>): Completable
    }

    data class CategoryItem(var active: Boolean, val title: String)

    class QueryTermTooShort : Throwable()

    /**
     * Links view and presenter in both directions and makes the presenter the interactor's
     * delegate; the interactor gets a new PostCategoriesManager as its data source.
     */
    fun initModule(view: ViewInterface) {
        val interactor: InteractorInterface = ManageCategoriesInteractor()
        val presenter = ManageCategoriesPresenter(interactor)

        view.presenter = presenter
        presenter.view = view

        interactor.delegate = presenter

        interactor.dataManager = PostCategoriesManager()
    }

    /**
     * Reaches the interactor through the view's presenter, so calling this before initModule fails
     * on the unset lateinit property.
     */
    fun destroyModule(view: ViewInterface) {
        view.presenter.interactor.clear()
    }

    fun start(context: Context) {
        context.startActivity(Intent(context, ManageCategoriesActivity::class.java))
    }
}
