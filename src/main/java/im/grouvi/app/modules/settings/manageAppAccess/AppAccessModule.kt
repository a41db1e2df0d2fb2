/*
 * Defines the contracts and the wiring for a settings screen where access to the app is set to
 * either all users or only authorized users. Calls flow from the view to the presenter and then to
 * the interactor. The interactor reads or writes configs through its data manager and reports back
 * to its delegate, which is the presenter. The presenter then pushes items or error ids to the
 * view. initModule must run before any of these calls, and destroyModule should run when the
 * screen goes away.
 */
package im.grouvi.app.modules.settings.manageAppAccess

import android.content.Context
import android.content.Intent

import im.grouvi.app.entity.AppConfigs

import io.reactivex.Completable
import io.reactivex.Flowable

object AppAccessModule {
    /**
     * One row of the list. title is a string resource id, and checked is mutable.
     */
    data class AccessItem(
            val key: AccessItemKey,
            val title: Int,
            var checked: Boolean = false
    )
    /**
     * ALL stands for onlyAuthorizedUsers = false and AUTHORIZED for true.
     */
    enum class AccessItemKey { ALL, AUTHORIZED }

    /**
     * Links every reference in both directions. The interactor's delegate and dataManager are
     * lateinit, so they must be set here before the interactor is used.
     */
    fun initModule(view: ViewInterface, router: RouterInterface) {
        val interactor = ManageAppAccessInteractor()
        val presenter = ManageAppAccessPresenter(interactor, router)
        view.presenter = presenter
        presenter.view = view
        interactor.delegate = presenter
        interactor.dataManager = AppConfigsManager()
    }

    /**
     * Reaches the interactor through view.presenter, so it depends on initModule having set it.
     */
    fun destroyModule(view: ViewInterface) {
        view.presenter.interactor.clear()
    }

    fun start(context: Context) {
        context.startActivity(Intent(context, ManageAppAccessActivity::class.java))
    }


    interface ViewInterface {
        var presenter: PresenterInterface

        fun setItems(items: List<AccessItem>)
        fun hideLoadingSpinner()
        /**
         * error is a string resource id. The presenter sends load failures here.
         */
        fun displayError(error: Int)
        /**
         * The presenter sends update failures here, also as a resource id.
         */
        fun displayWarning(error: Int)
    }

    interface PresenterInterface {
        var view: ViewInterface
        val interactor: InteractorInterface
        val router: RouterInterface

        fun start()
        fun loadAppAccessItems()
        fun checkItem(itemKey: AccessItemKey)
    }

    interface InteractorInterface {
        var delegate: InteractorDelegateInterface
        var dataManager: AppConfigsManagerInterface

        fun retrieveAppAccessItems()
        fun updateConfigOnlyAuthorizedUsers(onlyAuthorizedUsers: Boolean)

        fun clear()
    }

    interface InteractorDelegateInterface {
        fun didRetrieveAppAccessItems(items: List<AccessItem>)
        fun failureRetrieveAppAccessItems(throwable: Throwable)
        fun failureUpdateAppConfig(throwable: Throwable)
    }

    interface RouterInterface {
        fun openAddNewUserScreen()
    }

    interface AppConfigsManagerInterface {
        val appConfigs: Flowable<AppConfigs>
        fun updateAppConfig(key: String, onlyAuthorizedUsers: Boolean): Completable
    }
}
