/*
 * Builds the reported-users screen from a recycler, a page spinner and an info text, and forwards
 * every row and menu action to a view model held in the lateinit field. The view model is fetched
 * in onPreCreate and is used by the adapter listener and the observers that onCreate registers.
 * Data flows back only through the view model's live data: the item list replaces the adapter's
 * contents, and each event opens a screen, shows a dialog or check mark, or swaps the list for an
 * error text.
 */
package im.grouvi.app.modules.settings.reportedUsers

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View

import im.grouvi.app.R
import im.grouvi.app.entity.Action
import im.grouvi.app.entity.ActionMenuItem
import im.grouvi.app.helpers.Helper
import im.grouvi.app.modules.settings.showReports.ShowReportsModule
import im.grouvi.app.ui.activities.ProfileActivity
import im.grouvi.app.ui.activities.ToolbarActivity
import im.grouvi.app.ui.dialogs.AlertDialogFragment
import im.grouvi.app.ui.fragments.BottomContextMenuFragmentNew
import kotlinx.android.synthetic.main.activity_manage_items.*

/**
 * Lists users with reports against them. A row opens the profile; its menu shows the reports or
 * blocks or unblocks the user, which takes the user off the list.
 */
class ReportedUsersActivity : ToolbarActivity() {
    private lateinit var viewModel: ReportedUsersViewModel
    private lateinit var adapter: ReportedUsersAdapter

    // init() also requests the first page, once per view model.
    override fun onPreCreate() {
        // ViewModelProviders keys the view model to this activity, so the same instance, with its
        // loaded pages, survives a configuration change.
        viewModel = ViewModelProviders.of(this).get(ReportedUsersViewModel::class.java)
        viewModel.init()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_manage_items)
        setToolbarTitle(R.string.group_group_info_reported_users_title)

        // The listener passes raw adapter positions, so they only make sense against the list the
        // view model last published to the adapter.
        adapter = ReportedUsersAdapter(object : ReportedUsersAdapter.Listener {
            override fun onItemClick(position: Int) {
                viewModel.onItemClick(position)
            }

            override fun onMenuClick(position: Int) {
                // All three actions are offered whatever the user's current block state; each
                // closure keeps the position the menu was opened for.
                BottomContextMenuFragmentNew.show(this@ReportedUsersActivity, listOf(
                        ActionMenuItem(Action.ShowReporters) { viewModel.onShowReportsClick(position) },
                        ActionMenuItem(Action.BlockReportedUser) { viewModel.onBlockUserClick(position) },
                        ActionMenuItem(Action.UnblockReportedUser) { viewModel.onUnblockUserClick(position) }))
            }

            override fun onBottomReached() {
                // Reaching the last row is the only trigger for loading the next page.
                viewModel.loadMore()
            }
        })

        recycler_view.adapter = adapter
        recycler_view.layoutManager = LinearLayoutManager(this)
        // The spinner stays up until the first list or error arrives; both observers hide it.
        progress_bar.visibility = View.VISIBLE

        viewModel.itemsLiveData.observe(this, Observer { items ->
            progress_bar.visibility = View.GONE
            // A null list only hides the spinner and leaves the recycler as it was.
            if (items != null) {
                recycler_view.visibility = View.VISIBLE
                // toMutableList makes a new list, so changes the adapter makes never touch the
                // view model's list.
                adapter.items = items.toMutableList()
                adapter.notifyDataSetChanged()
            }
        })

        // The event carries the user id of the tapped row.
        viewModel.openProfileLiveEvent.observe(this, Observer { ProfileActivity.start(this, userId = it) })

        viewModel.showReportsLiveData.observe(this, Observer { user ->
            user?.let { ShowReportsModule.start(this, it.reports) }
        })

        viewModel.hideListLoadingSpinnerLiveEvent.observe(this, Observer {
            // Only the footer spinner flag changes; the rows stay as they are.
            adapter.showLoadingSpinner = false
            adapter.notifyDataSetChanged()
        })

        viewModel.showCheckMarkLiveEvent.observe(this, Observer { Helper.showSuccessCheckMark() })

        // An error takes the list's place; a warning leaves the list and shows an alert.
        viewModel.showErrorLiveEvent.observe(this, Observer { error ->
            progress_bar.visibility = View.GONE
            // A null error still hides the spinner but leaves the list shown.
            if (error != null) {
                recycler_view.visibility = View.GONE
                // The error is a string resource id.
                info_text.text = getString(error)
                info_text.visibility = View.VISIBLE
            }
        })

        viewModel.showWarningLiveEvent.observe(this, Observer { warning ->
            warning?.let { AlertDialogFragment.newAlertMessage(it).show(supportFragmentManager, "warning_alert") }
        })
    }
}
