/*
 * Search mode of the post list. It uses the same ManagePostsViewModel and ManagePostsAdapter as
 * ManagePostsActivity, with init(true) and a query typed into a SearchView that opens expanded in
 * the toolbar. Each trimmed text change goes to setQuery. The view model answers with the same
 * events as on the plain list: clear, items, end of the spinner, an error, or a post to open.
 * There is no progress bar; loading shows only as the adapter's spinner row.
 */
package im.grouvi.app.modules.settings.managePosts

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
import im.grouvi.app.entity.Action
import im.grouvi.app.entity.ActionMenuItem
import im.grouvi.app.ui.activities.PostActivity
import im.grouvi.app.ui.activities.ToolbarActivity
import im.grouvi.app.ui.fragments.BottomContextMenuFragmentNew
import kotlinx.android.synthetic.main.activity_search_items.*

/**
 * Searches the app's posts as the user types. Rows behave as in ManagePostsActivity, and
 * collapsing the search field closes the screen.
 */
class ManagePostsSearchActivity : ToolbarActivity() {
    private lateinit var viewModel: ManagePostsViewModel
    private lateinit var adapter: ManagePostsAdapter

    override fun onPreCreate() {
        viewModel = ViewModelProviders.of(this).get(ManagePostsViewModel::class.java)
        viewModel.init(true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_items)

        adapter = ManagePostsAdapter(object : ManagePostsAdapter.Listener {
            override fun onItemClick(position: Int) {
                // The menu keeps the position from when it opened, and Delete calls the view
                // model's deleteGroup with that position.
                BottomContextMenuFragmentNew.show(this@ManagePostsSearchActivity, listOf(
                        ActionMenuItem(Action.ViewPost) { viewModel.viewPost(position) },
                        ActionMenuItem(Action.Delete) { viewModel.deleteGroup(position) }))
            }

            override fun onBottomReached() {
                viewModel.loadMore()
            }
        })

        recycler_view.adapter = adapter
        recycler_view.layoutManager = LinearLayoutManager(this)

        // Null is ignored. Otherwise the adapter gets its own copy and redraws all rows.
        viewModel.itemsLiveData.observe(this, Observer { items ->
            if (items != null) {
                recycler_view.visibility = View.VISIBLE
                adapter.items = items.toList()
                adapter.notifyDataSetChanged()
            }
        })

        // Null posts are skipped.
        viewModel.openPostLiveEvent.observe(this, Observer { post -> post?.let { PostActivity.start(this, it) } })

        viewModel.hideListLoadingSpinnerLiveEvent.observe(this, Observer {
            adapter.showLoadingSpinner = false
            adapter.notifyDataSetChanged()
        })

        viewModel.clearListLiveEvent.observe(this, Observer {
            adapter.items = listOf()
            adapter.showLoadingSpinner = true
            adapter.notifyDataSetChanged()
        })

        viewModel.showErrorLiveEvent.observe(this, Observer { error ->
            if (error != null) {
                recycler_view.visibility = View.GONE
                info_text.text = getString(error)
                info_text.visibility = View.VISIBLE
            }
        })

        // The list returns at once with the rows the adapter already holds. The message text stays
        // set but hidden.
        viewModel.hideErrorLiveEvent.observe(this, Observer {
            info_text.visibility = View.GONE
            recycler_view.visibility = View.VISIBLE
        })
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, so the results refresh when the user returns from
        // PostActivity.
        viewModel.reloadList()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.search_users, menu)
        val searchItem = menu.findItem(R.id.search_button)
        val searchView = searchItem.actionView as SearchView
        // Lets the search field fill the toolbar.
        searchView.maxWidth = Int.MAX_VALUE
        searchView.queryHint = App.s(R.string.main_posts_search_placeholder)
        // Keeps the keyboard from opening a full-screen editor in landscape.
        searchView.imeOptions = searchView.imeOptions or EditorInfo.IME_FLAG_NO_EXTRACT_UI
        // Opens the field at once, so typing can start right away.
        searchItem.expandActionView()

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // false leaves submitting to SearchView, since results already follow each change.
            override fun onQueryTextSubmit(query: String): Boolean = false

            // Every change starts the search again from the first page.
            override fun onQueryTextChange(newText: String): Boolean {
                // The text is trimmed, so " news" and "news " send the same query, and a field of
                // only spaces sends an empty one.
                viewModel.setQuery(newText.trim())
                return true
            }
        })

        searchItem.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionExpand(item: MenuItem?): Boolean = true

            // Collapsing closes the screen through onBackPressed. Returning false refuses the
            // collapse itself, so the field stays open as the activity goes.
            override fun onMenuItemActionCollapse(item: MenuItem?): Boolean {
                onBackPressed()
                return false
            }
        })
        // true lets the menu show; super is not called here.
        return true
    }
}
