/*
 * Search screen for the user list. It gets the view model in search mode, renders its LiveData
 * into a RecyclerView and an info text, and sends clicks, toggles, reaching the bottom and typed
 * queries back to it. Every text change starts a fresh query, and every resume reloads the list,
 * so returning from a profile shows current data. The search field opens already expanded, and
 * collapsing it leaves the screen.
 */
package im.grouvi.app.modules.settings.manageAppAdmins

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.SearchView
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo

import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.ui.activities.ProfileActivity
import im.grouvi.app.ui.activities.ToolbarActivity
import kotlinx.android.synthetic.main.activity_search_items.*

class SearchAppAdminsActivity : ToolbarActivity() {

    private lateinit var viewModel: ManageAppAdminsViewModel

    private lateinit var adapter: ManageAppAdminsAdapter

    override fun onPreCreate() {
        // ViewModelProviders returns the same instance across configuration changes, and
        // init(true) relies on that to run module setup only once.
        viewModel = ViewModelProviders.of(this).get(ManageAppAdminsViewModel::class.java)

        viewModel.init(true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_search_items)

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

        viewModel.itemsLiveData.observe(this, Observer { userItems: List<ManageAppAdminsModule.AppUserItem>? ->
            if (userItems != null) {
                recycler_view.visibility = View.VISIBLE

                // The adapter gets a copy because the presenter keeps appending to the list it
                // passed.
                adapter.items = userItems.toMutableList()
                adapter.notifyDataSetChanged()
            }
        })

        viewModel.openProfileLiveEvent.observe(this, Observer { userId: Long? ->
            ProfileActivity.start(this, userId = userId)
        })

        viewModel.hideListLoadingSpinnerLiveEvent.observe(this, Observer {
            adapter.showLoadingSpinner = false
            adapter.notifyDataSetChanged()
        })

        viewModel.clearListLiveEvent.observe(this, Observer {
            // A new query empties the adapter and turns its loading spinner back on until the
            // presenter reports that every page is loaded.
            adapter.items = mutableListOf()
            adapter.showLoadingSpinner = true
            adapter.notifyDataSetChanged()
        })

        viewModel.showErrorLiveEvent.observe(this, Observer { error: Int? ->
            if (error != null) {
                // An error hides the list completely. hideError shows it again, and newly arrived
                // items also make it visible.
                recycler_view.visibility = View.GONE

                info_text.text = getString(error)
                info_text.visibility = View.VISIBLE
            }
        })

        viewModel.hideErrorLiveEvent.observe(this, Observer {
            info_text.visibility = View.GONE
            recycler_view.visibility = View.VISIBLE
        })
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, including the first one, and reloads while keeping the current
        // query.
        viewModel.reloadList()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.search_users, menu)

        configureSearchMenu(menu, R.string.settings_admin_add_user_search_placeholder)

        return true
    }

    private fun configureSearchMenu(menu: Menu, hint: Int) {
        val searchMenuItem = menu.findItem(R.id.search_button)

        val searchView = searchMenuItem.actionView as SearchView

        // Lets the search field span the whole toolbar. The flag below keeps the keyboard from
        // switching to a full-screen editor in landscape.
        searchView.maxWidth = Int.MAX_VALUE
        searchView.queryHint = App.s(hint)

        searchView.imeOptions = searchView.imeOptions or EditorInfo.IME_FLAG_NO_EXTRACT_UI

        searchMenuItem.expandActionView()

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String): Boolean {
                // Every change resets the list and queries again, including clearing the field to
                // empty. Because of the trim, typing extra spaces still triggers a new query with
                // the same text.
                val text = newText.trim()

                viewModel.setQuery(text)

                return true
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                // Returning false leaves submit handling to the SearchView's default behaviour.
                return false
            }
        })

        searchMenuItem.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionExpand(item: MenuItem?): Boolean {
                return true
            }

            override fun onMenuItemActionCollapse(item: MenuItem?): Boolean {
                // Collapsing the search field closes the screen, and returning false keeps the
                // action view from collapsing.
                this@SearchAppAdminsActivity.onBackPressed()

                return false
            }
        })
    }

}
