/*
 * Shows channels in a list through GroupShareAdapter, passes picks to the host activity (which
 * must implement Listener), and offers a search menu item that swaps a search fragment into
 * R.id.search_wrapper while it is expanded. The query field is the shared state: null means search
 * is closed, and a non-null string means it is open and holds the current text. The query is kept
 * in the saved state and reopens the search view when the menu is built. Subclasses supply the
 * search fragment, and may start loading in initSubscriptions, which runs once the adapter and
 * list exist.
 */
package im.grouvi.app.ui.fragments

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import com.rey.material.widget.ProgressView
import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.adapters.GroupShareAdapter
import im.grouvi.app.entity.Channel
import im.grouvi.app.entity.User
import im.grouvi.app.ui.dialogs.AlertDialogFragment

abstract class ShareBaseFragment : AppFragment(), GroupShareAdapter.Listener {
    companion object {
        private const val keyQuery = "query"
        private const val searchFragmentTag = "search_fragment"
    }

    protected lateinit var adapter: GroupShareAdapter
    protected lateinit var recyclerView: RecyclerView
    private lateinit var progressView: ProgressView
    private var listener: Listener? = null
    /**
     * Set to "" when search expands and to each new text after that; while it is null, text events
     * are not forwarded to the search fragment.
     */
    var query: String? = null
    protected var channels: MutableList<Channel> = mutableListOf()

    /**
     * Looked up by tag on every read, so it stays non-null for about 100 ms after a collapse,
     * until the posted remove commits.
     */
    val searchFragment: BaseSearchFragment?
        get() = fragmentManager?.findFragmentByTag(searchFragmentTag) as? BaseSearchFragment

    /**
     * The search item can only show in SINGLE_SELECT_WITH_SEARCH mode.
     */
    private val searchable: Boolean get() {
        return adapter.mode == GroupShareAdapter.Mode.SINGLE_SELECT_WITH_SEARCH
    }

    interface Listener {
        fun onItemClick(channel: Channel)
        fun onUserClick(user: User)
        fun onFragmentViewCreated(fragment: ShareBaseFragment)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(keyQuery, query)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Null on a first start, which leaves search closed; otherwise configureSearchMenu reopens
        // the search view with this text.
        query = savedInstanceState?.getString(keyQuery)
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)

        // The host must implement Listener or this cast throws; a null context just leaves the
        // listener null.
        this.listener = context as Listener?
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.activity_share_recycler_view, container, false)

        progressView = view.findViewById(kg.jia.R.id.progress_bar)
        // Reset on every view creation, so a recreated view starts with an empty list.
        channels = mutableListOf()
        adapter = GroupShareAdapter(this)
        recyclerView = view.findViewById(kg.jia.R.id.recycler_view)
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(activity)

        // Runs after adapter and recyclerView are assigned, so overrides can use both.
        initSubscriptions()

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // By now the adapter exists, so the host may safely call setAdapterMode from this
        // callback.
        listener?.onFragmentViewCreated(this)
    }

    override fun onItemClick(channel: Channel) {
        listener?.onItemClick(channel)
    }

    override fun onLimitReached() {
        (AlertDialogFragment.newAlertMessage(R.string.share_you_can_send_to))
                .show((activity as? AppCompatActivity)?.supportFragmentManager, "alert_message")
    }

    /**
     * Needs onCreateView to have run, since adapter is lateinit; the mode also decides whether
     * search is offered.
     */
    fun setAdapterMode(mode: GroupShareAdapter.Mode) {
        adapter.mode = mode
    }

    /**
     * The progress view and the list are shown one at a time, never both.
     */
    protected fun showProgressBar() {
        progressView.visibility = View.VISIBLE
        recyclerView.visibility = View.GONE
    }

    protected fun hideProgressBar() {
        progressView.visibility = View.GONE
        recyclerView.visibility = View.VISIBLE
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.share, menu)
        configureSearchMenu(menu, R.string.main_groups_search_placeholder)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)

        // searchMode is true while a search fragment is attached, which hides the search item.
        syncMenu(menu, searchFragment != null)
    }

    /**
     * Example: in SINGLE_SELECT_WITH_SEARCH mode with no search fragment, the item shows; once
     * search opens, syncMenu(menu, true) hides it.
     */
    protected open fun syncMenu(menu: Menu, searchMode: Boolean) {
        val searchMenu = menu.findItem(R.id.action_search)
        searchMenu.isVisible = searchable && !searchMode
    }

    private fun configureSearchMenu(menu: Menu, hint: Int) {
        val searchMenu = menu.findItem(R.id.action_search)
        val searchView = searchMenu.actionView as SearchView
        searchView.queryHint = App.s(hint)

        // The unlimited width lets the expanded view fill the toolbar; NO_EXTRACT_UI stops the
        // keyboard from opening a full-screen editor.
        searchView.maxWidth = Integer.MAX_VALUE
        searchView.imeOptions = searchView.imeOptions or EditorInfo.IME_FLAG_NO_EXTRACT_UI
        // The expand listener is only attached below, so this restore neither resets query to ""
        // nor adds a search fragment.
        if (query != null) {
            searchMenu.expandActionView()
            searchView.setQuery(query, false)
        }
        searchMenu.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionExpand(menuItem: MenuItem?): Boolean {
                // Marks search as open, so onQueryTextChange starts forwarding text.
                query = ""

                if (searchFragment == null) {
                    val fragmentManager = fragmentManager
                    // The tag is what the searchFragment getter finds it by. Committed now, so that text
                    // typed as soon as the search opens finds it and reaches its view model.
                    fragmentManager?.beginTransaction()?.replace(R.id.search_wrapper, getSearchFragmentInstance(), searchFragmentTag)?.commitNow()
                    syncMenu(menu, true)
                }
                return true
            }

            override fun onMenuItemActionCollapse(menuItem: MenuItem?): Boolean {
                if (query != null) {
                    // Back to null, so later text events are ignored.
                    query = null
                }
                // remove displayed fragment
                Handler().postDelayed({
                    // Read when the delayed task runs, not when the collapse happens.
                    val searchFragment = searchFragment
                    if (searchFragment != null) {
                        fragmentManager?.beginTransaction()?.remove(searchFragment)?.commit()
                    }
                }, 100)

                // Shows the search item again at once, even though the fragment is only removed
                // about 100 ms later.
                syncMenu(menu, false)
                return true
            }

        })
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(s: String): Boolean {
                // Returning false lets SearchView carry out its default submit handling.
                return false
            }

            override fun onQueryTextChange(s: String): Boolean {
                // Example: with query "" and s "ab", query becomes "ab" and is forwarded; the same
                // text again, or any text while query is null, is dropped.
                if (query != null && s != query) {
                    query = s
                    searchFragment?.onQueryChanged(s)
                }

                return false
            }
        })

        searchView.setOnQueryTextFocusChangeListener(object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                val searchFragment = searchFragment
                // Collapses only when focus leaves and the search fragment reports no content, so
                // results already on screen keep search open.
                if (searchFragment != null && !hasFocus && searchFragment.isEmpty()) {
                    searchMenu.collapseActionView()
                }
            }
        })
    }

    /**
     * Does nothing by default.
     */
    protected open fun initSubscriptions() {}

    /**
     * Called on each expand when no search fragment is attached; the result is added under
     * searchFragmentTag.
     */
    abstract fun getSearchFragmentInstance(): BaseSearchFragment
}
