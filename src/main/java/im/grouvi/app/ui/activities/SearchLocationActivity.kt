/*
 * Lets the user type a place name, fetches matching locations from the API and returns the one
 * they pick to the calling activity. onCreateOptionsMenu wires the toolbar SearchView so that each
 * text change or submit clears the adapter and calls searchLocations. searchLocations keeps only
 * the latest request alive through currentSubscription. Its callback either fills the adapter and
 * shows the list, or shows the no-results text. A tap on a row comes back through onLocationClick,
 * which sets the result and finishes.
 */
package im.grouvi.app.ui.activities

import android.app.Activity
import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import im.grouvi.app.R
import im.grouvi.app.adapters.SearchLocationAdapter
import im.grouvi.app.backend.ApiClient
import im.grouvi.app.backend.ApiSubscriberNew
import im.grouvi.app.core.subscribeAsync
import im.grouvi.app.entity.LocationName

import rx.Subscription

class SearchLocationActivity : ToolbarActivity(), SearchLocationAdapter.Listener {

    private lateinit var adapter: SearchLocationAdapter
    private lateinit var recyclerView: RecyclerView
    private lateinit var noResultsTextView: TextView
    private lateinit var searchProgressBar: View
    private lateinit var searchView: SearchView
    /**
     * Handle of the request in flight, kept so the next search or onDestroy can cancel it.
     */
    private var currentSubscription: Subscription? = null
    private var searchQuery: String? = null

    companion object {
        fun createIntent(context: Context): Intent = Intent(context, SearchLocationActivity::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_recycler_view)

        recyclerView = findViewById(R.id.recycler_view)
        noResultsTextView = findViewById(R.id.no_results_text_view)
        searchProgressBar = findViewById(R.id.progress_bar)

        adapter = SearchLocationAdapter(this)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter

        noResultsTextView.visibility = View.GONE
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.search_locations, menu)

        val searchMenuItem = menu.findItem(R.id.search_button)

        searchView = searchMenuItem.actionView as SearchView
        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        searchView.setSearchableInfo(searchManager.getSearchableInfo(componentName))
        searchView.queryHint = getString(R.string.main_groups_create_group_select_audience_locality_search_placeholder)
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // An empty submit is ignored. Returning false leaves the SearchView's own submit
            // handling in place.
            override fun onQueryTextSubmit(query: String): Boolean {
                if (!TextUtils.isEmpty(query)) {
                    searchQuery = query
                    adapter.clear()
                    searchLocations(query)
                }
                return false
            }

            // Every keystroke clears the old results and hides the no-results text first. Empty
            // text only hides the list and sends no request.
            override fun onQueryTextChange(query: String): Boolean {
                noResultsTextView.visibility = View.GONE
                adapter.clear()

                if (TextUtils.isEmpty(query)) {
                    recyclerView.visibility = View.GONE
                } else {
                    searchQuery = query
                    searchLocations(query)
                }
                return false
            }
        })

        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val menuItem = menu.findItem(R.id.search_button)
        val searchView = menuItem.actionView as SearchView
        menu.findItem(R.id.search_button)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        searchView.maxWidth = Integer.MAX_VALUE
        searchView.onActionViewExpanded()
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * Shows the progress bar, cancels any earlier request and starts a new one on the API client.
     */
    private fun searchLocations(query: String) {
        searchProgressBar.visibility = View.VISIBLE

        // Cancelling first means a slower, older reply cannot add its rows after the newer query's
        // rows in the adapter.
        currentSubscription?.unsubscribe()

        val subscription = ApiClient.service.getLocations(query).subscribeAsync(object : ApiSubscriberNew<List<LocationName>>() {
            override fun onSuccess(result: List<LocationName>) {
                // An empty reply only shows the no-results text and leaves the list's visibility
                // as it was.
                if (result.isEmpty()) {
                    noResultsTextView.visibility = View.VISIBLE
                } else {
                    adapter.addLocations(result)
                    recyclerView.visibility = View.VISIBLE
                }
            }

            // Runs after the request ends, so the progress bar hides after both success and error.
            override fun onFinish() {
                super.onFinish()
                searchProgressBar.visibility = View.GONE
            }
        })

        currentSubscription = subscription
    }

    override fun onDestroy() {
        // Cancels the pending request so its callback does not touch this screen's views after it
        // is destroyed.
        currentSubscription?.unsubscribe()
        super.onDestroy()
    }

    /**
     * The chosen id goes back under the "location_id" extra with RESULT_OK, and may be null.
     */
    override fun onLocationClick(locationId: String?) {
        val intent = Intent()
        intent.putExtra("location_id", locationId)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }
}
