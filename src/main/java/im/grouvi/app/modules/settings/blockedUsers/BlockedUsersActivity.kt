/*
 * Shows the app-wide blocked users in a paged list fed by BlockedUsersViewModel. The activity only
 * forwards taps and scrolling to the view model. It turns each of the view model's live data and
 * events into a screen change: the list, the end of the spinner row, the profile screen, a check
 * mark, an error text or an alert. Taps are passed as row positions, and the view model turns a
 * position into the user to open or unblock.
 */
package im.grouvi.app.modules.settings.blockedUsers

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View

import im.grouvi.app.R
import im.grouvi.app.entity.Action
import im.grouvi.app.entity.ActionMenuItem
import im.grouvi.app.helpers.Helper
import im.grouvi.app.ui.activities.ProfileActivity
import im.grouvi.app.ui.activities.ToolbarActivity
import im.grouvi.app.ui.dialogs.AlertDialogFragment
import im.grouvi.app.ui.fragments.BottomContextMenuFragmentNew
import kotlinx.android.synthetic.main.activity_manage_items.*

/**
 * Lists the users blocked app-wide. A row opens the profile; its menu offers to unblock.
 */
class BlockedUsersActivity : ToolbarActivity() {
    private lateinit var viewModel: BlockedUsersViewModel
    private lateinit var adapter: BlockedUsersAdapter

    // init() also requests the first page, once per view model.
    override fun onPreCreate() {
        // ViewModelProviders ties the view model to this activity, so it outlives a screen
        // rotation and keeps the pages already loaded.
        viewModel = ViewModelProviders.of(this).get(BlockedUsersViewModel::class.java)
        viewModel.init()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_manage_items)
        setToolbarTitle(R.string.group_chat_blocked_users_title)

        adapter = BlockedUsersAdapter(object : BlockedUsersAdapter.Listener {
            override fun onItemClick(position: Int) {
                viewModel.onItemClick(position)
            }

            override fun onMenuClick(position: Int) {
                // The position is fixed when the menu opens and is handed to onUnblockUserClick
                // unchanged when Unblock is chosen.
                BottomContextMenuFragmentNew.show(this@BlockedUsersActivity, listOf(
                        ActionMenuItem(Action.UnblockBlockedUser) { viewModel.onUnblockUserClick(position) }))
            }

            override fun onBottomReached() {
                viewModel.loadMore()
            }
        })

        recycler_view.adapter = adapter
        recycler_view.layoutManager = LinearLayoutManager(this)
        progress_bar.visibility = View.VISIBLE

        // Any delivery hides the first-load progress bar, and null leaves the list as it was. The
        // adapter gets its own copy of the items, so its rows change only with the next delivery.
        viewModel.itemsLiveData.observe(this, Observer { items ->
            progress_bar.visibility = View.GONE
            if (items != null) {
                recycler_view.visibility = View.VISIBLE
                adapter.items = items.toMutableList()
                adapter.notifyDataSetChanged()
            }
        })

        viewModel.openProfileLiveEvent.observe(this, Observer { ProfileActivity.start(this, userId = it) })

        // Turns off the adapter's spinner row and redraws all rows.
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
}
