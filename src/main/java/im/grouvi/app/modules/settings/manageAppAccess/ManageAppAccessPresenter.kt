/*
 * Relays between the view and the interactor. It acts as the interactor's delegate and maps
 * failures to string resource ids for the view.
 */
package im.grouvi.app.modules.settings.manageAppAccess

import im.grouvi.app.R

import java.net.UnknownHostException

class ManageAppAccessPresenter(
        override val interactor: AppAccessModule.InteractorInterface,
        override val router: AppAccessModule.RouterInterface
) : AppAccessModule.PresenterInterface, AppAccessModule.InteractorDelegateInterface  {
    override lateinit var view: AppAccessModule.ViewInterface

    override fun start() = loadAppAccessItems()
    override fun loadAppAccessItems() = interactor.retrieveAppAccessItems()


    override fun didRetrieveAppAccessItems(items: List<AppAccessModule.AccessItem>) = view.setItems(items)

    /**
     * A load failure replaces the screen content with an error.
     */
    override fun failureRetrieveAppAccessItems(throwable: Throwable) = view.displayError(getErrorMessage(throwable))

    override fun failureUpdateAppConfig(throwable: Throwable) = view.displayWarning(getErrorMessage(throwable))

    /**
     * ALL sends false and AUTHORIZED sends true.
     */
    override fun checkItem(itemKey: AppAccessModule.AccessItemKey) = interactor.updateConfigOnlyAuthorizedUsers(itemKey != AppAccessModule.AccessItemKey.ALL)

    /**
     * UnknownHostException maps to no_internet_connection, and any other throwable maps to the
     * generic error.
     */
    private fun getErrorMessage(throwable: Throwable) = if(throwable is UnknownHostException)R.string.no_internet_connection else R.string.error
}
