/*
 * Runs a screen with two lists: search results driven by GroupSearchViewModel, and an explore list
 * driven by GroupExploreViewModel. Each view model's live events drive its adapter refresh and
 * navigation. Search events open a chat, and explore events open BrowseActivity. The view models
 * are fetched in onPreCreate, so they exist before onCreate builds the adapters that read them.
 */
package im.grouvi.app.ui.activities

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration
import im.grouvi.app.adapters.GroupExploreAdapter
import im.grouvi.app.adapters.GroupSearchAdapter
import im.grouvi.app.viewmodels.GroupExploreViewModel
import im.grouvi.app.viewmodels.GroupSearchViewModel

class GroupExploreActivity : AbstractExploreActivity() {
    private lateinit var exploreViewModel: GroupExploreViewModel
    private lateinit var searchViewModel: GroupSearchViewModel
    private lateinit var exploreAdapter: GroupExploreAdapter
    private lateinit var searchAdapter: GroupSearchAdapter

    override fun onPreCreate() {
        super.onPreCreate()
        // ViewModelProviders keeps these instances across configuration changes, so onPreCreate
        // gets the same objects back after a rotation.
        searchViewModel = ViewModelProviders.of(this).get(GroupSearchViewModel::class.java)
        exploreViewModel = ViewModelProviders.of(this).get(GroupExploreViewModel::class.java)
        exploreViewModel.init()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The base setup runs first. The init methods then use searchRecyclerView and
        // exploreRecyclerView.
        super.onCreate(savedInstanceState)
        initSearchUI()
        initExploreUI()
    }

    /**
     * The search text lives in the search view model, so reads and writes go straight through to
     * it.
     */
    override var query: String
        get() = searchViewModel.query
        set(value) {
            searchViewModel.query = value
        }

    private fun initSearchUI() {
        searchAdapter = GroupSearchAdapter(searchViewModel)
        searchRecyclerView.adapter = searchAdapter
        val decoration = StickyRecyclerHeadersDecoration(searchAdapter)
        searchRecyclerView.addItemDecoration(decoration)
        // The sticky headers cache their layout. Invalidating them on every full data change keeps
        // the headers matched to the new items.
        searchAdapter.registerAdapterDataObserver(object: RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                decoration.invalidateHeaders()
            }
        })

        searchViewModel.itemsLiveEvent.observe(this, Observer {
            searchAdapter.notifyDataSetChanged()
            // Runs after the adapter refresh, so the UI sync sees the new search items.
            syncUI()
        })

        searchViewModel.openChannelItemLiveEvent.observe(this, Observer {
            // A null event value passes null membership and channel to AbstractChatActivity.start.
            AbstractChatActivity.start(this, it?.membership, it?.channel)
        })

        searchViewModel.openChannelLiveEvent.observe(this, Observer {
            AbstractChatActivity.start(this, withChannel = it)
        })
    }

    private fun initExploreUI() {
        exploreAdapter = GroupExploreAdapter(exploreViewModel)
        exploreRecyclerView.adapter = exploreAdapter

        exploreViewModel.itemsLiveEvent.observe(this, Observer {
            exploreAdapter.notifyDataSetChanged()
        })

        exploreViewModel.openBrowseLiveEvent.observe(this, Observer {
            // Null events are ignored, so no intent is built without a value.
            if (it != null) {
                startActivity(BrowseActivity.getIntent(this, it))
            }
        })
    }

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, GroupExploreActivity::class.java))
        }
    }
}
