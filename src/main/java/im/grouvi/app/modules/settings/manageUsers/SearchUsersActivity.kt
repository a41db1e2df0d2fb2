/*
 * Shows a searchable, paged list of users and lets an action menu be opened for any of them.
 * onPreCreate obtains ManageUsersViewModel and calls init(true), and onCreate then builds the
 * adapter and subscribes to the view model's live data. Data flows one way. Text typed in the
 * toolbar's SearchView is sent to setQuery, and the view model answers through itemsLiveData and
 * its events, which refill the adapter, toggle its loading spinner or swap the list for an error
 * text. onResume asks for a fresh list each time the screen returns.
 */
package im.grouvi.app.modules.settings.manageUsers

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.annotation.StringRes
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
import im.grouvi.app.ui.fragments.BottomContextMenuFragmentNew

import kotlinx.android.synthetic.main.activity_search_items.*

class SearchUsersActivity : ToolbarActivity()
{
    private lateinit var adapter: ManageUsersAdapter
    private lateinit var viewModel: ManageUsersViewModel

    override fun onPreCreate()
    {
        viewModel = ViewModelProviders.of(this).get(ManageUsersViewModel::class.java)
        viewModel.init(true)
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_search_items)

        adapter = ManageUsersAdapter(object : ManageUsersAdapter.Listener
        {
            // Called when the list is scrolled to its end, so the next page is requested from the
            // view model.
            override fun onBottomReached()
            {
                viewModel.loadMore()
            }

            override fun onItemClick(position: Int)
            {
                // The view model builds the menu entries for the tapped row from its position.
                BottomContextMenuFragmentNew.show(this@SearchUsersActivity, viewModel.getMenuItems(position))
            }
        })

        recycler_view.adapter = adapter
        recycler_view.layoutManager = LinearLayoutManager(this)

        // Each emission replaces the adapter's rows with a mutable copy and makes the list visible
        // again. A null value is ignored.
        viewModel.itemsLiveData.observe(this,
            Observer<List<ManageUsersModule.UserItem>> {
                it?.let {
                    recycler_view.visibility = View.VISIBLE
                    adapter.items = it.toMutableList()
                    adapter.notifyDataSetChanged()
                }
            })

        viewModel.openProfileLiveEvent.observe(this, Observer { userId ->
            ProfileActivity.start(this@SearchUsersActivity, userId = userId)
        })

        viewModel.hideListLoadingSpinnerLiveEvent.observe(this, Observer {
            adapter.showLoadingSpinner = false
            adapter.notifyDataSetChanged()
        })

        // The rows are emptied and the spinner is shown until hideListLoadingSpinnerLiveEvent
        // turns it off.
        viewModel.clearListLiveEvent.observe(this, Observer {
            adapter.items = mutableListOf()
            adapter.showLoadingSpinner = true
            adapter.notifyDataSetChanged()
        })

        // On an error the list is hidden and the message from the given string resource is shown
        // in its place. hideErrorLiveEvent reverses this.
        viewModel.showErrorLiveEvent.observe(this, Observer {
            it?.let { stringRes ->
                recycler_view.visibility = View.GONE
                info_text.text = getString(stringRes)
                info_text.visibility = View.VISIBLE
            }
        })

        viewModel.hideErrorLiveEvent.observe(this, Observer {
            info_text.visibility = View.GONE
            recycler_view.visibility = View.VISIBLE
        })
    }

    override fun onResume()
    {
        super.onResume()
        // The list is reloaded on every resume, not only on first start.
        viewModel.reloadList()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean
    {
        menuInflater.inflate(R.menu.search_users, menu)
        configureSearchMenu(menu, R.string.settings_admin_add_user_search_placeholder)
        return true
    }

    private fun configureSearchMenu(menu: Menu, @StringRes hint: Int)
    {
        val searchItem: MenuItem = menu.findItem(R.id.search_button)
        val searchMenu = searchItem.actionView as SearchView
        // Without this the SearchView keeps its default maximum width and does not fill the
        // toolbar.
        searchMenu.maxWidth = Int.MAX_VALUE

        searchMenu.queryHint = App.s(hint)
        // Stops the keyboard from opening its full-screen extract editor, for example in
        // landscape.
        searchMenu.imeOptions = searchMenu.imeOptions or EditorInfo.IME_FLAG_NO_EXTRACT_UI

        // The search field starts expanded, so typing can begin at once.
        searchItem.expandActionView()

        searchMenu.setOnQueryTextListener(object : SearchView.OnQueryTextListener
        {
            // Returning false leaves submit to SearchView's default handling. Searching is driven
            // only by text changes.
            override fun onQueryTextSubmit(query: String): Boolean = false

            override fun onQueryTextChange(newQuery: String): Boolean
            {
                // Every change sends the trimmed text, so "  ann " becomes "ann".
                viewModel.setQuery(newQuery.trim())
                return true
            }
        })

        searchItem.setOnActionExpandListener(object : MenuItem.OnActionExpandListener
        {
            override fun onMenuItemActionExpand(item: MenuItem?) = true
            override fun onMenuItemActionCollapse(item: MenuItem?): Boolean
            {
                // Collapsing the search field backs out of the activity. Returning false refuses
                // the collapse itself.
                onBackPressed()
                return false
            }
        })
    }

}
