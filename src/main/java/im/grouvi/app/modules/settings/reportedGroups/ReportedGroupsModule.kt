/*
 * Defines the contracts for a reported-groups settings screen: view, presenter, interactor,
 * router, data manager, and the delegate through which the interactor reports results. initModule
 * builds the interactor and presenter, links view and presenter both ways, makes the presenter the
 * interactor's delegate and gives the interactor a ReportedGroupsManager, so it must run before
 * any presenter or interactor call. Data goes from the manager's RxJava streams through the
 * interactor to the presenter's delegate callbacks, which push ReportedGroupItem lists to the
 * view. destroyModule reaches the interactor through view.presenter and clears it.
 */
package im.grouvi.app.modules.settings.reportedGroups

import android.content.Context
import android.content.Intent

import im.grouvi.app.entity.ReportedGroup

import io.reactivex.Completable
import io.reactivex.Flowable

object ReportedGroupsModule {

    interface ViewInterface {

        var presenter: PresenterInterface

        fun setReportedGroupItems(items: MutableList<ReportedGroupItem>)

        fun hideListLoadingSpinner()

        fun displayError(error: Int)

        fun showCheckMark()

        fun displayWarning(warning: Int)
    }

    interface PresenterInterface {

        var view: ViewInterface

        fun start()

        fun loadMore()

        val interactor: InteractorInterface

        val router: RouterInterface

        fun onReportedGroupItemClick(position: Int)

        fun onReportedGroupItemDeleteClick(position: Int, reason: String)

        fun onDeleteGroupReportsClick(position: Int)

        fun onShowReportsClicked(position: Int)
    }

    interface InteractorInterface {

        var delegate: InteractorDelegateInterface

        var dataManager: ReportedGroupsManagerInterface

        fun retrieveReportedGroupItems(page: Int, limit: Int)

        fun deleteGroupReports(reportedGroupItem: ReportedGroupItem)

        fun clear()

        fun deleteReportedGroup(reportedGroupItem: ReportedGroupItem, reason: String)

        /**
         * Returns the full ReportedGroup entity at a list position, unlike the slimmer
         * ReportedGroupItem values the list shows.
         */
        fun reportedGroup(position: Int): ReportedGroup
    }

    interface RouterInterface {

        fun openGroup(groupId: Long)

        fun showReports(reportedGroup: ReportedGroup)
    }

    /**
     * Each interactor operation has a success callback and a failure callback; failures carry the
     * Throwable so the presenter can choose a message.
     */
    interface InteractorDelegateInterface {

        fun didRetrieveItems(items: List<ReportedGroupItem>, page: Int)

        fun failureRetrieveItems(throwable: Throwable)

        fun didDeleteGroup(groupItem: ReportedGroupItem)

        fun failureDeleteGroup(throwable: Throwable)

        fun didDeleteGroupReports(groupItem: ReportedGroupItem)

        fun failureDeleteGroupReports(throwable: Throwable)
    }

    interface ReportedGroupsManagerInterface {

        fun getReportedGroups(page: Int, limit: Int): Flowable<List<ReportedGroup>>

        fun deleteGroupReports(groupId: Long): Completable

        fun deleteReportedGroup(groupId: Long, reason: String): Completable
    }

    /**
     * Both sides of every link are set here; presenter.view is lateinit, so a presenter callback
     * that touches the view before this runs would throw.
     */
    fun initModule(view: ViewInterface, router: RouterInterface) {
        val interactor: InteractorInterface = ReportedGroupsInteractor()
        val presenter = ReportedGroupsPresenter(interactor, router)
        view.presenter = presenter
        presenter.view = view
        interactor.delegate = presenter
        interactor.dataManager = ReportedGroupsManager()
    }

    /**
     * Depends on view.presenter having been set by initModule.
     */
    fun destroyModule(view: ViewInterface) {
        view.presenter.interactor.clear()
    }

    fun start(context: Context) {
        context.startActivity(Intent(context, ReportedGroupsActivity::class.java))
    }

    /**
     * The id is what openGroup receives; pictureThumb may be null.
     */
    data class ReportedGroupItem(val id: Long,
                                 val title: String,
                                 val pictureThumb: String?)

}
