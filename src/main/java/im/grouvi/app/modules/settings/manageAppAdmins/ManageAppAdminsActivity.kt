/*
 * Shows the app admins list and forwards the adapter's item taps, toggle taps and bottom-reached
 * signals to ManageAppAdminsViewModel. Observers on the ViewModel drive the screen: new items
 * replace the adapter's list, error events swap the list for an info text, and the clear event
 * empties the list and shows the adapter's footer spinner. The list is reloaded on every resume.
 * The search menu button starts ManageAppAdminsModule with true.
 */
package im.grouvi.app.modules.settings.manageAppAdmins

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.Menu
import android.view.MenuItem
import android.view.View
import im.grouvi.app.R
import im.grouvi.app.ui.activities.ProfileActivity
import im.grouvi.app.ui.activities.ToolbarActivity
import kotlinx.android.synthetic.main.activity_manage_items.*

class ManageAppAdminsActivity : ToolbarActivity() {
    private lateinit var adapter: ManageAppAdminsAdapter
    private lateinit var viewModel: ManageAppAdminsViewModel

    override fun onPreCreate() {
        // ViewModelProviders returns the same instance for this activity across re-creation, so
        // the list state is kept through rotation.
        viewModel = ViewModelProviders.of(this).get(ManageAppAdminsViewModel::class.java)
        viewModel.init(false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_manage_items)
        setToolbarTitle(R.string.settings_admin_app_admins_title)

        adapter = ManageAppAdminsAdapter(object : ManageAppAdminsAdapter.Listener {
            override fun onItemClick(position: Int) {
                viewModel.onItemClick(position)
            }

            override fun onToggleClick(position: Int) {
                viewModel.onToggleClick(position)
            }

            override fun onBottomReached() {
                viewModel.loadMore()
            }
        })

        recycler_view.adapter = adapter
        recycler_view.layoutManager = LinearLayoutManager(this)
        // The full-screen progress bar stays up until the first items or an error arrive.
        progress_bar.visibility = View.VISIBLE

        viewModel.itemsLiveData.observe(this, Observer { items ->
            progress_bar.visibility = View.GONE

            // A null value still hides the progress bar but leaves the list and adapter untouched.
            if (items != null) {
                recycler_view.visibility = View.VISIBLE
                // toMutableList hands the adapter its own copy, so changes made through the
                // adapter do not alter the list held in the ViewModel.
                adapter.items = items.toMutableList()
                adapter.notifyDataSetChanged()
            }
        })

        viewModel.openProfileLiveEvent.observe(this, Observer {
            ProfileActivity.start(this, userId = it)
        })

        viewModel.hideListLoadingSpinnerLiveEvent.observe(this, Observer {
            adapter.showLoadingSpinner = false
            adapter.notifyDataSetChanged()
        })

        // Clearing puts the footer spinner back on, undoing an earlier hideListLoadingSpinner
        // event.
        viewModel.clearListLiveEvent.observe(this, Observer {
            adapter.items = ArrayList()
            adapter.showLoadingSpinner = true
            adapter.notifyDataSetChanged()
        })

        viewModel.showErrorLiveEvent.observe(this, Observer {
            progress_bar.visibility = View.GONE
            // On an error the list is hidden and the message takes its place; a null error only
            // hides the progress bar.
            if (it != null) {
                recycler_view.visibility = View.GONE
                info_text.setText(getString(it))
                info_text.visibility = View.VISIBLE
            }
        })

        viewModel.hideErrorLiveEvent.observe(this, Observer {
            info_text.setText("")
            info_text.visibility = View.GONE
        })
    }

    override fun onResume() {
        super.onResume()
        // This reload also runs on the first resume after onCreate, and again whenever the user
        // comes back to this screen, such as from a profile.
        viewModel.reloadList()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.manage_app_admins, menu)
        return super.onCreateOptionsMenu(menu)
    }

    // Returning true marks the menu event as handled; any other item falls through to
    // ToolbarActivity.
    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean =
            when (menuItem.itemId) {
                R.id.search_button -> {
                    ManageAppAdminsModule.start(this, true)
                    true
                }
                else -> super.onOptionsItemSelected(menuItem)
            }
}
