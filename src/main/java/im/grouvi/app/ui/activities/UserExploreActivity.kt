/*
 * Shows a user-explore screen with two lists, explore counters and search results, both fed by one
 * shared UserExploreViewModel. onPreCreate obtains and initialises the view model, and onCreate
 * then builds the adapters and subscribes to its live events. The search query is stored in the
 * view model, not in the activity. Each event either refreshes an adapter or opens another screen:
 * user lists, chats, profiles or the phone dialer.
 */
package im.grouvi.app.ui.activities

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.RecyclerView

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration

import im.grouvi.app.adapters.UserExploreAdapter
import im.grouvi.app.adapters.UserSearchAdapter
import im.grouvi.app.helpers.LinkClickHelper
import im.grouvi.app.viewmodels.UserExploreViewModel

class UserExploreActivity: AbstractExploreActivity() {
    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, UserExploreActivity::class.java))
        }
    }

    private lateinit var exploreAdapter: UserExploreAdapter
    private lateinit var searchAdapter: UserSearchAdapter
    private lateinit var viewModel: UserExploreViewModel

    /**
     * Reads and writes go straight to the view model, so the query is kept wherever the view model
     * is kept.
     */
    override var query: String
        get() = viewModel.query
        set(value) {
            viewModel.query = value
        }

    /**
     * Must run before onCreate's own code, because onCreate reads the lateinit viewModel and would
     * throw if it were unset.
     */
    override fun onPreCreate() {
        super.onPreCreate()

        viewModel = ViewModelProviders.of(this).get(UserExploreViewModel::class.java)
        viewModel.init()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Both adapters get the same view model, so they read the state that the observers below
        // react to.
        exploreAdapter = UserExploreAdapter(viewModel)

        exploreRecyclerView.adapter = exploreAdapter

        searchAdapter = UserSearchAdapter(viewModel)
        searchRecyclerView.adapter = searchAdapter

        val headersDecor = StickyRecyclerHeadersDecoration(searchAdapter)

        searchRecyclerView.addItemDecoration(headersDecor)

        // Adapter data notifier
        searchAdapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            // Only the whole-set onChanged callback is overridden, so range-level notifications
            // leave the cached sticky headers in place.
            override fun onChanged() {
                headersDecor.invalidateHeaders()
            }
        })

        viewModel.countersFetchedLiveEvent.observe(this, Observer { exploreAdapter.notifyDataSetChanged() })
        viewModel.counterItemClickLiveEvent.observe(this, Observer {
            it?.also { exploreCountItem -> UsersListActivity.start(this, exploreCountItem) }
        })
        viewModel.searchItemsLiveEvent.observe(this, Observer {
            // The UI is synced before the search list is rebound.
            syncUI()
            searchAdapter.notifyDataSetChanged()
        })
        viewModel.openItemLiveEvent.observe(this, Observer {
            // If the event value is null, both the membership and the channel passed on are null.
            AbstractChatActivity.start(this, it?.membership, it?.channel)
        })
        viewModel.openUserLiveEvent.observe(this, Observer { user ->
            user?.also { ProfileActivity.start(this, it) }
        })
        viewModel.callPhoneNumberLiveEvent.observe(this, Observer { phoneNumber ->
            phoneNumber?.also { LinkClickHelper.openDialActivity(it) }
        })
    }
}
