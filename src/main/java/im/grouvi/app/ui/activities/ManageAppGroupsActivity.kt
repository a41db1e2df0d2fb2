/*
 * Shows a searchable list of channels backed by ManageAppGroupsViewModel, which holds the rows,
 * the search query and an optional info message. onCreate connects the adapter and RecyclerView to
 * the view model and observes its live events to redraw rows, toggle the message and open a
 * channel's chat. onCreateOptionsMenu sets up the toolbar search and treats viewModel.query as the
 * search state: null when closed, a string (possibly "") when open.
 */
package im.grouvi.app.ui.activities

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView

import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.adapters.ManageAppGroupsAdapter
import im.grouvi.app.viewmodels.ManageAppGroupsViewModel

class ManageAppGroupsActivity : ToolbarActivity() {
    private lateinit var adapter: ManageAppGroupsAdapter
    private lateinit var recyclerView: RecyclerView
    private lateinit var infoTextView: TextView
    private lateinit var viewModel: ManageAppGroupsViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_manage_app_items)
        setToolbarTitle(R.string.settings_admin_groups_recommended)

        viewModel = ViewModelProviders.of(this).get(ManageAppGroupsViewModel::class.java)

        adapter = ManageAppGroupsAdapter(viewModel)
        viewModel.init()

        recyclerView = findViewById(kg.jia.R.id.recycler_view)
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(this)

        infoTextView = findViewById(kg.jia.R.id.info_text)
        // Applies the info state once at startup, before the first info event.
        syncInfoText()

        // A channel-list event redraws the whole list rather than individual rows.
        viewModel.channelsLiveEvent.observe(this, Observer {
            adapter.notifyDataSetChanged()
        })

        viewModel.infoTextLiveEvent.observe(this, Observer {
            syncInfoText()
        })

        viewModel.openChannelLiveEvent.observe(this, Observer {
            // Opens the chat screen for the emitted channel.
            AbstractChatActivity.start(this@ManageAppGroupsActivity, withChannel = it)
        })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.manage_app_items, menu)

        val menuItem = menu.findItem(R.id.search)
        val searchView: SearchView = menuItem.actionView as SearchView
        searchView.queryHint = App.s(R.string.settings_admin_manage_groups_search_placeholder)
        // The unlimited maximum width lets the search field fill the toolbar when expanded.
        searchView.maxWidth = Integer.MAX_VALUE
        // Stops the keyboard from taking over the screen with an extract editor in landscape.
        searchView.imeOptions = searchView.imeOptions or EditorInfo.IME_FLAG_NO_EXTRACT_UI

        // An existing query is restored before any listener is attached, so expanding here neither
        // overwrites it with "" nor is reported as a text change.
        val query = viewModel.query
        if (query != null) {
            menuItem.expandActionView()
            searchView.setQuery(query, false)
        }

        menuItem.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionExpand(menuItem: MenuItem?): Boolean {
                // Entering search starts with an empty query, which marks search as open.
                viewModel.query = ""

                return true
            }

            override fun onMenuItemActionCollapse(menuItem: MenuItem?): Boolean {
                if (viewModel.query != null) {
                    viewModel.query = null
                }

                return true
            }
        })

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }

            override fun onQueryTextChange(query: String): Boolean {
                val prevQuery = viewModel.query

                // Typing updates the query only when search is open and the text differs, e.g. ""
                // to "news"; while the query is null, text changes are ignored.
                if (prevQuery != null && query != prevQuery) {
                    viewModel.query = query
                }

                return false
            }
        })

        searchView.setOnQueryTextFocusChangeListener(object : View.OnFocusChangeListener {
            override fun onFocusChange(view: View?, hasFocus: Boolean) {
                // Losing focus with no matching channels collapses the search, and the collapse
                // listener then clears the query to null.
                if (!hasFocus && viewModel.searchChannels.isEmpty()) {
                    menuItem.collapseActionView()
                }
            }
        })

        return true
    }

    /**
     * Shows the message and hides the list when infoText holds a string resource id, otherwise
     * hides the message and shows the list.
     */
    private fun syncInfoText() {
        val infoTextResId = viewModel.infoText

        if (infoTextResId != null) {
            infoTextView.text = App.s(infoTextResId)
            infoTextView.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
        } else {
            infoTextView.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
        }
    }
}
