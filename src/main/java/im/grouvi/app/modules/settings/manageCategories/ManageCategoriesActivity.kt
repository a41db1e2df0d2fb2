/*
 * Displays the post categories from ManageCategoriesViewModel in a list, lets the user toggle each
 * one and saves the selection from a toolbar menu button. The activity keeps no category state of
 * its own. A row tap goes to the view model. The list, single-row updates, errors, warnings and
 * the success check mark all come back through LiveData observers, which are registered in
 * onCreate before viewModel.init() is called. A progress bar stays visible until either the first
 * list or an error event arrives.
 */
package im.grouvi.app.modules.settings.manageCategories

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import im.grouvi.app.R
import im.grouvi.app.helpers.Helper
import im.grouvi.app.ui.activities.ToolbarActivity
import im.grouvi.app.ui.dialogs.AlertDialogFragment

class ManageCategoriesActivity : ToolbarActivity(), PostCategoriesAdapter.Listener {
    override fun onPreCreate() {
        // Scoped to this activity through ViewModelProviders, so the same view model instance is
        // returned after a configuration change.
        viewModel = ViewModelProviders.of(this).get(ManageCategoriesViewModel::class.java)
    }

    private lateinit var viewModel: ManageCategoriesViewModel
    private lateinit var adapter: PostCategoriesAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings_manage_categories)
        setToolbarTitle(R.string.settings_admin_posts_manage_categories)

        adapter = PostCategoriesAdapter(this)
        with(findViewById<RecyclerView>(R.id.recycler_view)) {
            layoutManager = LinearLayoutManager(this@ManageCategoriesActivity)
            // Inside with(), a bare adapter would mean the RecyclerView's own property, so the
            // activity's field is named explicitly.
            adapter = this@ManageCategoriesActivity.adapter
        }
        findViewById<ProgressBar>(R.id.progress_bar).visibility = View.VISIBLE

        with(viewModel) {
            itemsLiveData.observe(this@ManageCategoriesActivity, Observer {
                // A null list is ignored and leaves the progress bar showing.
                it?.let {
                    findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
                    adapter.postCategories = it
                    adapter.notifyDataSetChanged()
                }
            })
            showErrorLiveEvent.observe(this@ManageCategoriesActivity, Observer {
                findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE

                // The progress bar is hidden even for a null event; a non-null string resource id
                // replaces the whole list with the info text.
                it?.let {
                    findViewById<RecyclerView>(R.id.recycler_view).visibility = View.GONE

                    with(findViewById<TextView>(R.id.info_text)) {
                        text = getString(it)
                        visibility = View.VISIBLE
                    }
                }
            })
            showWarningLiveEvent.observe(this@ManageCategoriesActivity, Observer {
                it?.let {
                    AlertDialogFragment.newAlertMessage(it).show(supportFragmentManager, "error_alert")
                }
            })
            showCheckMarkLiveEvent.observe(this@ManageCategoriesActivity, Observer {
                Helper.showSuccessCheckMark()
            })
            // Receives a (position, isChecked) pair, for example (2, true): only entry 2 of the
            // adapter's list is marked active, and only that row is rebound.
            itemUpdatedLiveEvent.observe(this@ManageCategoriesActivity, Observer {
                it?.let {
                    val (position, isChecked) = it
                    adapter.postCategories[position].active = isChecked
                    adapter.notifyItemChanged(it.first)
                }
            })
        }

        viewModel.init()
    }

    /**
     * The row's state is not changed here; it changes only when the view model answers through
     * itemUpdatedLiveEvent.
     */
    override fun onToggleStatus(position: Int) {
        viewModel.toggleCategory(position)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_manage_post_categories, menu)

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        return when (menuItem.itemId) {
            // Returns true to mark the item as handled; other items fall through to the base
            // class.
            R.id.ok_button -> {
                viewModel.saveChanges()
                true
            }
            else -> super.onOptionsItemSelected(menuItem)
        }
    }
}
