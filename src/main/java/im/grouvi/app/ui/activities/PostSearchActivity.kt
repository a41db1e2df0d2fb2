/*
 * Shows a post search screen. Each text change in the toolbar's search view is written into the
 * view model's query, and a recycler view lists the results through an adapter built on that same
 * view model. The activity watches two view model events: item updates refresh the list, and post
 * clicks open that post's screen. Collapsing the search view closes the activity.
 */
package im.grouvi.app.ui.activities

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.annotation.StringRes
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo

import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.adapters.PostSearchAdapter
import im.grouvi.app.viewmodels.PostSearchViewModel

class PostSearchActivity : ToolbarActivity() {
    private lateinit var viewModel: PostSearchViewModel
    private lateinit var adapter: PostSearchAdapter
    private lateinit var searchRecyclerView: RecyclerView
    /**
     * The property has no backing field; it reads and writes the view model's query. It cannot be
     * used before onPreCreate has set viewModel, or the lateinit access throws.
     */
    var query: String
        set(value) {
            viewModel.query = value
        }
        get() {
            return viewModel.query
        }

    override fun onPreCreate() {
        super.onPreCreate()
        // onCreate builds the adapter and observers from viewModel, so this must run before them.
        viewModel = ViewModelProviders.of(this).get(PostSearchViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_posts_filtered_list)

        // config root
        val root = findViewById<View>(R.id.content_wrapper)
        hideKeyboardOnTouch(root)

        // init search recyclerview
        searchRecyclerView = findViewById(kg.jia.R.id.posts_recyclerview)
        searchRecyclerView.layoutManager = LinearLayoutManager(this)
        adapter = PostSearchAdapter(viewModel)
        searchRecyclerView.adapter = adapter
        // Each event redraws the whole list, and the redraw is queued on the recycler view instead
        // of running inside the observer callback.
        viewModel.itemsLiveEvent.observe(this, Observer {
            searchRecyclerView.post {
                adapter.notifyDataSetChanged()
            }
        })
        viewModel.onPostClickLiveEvent.observe(this, Observer {
            // A null event is ignored.
            it?.let { post ->
                PostActivity.start(this, post)
            }
        })
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.explore, menu)
        configureSearchMenu(menu,  R.string.main_posts_search_placeholder)

        return true
    }

    private fun configureSearchMenu(
            menu: Menu,
            @StringRes hint: Int
    ) {
        val toolbarSearchView = menu.findItem(R.id.search)
        val searchView = toolbarSearchView.actionView as SearchView

        searchView.queryHint = App.s(hint)
        // The largest width lets the expanded search view fill the toolbar.
        searchView.maxWidth = Integer.MAX_VALUE
        // Adding this flag keeps the keyboard from switching to a full-screen text editor.
        searchView.imeOptions = searchView.imeOptions or EditorInfo.IME_FLAG_NO_EXTRACT_UI

        // default open and query
        toolbarSearchView.expandActionView()

        // A nonblank query kept in the view model is put back into the field without submitting
        // it.
        if(query.isNotBlank()) {
            toolbarSearchView.expandActionView()
            searchView.setQuery(query,false)
        }

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String): Boolean {
                // Only changed text is written, so the same text arriving again leaves the view
                // model alone.
                if (newText != query) {
                    query = newText
                }
                return true
            }

            // Returning false leaves submit to the search view's default handling, since results
            // already follow each text change.
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }
        })

        toolbarSearchView.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionExpand(item: MenuItem?): Boolean {
                return true
            }

            // The screen exists only while search is open, so collapsing it ends the activity.
            override fun onMenuItemActionCollapse(item: MenuItem?): Boolean {
                finish()
                return false
            }
        })
    }

    companion object {

        fun start(context: Context) {
            // No extras are passed, so a new screen starts with whatever query its view model
            // holds.
            val intent = Intent(context, PostSearchActivity::class.java)
            context.startActivity(intent)
        }
    }


}
