/*
 * Holds the contracts of the group management screen and wires them together. The view talks to
 * the presenter, and the presenter talks to the interactor and the router. The interactor reports
 * back to the presenter as its delegate, while GroupsManager supplies the data. start opens either
 * the plain activity or the search activity, initModule builds the chain, and destroyModule ends
 * the interactor's work.
 */
package im.grouvi.app.modules.settings.manageGroups

import android.content.Context
import android.content.Intent

import im.grouvi.app.entity.GroupChannel

import io.reactivex.Completable
import io.reactivex.Flowable

object ManageGroupsModule {

    /**
     * avatarThumb is the only mutable field and may be null.
     */
    data class GroupItem(val id: Long, val title: String, var avatarThumb: String? = null)

    interface GroupManagerInterface {
        /**
         * An empty query, which is the default, means listing rather than searching.
         */
        fun getGroups(page: Int, limit: Int, query: String = ""): Flowable<List<GroupChannel>>
        fun deleteGroup(groupId: Long): Completable
    }

    interface RouterInterface {
        fun openGroup(groupId: Long): Unit
    }

    interface PresenterInterface {
        var view: ViewInterface
        val interactor: InteractorInterface
        val router: RouterInterface

        fun start(): Unit
        fun loadMore(): Unit
        fun queryEntered(q: String): Unit
        fun reloadItems(): Unit
        fun clickItem(position: Int): Unit
        fun deleteItem(position: Int): Unit
    }

    interface ViewInterface {
        var presenter: PresenterInterface

        fun setGroupItems(items: List<GroupItem>): Unit
        fun hideError()
        fun displayError(error: Int)
        fun clearList(): Unit
        fun hideListLoadingSpinner(): Unit
    }

    interface InteractorInterface {
        var dataManager: GroupManagerInterface
        var delegate: InteractorDelegateInterface

        fun retrieveGroupItems(page: Int, limit: Int, query: String = ""): Unit
        fun deleteGroup(groupItem: GroupItem): Unit
        fun enableSearchMode() : Unit
        fun clear() : Unit
    }

    interface InteractorDelegateInterface {
        fun didRetrieveItems(items: List<GroupItem>, page: Int): Unit
        fun failureRetrieveItems(throwable: Throwable): Unit
        fun didItemDelete(groupItem: GroupItem): Unit
        fun failureItemDelete(throwable: Throwable): Unit
    }

    fun start(context: Context, searchModeEnabled: Boolean = false) {
        if (searchModeEnabled) {
            context.startActivity(Intent(context, SearchGroupsActivity::class.java))
        } else {
            context.startActivity(Intent(context, ManageGroupsActivity::class.java))
        }
    }

    fun initModule(view: ViewInterface, router: RouterInterface, searchModeEnabled: Boolean) {
        val interactor = ManageGroupsInteractor()
        // Both sides of each link are set here. The lateinit delegate and dataManager would throw
        // if the interactor were used before these assignments.
        val presenter = ManageGroupsPresenter(interactor, router)
        view.presenter = presenter
        presenter.view = view
        interactor.delegate = presenter
        interactor.dataManager = GroupsManager()

        if (searchModeEnabled) {
            // With search mode on, queries shorter than three characters fail without a request.
            interactor.enableSearchMode()
        }
    }

    fun destroyModule(view: ViewInterface) {
        // Reaches the interactor through the view's presenter, so initModule must have run for
        // this view first.
        view.presenter.interactor.clear()
    }
}
