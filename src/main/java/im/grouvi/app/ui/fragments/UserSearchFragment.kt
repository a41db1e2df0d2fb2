/*
 * Search page inside ShareBaseFragment's search_wrapper: it passes query text to a
 * UserExploreViewModel, shows the results in a list with sticky section headers, and hands opened
 * channels and users to the host activity's ShareBaseFragment.Listener. The view model is created
 * in onPreCreate, before the view, and onCreateView then wires the adapter, the header decoration
 * and the event observers to it.
 */
package im.grouvi.app.ui.fragments

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration
import im.grouvi.app.R
import im.grouvi.app.adapters.UserSearchAdapter
import im.grouvi.app.adapters.holders.SectionHeaderViewHolder
import im.grouvi.app.viewmodels.UserExploreViewModel

class UserSearchFragment : BaseSearchFragment() {
    private lateinit var viewModel: UserExploreViewModel
    private lateinit var adapter: UserSearchAdapter
    private lateinit var recyclerView: RecyclerView
    private var listener: ShareBaseFragment.Listener? = null

    /**
     * Needs onPreCreate to have run, since viewModel is lateinit.
     */
    override fun onQueryChanged(query: String) {
        viewModel.query = query
    }

    /**
     * ShareBaseFragment uses this to decide whether to collapse search when the search view loses
     * focus.
     */
    override fun isEmpty() = viewModel.isEmpty()

    override fun onPreCreate() {
        // Scoped to this fragment, so the same instance survives configuration changes and is
        // cleared when the fragment goes away.
        viewModel = ViewModelProviders.of(this).get(UserExploreViewModel::class.java)
        viewModel.init()

        super.onPreCreate()
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)

        // The host must implement ShareBaseFragment.Listener or this cast throws.
        listener = context as ShareBaseFragment.Listener?
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_search, container, false)

        adapter = UserSearchAdapter(viewModel)
        recyclerView = view.findViewById(kg.jia.R.id.recycler_view)
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(activity)

        // Assumes UserSearchAdapter implements StickyRecyclerHeadersAdapter; otherwise the cast
        // throws.
        @Suppress("UNCHECKED_CAST")
        val headersDecoration = StickyRecyclerHeadersDecoration(adapter as StickyRecyclerHeadersAdapter<SectionHeaderViewHolder>)
        recyclerView.addItemDecoration(headersDecoration)

        // Cached headers are dropped on every full data change, such as the notifyDataSetChanged
        // below, so they match the new rows.
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                headersDecoration.invalidateHeaders()
            }
        })
        // Posted so the recompute happens after the list has been laid out.
        recyclerView.post {
            recyclerView.invalidateItemDecorations()
            headersDecoration.invalidateHeaders()
        }

        // The observers use the fragment as owner, not its view, so without these calls each
        // recreated view would add another set and events would fire repeatedly.
        viewModel.searchItemsLiveEvent.removeObservers(this)
        viewModel.openItemLiveEvent.removeObservers(this)
        viewModel.openUserLiveEvent.removeObservers(this)
        viewModel.searchItemsLiveEvent.observe(this, Observer { adapter.notifyDataSetChanged() })
        viewModel.openItemLiveEvent.observe(this, Observer { item ->
            if (item != null) {
                listener?.onItemClick(item.channel)
            }
        })
        viewModel.openUserLiveEvent.observe(this, Observer { user ->
            if (user != null) {
                listener?.onUserClick(user)
            }
        })

        return view
    }
}
