/*
 * Admin list of all groups, driven by ManageGroupsViewModel and drawn by ManageGroupsAdapter.
 * Taps, button presses and reaching the end of the list go to the view model as row positions. Its
 * events clear, fill or finish the list, open a group, or swap the list for an error text. Each
 * return to the screen asks for a reload, which starts from an empty list with the spinner row.
 */
package im.grouvi.app.modules.settings.manageGroups

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.Menu
import android.view.MenuItem
import android.view.View

import im.grouvi.app.R
import im.grouvi.app.entity.Action
import im.grouvi.app.entity.ActionMenuItem
import im.grouvi.app.ui.activities.AbstractChatActivity
import im.grouvi.app.ui.activities.ToolbarActivity
import im.grouvi.app.ui.fragments.BottomContextMenuFragmentNew
import kotlinx.android.synthetic.main.activity_manage_items.*

/**
 * Pages through all groups of the app. A row opens the group, its button offers to delete it, and
 * the search item opens SearchGroupsActivity.
 */
class ManageGroupsActivity : ToolbarActivity() {
    private lateinit var viewModel: ManageGroupsViewModel
    private lateinit var adapter: ManageGroupsAdapter

    override fun onPreCreate() {
        viewModel = ViewModelProviders.of(this).get(ManageGroupsViewModel::class.java)
        // false is passed here, while SearchGroupsActivity builds the same view model class with
        // true.
        viewModel.init(false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_manage_items)
        setToolbarTitle(R.string.settings_admin_groups_title)

        adapter = ManageGroupsAdapter(object : ManageGroupsAdapter.Listener {
            override fun onBottomReached() {
                viewModel.loadMore()
            }

            override fun onItemClick(position: Int) {
                viewModel.onItemClick(position)
            }

            // The position is fixed when the menu opens and is passed to deleteGroup unchanged
            // when Delete is chosen.
            override fun onButtonClick(position: Int) {
                BottomContextMenuFragmentNew.show(this@ManageGroupsActivity, listOf(
                        ActionMenuItem(Action.Delete) { viewModel.deleteGroup(position) }))
            }
        })

        recycler_view.adapter = adapter
        recycler_view.layoutManager = LinearLayoutManager(this)
        // The progress bar covers only the first load; reloads show the adapter's spinner row
        // after clearListLiveEvent instead.
        progress_bar.visibility = View.VISIBLE

        // Null items only hide the progress bar. toList gives the adapter its own copy, so rows
        // change only with the next delivery.
        viewModel.itemsLiveData.observe(this, Observer { items ->
            progress_bar.visibility = View.GONE
            if (items != null) {
                recycler_view.visibility = View.VISIBLE
                adapter.items = items.toList()
                adapter.notifyDataSetChanged()
            }
        })

        viewModel.openGroupLiveEvent.observe(this, Observer { AbstractChatActivity.start(this, withChannelId = it) })

        viewModel.hideListLoadingSpinnerLiveEvent.observe(this, Observer {
            adapter.showLoadingSpinner = false
            adapter.notifyDataSetChanged()
        })

        // A reload starts from an empty list with the spinner row until items arrive.
        viewModel.clearListLiveEvent.observe(this, Observer {
            adapter.items = listOf()
            adapter.showLoadingSpinner = true
            adapter.notifyDataSetChanged()
        })

        viewModel.showErrorLiveEvent.observe(this, Observer { error ->
            progress_bar.visibility = View.GONE
            if (error != null) {
                recycler_view.visibility = View.GONE
                info_text.text = getString(error)
                info_text.visibility = View.VISIBLE
            }
        })

        // Only the message goes away; the list comes back into view when itemsLiveData next
        // delivers items.
        viewModel.hideErrorLiveEvent.observe(this, Observer {
            info_text.text = ""
            info_text.visibility = View.GONE
        })
    }

    // Reloads from the first page on every return, so groups deleted elsewhere drop out.
    override fun onResume() {
        super.onResume()
        viewModel.reloadList()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // This menu file supplies the search_button item handled below.
        menuInflater.inflate(R.menu.manage_app_admins, menu)
        return super.onCreateOptionsMenu(menu)
    }

    // The search item starts the search screen through ManageGroupsModule with true; any other
    // item goes to the base class.
    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean =
            when (menuItem.itemId) {
                R.id.search_button -> {
                    ManageGroupsModule.start(this, true)
                    true
                }
                else -> super.onOptionsItemSelected(menuItem)
            }
}
