/*
 * Admin list of groups with reports against them, fed by ReportedGroupsViewModel. Row taps and
 * reaching the end of the list go to the view model as positions. The row menu either acts at
 * once, to show or delete reports, or first opens DeleteWithReasonDialogFragment. The chosen
 * reason later arrives with the position in onDeleteWithReason. View model events then open a
 * group or the reports screen, end the spinner row, show a check mark, or put an error text or an
 * alert on screen.
 */
package im.grouvi.app.modules.settings.reportedGroups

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
import im.grouvi.app.ui.activities.AbstractChatActivity
import im.grouvi.app.ui.activities.ToolbarActivity
import im.grouvi.app.ui.dialogs.AlertDialogFragment
import im.grouvi.app.ui.fragments.BottomContextMenuFragmentNew
import kotlinx.android.synthetic.main.activity_manage_items.*

/**
 * Lists groups with reports against them. A row opens the group; its menu shows the reports,
 * deletes the group for a chosen reason, or deletes the reports.
 */
class ReportedGroupsActivity : ToolbarActivity(), DeleteWithReasonDialogFragment.Listener {
    private lateinit var viewModel: ReportedGroupsViewModel
    private lateinit var adapter: ReportedGroupsAdapter

    // init() also requests the first page, once per view model.
    override fun onPreCreate() {
        // ViewModelProviders binds the view model to this activity, so the loaded pages and their
        // positions outlive a rotation.
        viewModel = ViewModelProviders.of(this).get(ReportedGroupsViewModel::class.java)
        viewModel.init()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_manage_items)
        setToolbarTitle(R.string.settings_admin_groups_reported_groups)

        adapter = ReportedGroupsAdapter(object : ReportedGroupsAdapter.Listener {
            override fun onItemClick(position: Int) {
                viewModel.onItemClick(position)
            }

            override fun onMenuClick(position: Int) {
                // All three actions use the position from when the menu opened.
                BottomContextMenuFragmentNew.show(this@ReportedGroupsActivity, listOf(
                        ActionMenuItem(Action.ShowReporters) { viewModel.onShowReportsClicked(position) },
                        ActionMenuItem(Action.DeleteReportedGroup) { showDeleteWithReason(position) },
                        ActionMenuItem(Action.DeleteReports) { viewModel.deleteGroupReports(position) }))
            }

            override fun onBottomReached() {
                viewModel.loadMore()
            }
        })

        recycler_view.adapter = adapter
        recycler_view.layoutManager = LinearLayoutManager(this)
        progress_bar.visibility = View.VISIBLE

        // Null only hides the progress bar. Otherwise the adapter gets a copy and redraws all
        // rows.
        viewModel.itemsLiveData.observe(this, Observer { items ->
            progress_bar.visibility = View.GONE
            if (items != null) {
                recycler_view.visibility = View.VISIBLE
                adapter.items = items.toList()
                adapter.notifyDataSetChanged()
            }
        })

        viewModel.openGroupLiveEvent.observe(this, Observer { AbstractChatActivity.start(this, withChannelId = it) })

        // The delivered group carries its reports, which ShowReportsModule receives as they are;
        // null is skipped.
        viewModel.showReportsLiveData.observe(this, Observer { group ->
            group?.let { ShowReportsModule.start(this, it.reports) }
        })

        viewModel.hideListLoadingSpinnerLiveEvent.observe(this, Observer {
            adapter.showLoadingSpinner = false
            adapter.notifyDataSetChanged()
        })

        viewModel.showCheckMarkLiveEvent.observe(this, Observer { Helper.showSuccessCheckMark() })

        // An error takes the list's place; a warning leaves the list and shows an alert.
        viewModel.showErrorLiveEvent.observe(this, Observer { error ->
            progress_bar.visibility = View.GONE
            // error is a string resource id, and null only hides the progress bar.
            if (error != null) {
                recycler_view.visibility = View.GONE
                info_text.text = getString(error)
                info_text.visibility = View.VISIBLE
            }
        })

        viewModel.showWarningLiveEvent.observe(this, Observer { warning ->
            warning?.let { AlertDialogFragment.newAlertMessage(it).show(supportFragmentManager, "warning_alert") }
        })
    }

    private fun showDeleteWithReason(position: Int) {
        val dialog = DeleteWithReasonDialogFragment()
        // The position travels in the fragment's arguments, which Android keeps when it recreates
        // the dialog, for example after a rotation.
        dialog.arguments = Bundle().apply { putInt(DeleteWithReasonDialogFragment.KEY_POSITION, position) }
        dialog.show(supportFragmentManager, "delete_with_reason")
    }

    override fun onDeleteWithReason(position: Int, reasonKey: String) {
        // reasonKey is passed on unchanged, together with the position taken when the menu opened.
        viewModel.deleteGroup(position, reasonKey)
    }
}
