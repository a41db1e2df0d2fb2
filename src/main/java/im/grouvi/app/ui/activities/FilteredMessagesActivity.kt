/*
 * An abstract search screen over chat messages: it shows a list of filters until a query or filter
 * is chosen, then a message list, or an info text in place of both. A subclass must assign
 * viewModel before onPreCreate runs, because that method builds both adapters from it. In onCreate
 * the activity subscribes to the view model's live events, and most of the handlers refresh the
 * adapter and call syncUI, which decides which of the three views is visible. The search view only
 * exists after onCreateOptionsMenu, and its text changes flow into viewModel.query through the
 * query property.
 */
package im.grouvi.app.ui.activities

import android.arch.lifecycle.Observer
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.TextView

import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.adapters.FilteredMessagesAdapter
import im.grouvi.app.adapters.MessagesAdapter
import im.grouvi.app.adapters.SearchMessageFiltersAdapter
import im.grouvi.app.entity.ChatItem
import im.grouvi.app.entity.ContentMessage
import im.grouvi.app.ui.extensions.MessageView
import im.grouvi.app.ui.fragments.BottomContextMenuFragmentNew
import im.grouvi.app.viewmodels.AbstractMessagesViewModel
import im.grouvi.app.viewmodels.BaseSearchMessagesViewModel
import im.grouvi.app.viewmodels.ChatTarget
import im.grouvi.app.viewmodels.FilteredMessagesViewModel

abstract class FilteredMessagesActivity : AbstractMessagesActivity() {

    private lateinit var adapter: FilteredMessagesAdapter
    private lateinit var filterAdapter: SearchMessageFiltersAdapter
    lateinit var viewModel: BaseSearchMessagesViewModel
    private lateinit var searchView: SearchView

    private lateinit var rootView: View
    private lateinit var filterRecyclerView: RecyclerView
    private lateinit var chatLayout: FrameLayout
    private lateinit var infoTextView: TextView

    /**
     * Holds no state of its own: reads and writes go straight to the view model.
     */
    var query: String
        get() = viewModel.query
        set(value) {
            viewModel.query = value
        }

    protected open fun onMessageClick(it: ContentMessage) {
        AbstractChatActivity.start(this, null, viewModel.channel, null, it.serial)
    }

