/*
 * Passes view requests straight to the interactor and turns interactor callbacks into view calls,
 * translating errors into string resource ids. The view property must be set before any callback
 * arrives.
 */
package im.grouvi.app.modules.settings.manageCategories

import im.grouvi.app.R
import im.grouvi.app.modules.settings.manageCategories.ManageCategoriesModule.InteractorDelegateInterface
import im.grouvi.app.modules.settings.manageCategories.ManageCategoriesModule.InteractorInterface
import im.grouvi.app.modules.settings.manageCategories.ManageCategoriesModule.PresenterInterface
import im.grouvi.app.modules.settings.manageCategories.ManageCategoriesModule.ViewInterface

import java.net.UnknownHostException

class ManageCategoriesPresenter(override val interactor: InteractorInterface) : PresenterInterface, InteractorDelegateInterface {
    override lateinit var view: ViewInterface

    override fun start() = load()

    override fun load() = interactor.retrieveCategories()

    override fun toggleItem(position: Int) = interactor.toggleItem(position)

    override fun saveChanges() = interactor.saveChanges()

    override fun itemStatusUpdated(position: Int, active: Boolean)
        = view.itemStatusUpdated(position, active)

    override fun didRetrieveItems(items: List<ManageCategoriesModule.CategoryItem>) = view.setItems(items)

    /**
     * A failed load is shown with displayError, while a failed save goes to displayWarning.
     */
    override fun failureRetrieveItems(throwable: Throwable) = view.displayError(getErrorMessage(throwable))
    override fun failureSaveChanges(throwable: Throwable) = view.displayWarning(getErrorMessage(throwable))

    override fun didSaveChanges() = view.showCheckmark()

    /**
     * An UnknownHostException maps to the no-connection message; any other throwable maps to the
     * generic error string.
     */
    private fun getErrorMessage(throwable: Throwable): Int = when (throwable) {
        is UnknownHostException -> R.string.no_internet_connection
        else -> R.string.error
    }
}
