/*
 * Runs an explore screen with a search field in the toolbar and two lists. A blank query shows the
 * explore list, and any other query shows the search results instead. Subclasses supply where the
 * query is stored, and the field writes each edit into it. Collapsing the search field closes the
 * activity.
 */
package im.grouvi.app.ui.activities

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import im.grouvi.app.App
import im.grouvi.app.R

abstract class AbstractExploreActivity : SocketStateActivity() {
    /**
     * The search field's listener writes every text change into this property.
     */
    abstract var query: String

    protected lateinit var searchRecyclerView: RecyclerView
    protected lateinit var exploreRecyclerView: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_explore)

        searchRecyclerView = findViewById(kg.jia.R.id.posts_recyclerview)
        searchRecyclerView.layoutManager = LinearLayoutManager(this)

        exploreRecyclerView = findViewById(R.id.explore_items)
        exploreRecyclerView.layoutManager = LinearLayoutManager(this)

        hideKeyboardOnTouch(findViewById(R.id.content_wrapper))
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.explore, menu)
        configureSearchMenu(menu, R.string.search)
        return true
    }

    private fun configureSearchMenu(menu: Menu, hint: Int) {
        val searchItem = menu.findItem(R.id.search)
        val searchView = searchItem.actionView as SearchView
        searchView.queryHint = App.s(hint)
        // An unbounded width lets the field fill the toolbar.
        searchView.maxWidth = Int.MAX_VALUE
        // Stops the keyboard from switching to a full-screen editor, which it otherwise does in
        // landscape.
        searchView.imeOptions = searchView.imeOptions or EditorInfo.IME_FLAG_NO_EXTRACT_UI
        searchItem.expandActionView()

        if (query.isNotBlank()) {
            searchItem.expandActionView()
            searchView.setQuery(query, false)
            // Only a restored non-blank query triggers syncUI here; other visibility updates are
            // left to subclasses.
            syncUI()
        }

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Returning false leaves submit handling to SearchView's default behavior.
            override fun onQueryTextSubmit(query: String): Boolean = false

            override fun onQueryTextChange(newQuery: String): Boolean {
                // Inside this listener, query is the activity's property. The check skips calling
                // the setter when the text has not changed.
                if (newQuery != query) query = newQuery
                return true
            }
        })

        // Collapsing the search field closes the screen
        searchItem.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionExpand(menuItem: MenuItem?) = true

            // Returning false keeps the field expanded, while finish() closes the screen instead.
            override fun onMenuItemActionCollapse(menuItem: MenuItem?): Boolean {
                finish()
                return false
            }
        })
    }

    /**
     * Keeps exactly one of the two lists visible, chosen by whether the query is blank.
     */
    protected fun syncUI() {
        searchRecyclerView.visibility =
                if (query.isNotBlank()) View.VISIBLE
                else View.GONE

        exploreRecyclerView.visibility =
                if (query.isBlank()) View.VISIBLE
                else View.GONE
    }
}