    override fun onPreCreate() {
        // Both casts throw ClassCastException unless the view model is a FilteredMessagesViewModel
        // and the subclass implements ChatItem.ViewListener.
        adapter = FilteredMessagesAdapter(viewModel as FilteredMessagesViewModel, this as ChatItem.ViewListener)
        filterAdapter = SearchMessageFiltersAdapter(viewModel)
        // The adapters are created before the base call, so messagesAdapter, which returns the
        // lateinit adapter, is ready if it is read there.
        super.onPreCreate()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        filterRecyclerView = findViewById(R.id.filter_items_recyclerview)
        chatLayout = findViewById(R.id.partial_chat_layout)
        infoTextView = findViewById(kg.jia.R.id.info_text)
        rootView = findViewById(R.id.content_wrapper)

        filterRecyclerView.adapter = filterAdapter
        filterRecyclerView.layoutManager = LinearLayoutManager(this)

        hideKeyboardOnTouch(rootView)

        viewModel.itemsLiveEvent.observe(this, Observer {
            adapter.notifyDataSetChanged()
            syncUI()
        })

        // New items are inserted at the top. For example, a count of 3 marks positions 0 to 2 as
        // inserted.
        viewModel.itemsInsertedLiveEvent.observe(this, Observer {
            it?.let {
                adapter.notifyItemRangeInserted(0, it)
                syncUI()
            }
        })

        viewModel.infoTextLiveEvent.observe(this, Observer {
            syncUI()
        })

        viewModel.messageClickLiveEvent.observe(this, Observer {
            it?.let {
                onMessageClick(it)
            }
        })

        viewModel.hideKeyboardLiveEvent.observe(this, Observer {
            clearFocusFromSearch()
        })

        // The event carries an adapter position. Unlike the other handlers, this one does not call
        // syncUI.
        viewModel.deleteMessageLiveEvent.observe(this, Observer {
            it?.let {
                adapter.notifyItemRemoved(it)
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // searchView is only assigned once the options menu is created, so the check avoids
        // reading it before then.
        if (viewModel.items.isNotEmpty() && ::searchView.isInitialized) {
            searchView.clearFocus()
        }
    }

    /**
     * Back unwinds one layer at a time: first the query, then the selected filter, then the screen
     * itself. setQuery("", true) also fires onQueryTextChange, which resets viewModel.query to an
     * empty string.
     */
    override fun onBackPressed() {
        val query = searchView.query
        if (query.isNotEmpty()) {
            searchView.setQuery("", true)
            syncUI()
        } else if (viewModel.selectedFilter != null) {
            viewModel.selectedFilter = null
            viewModel.infoText = null
            syncUI()
        } else {
            super.onBackPressed()
        }
    }

    override val messagesViewModel: AbstractMessagesViewModel
        get() = viewModel

    override val messagesAdapter: MessagesAdapter
        get() = adapter

    /**
     * Kept so the menu's dismiss callback can remove the highlight from the pressed message view.
     */
    private var clickedView: View? = null

    override fun onMessageLongClick(view: View, message: ContentMessage) {
        clickedView = view
        BottomContextMenuFragmentNew.show(this, viewModel.getMenuItems(message)) {
            (clickedView as? MessageView)?.removeHighlight()
            clickedView = null
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.search_messages, menu)
        configureSearchMenu(menu, R.string.chat_search_placeholder)
        return true
    }

    private fun configureSearchMenu(menu: Menu, hintRes: Int) {
        val item = menu.findItem(R.id.search_button)
        searchView = item.actionView as SearchView
        // Lets the expanded search field take the full toolbar width.
        searchView.maxWidth = Int.MAX_VALUE
        searchView.queryHint = App.s(hintRes)
        // Stops the input method from switching to its full-screen extracted editor.
        searchView.imeOptions = searchView.imeOptions or EditorInfo.IME_FLAG_NO_EXTRACT_UI
        item.expandActionView()
        // Restores a query that the view model still holds, without submitting it, and shows the
        // matching views.
        if (query.isNotBlank()) {
            item.expandActionView()
            searchView.setQuery(query, false)
            syncUI()
        }
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String): Boolean {
                val trimmed = newText.trim()
                // Text is trimmed first, so typing " hi " stores "hi". The comparison skips the
                // setter when an edit only changes surrounding whitespace.
                if (trimmed != query) {
                    query = trimmed
                }
                return true
            }

            override fun onQueryTextSubmit(query: String?) = false
        })
        item.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionExpand(item: MenuItem?): Boolean = true
            // Collapsing acts like a back press. Returning false keeps the action view expanded.
            override fun onMenuItemActionCollapse(item: MenuItem?): Boolean {
                onBackPressed()
                return false
            }
        })
    }

    protected fun clearFocusFromSearch() {
        searchView.clearFocus()
        // Focus is moved to the root so that the search field does not take it back.
        rootView.requestFocus()
    }

    override fun goToMessage(channelId: Long, target: ChatTarget) {
        AbstractChatActivity.start(this, null, null, channelId, target.serial)
    }

    override val contentResourceId: Int
        get() = R.layout.activity_search_messages

    /**
     * Three states are handled here. A non-null infoText shows only the text. Otherwise, an empty
     * query with no filter shows the filter list; for example, a query of "a" hides the filters
     * and shows the chat layout instead.
     */
    private fun syncUI() {
        if (viewModel.infoText != null) {
            viewModel.infoText?.let {
                infoTextView.text = App.s(it)
            }
            infoTextView.visibility = View.VISIBLE
            filterRecyclerView.visibility = View.GONE
            chatLayout.visibility = View.GONE
        } else {
            infoTextView.visibility = View.GONE
            filterRecyclerView.visibility = if (query.isNotEmpty() || viewModel.selectedFilter != null) View.GONE else View.VISIBLE
            chatLayout.visibility = if (query.isNotEmpty() || viewModel.selectedFilter != null) View.VISIBLE else View.GONE
        }
    }
}
