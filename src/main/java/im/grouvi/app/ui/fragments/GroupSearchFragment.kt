/*
 * Shows group search results in a list with sticky section headers, backed by a
 * GroupSearchViewModel. Query text from the base search fragment goes into the view model, which
 * emits events: item events refresh the adapter, and channel-open events go to the host's
 * listener. onCreateView relies on onPreCreate having already set viewModel.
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

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration

import im.grouvi.app.R
import im.grouvi.app.adapters.GroupSearchAdapter
import im.grouvi.app.viewmodels.GroupSearchViewModel

class GroupSearchFragment : BaseSearchFragment() {
    private lateinit var viewModel: GroupSearchViewModel
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: GroupSearchAdapter
    private var listener: ShareBaseFragment.Listener? = null

    override fun onQueryChanged(query: String) {
        viewModel.query = query
    }

    override fun isEmpty() = viewModel.isEmpty()

    override fun onPreCreate() {
        super.onPreCreate()
        viewModel = ViewModelProviders.of(this).get(GroupSearchViewModel::class.java)
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // The host context must implement ShareBaseFragment.Listener, or this cast throws.
        listener = context as ShareBaseFragment.Listener?
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_search, container, false)
        adapter = GroupSearchAdapter(viewModel)
        recyclerView = view.findViewById(kg.jia.R.id.recycler_view)
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(activity)
        val headersDecoration = StickyRecyclerHeadersDecoration(adapter)
        recyclerView.addItemDecoration(headersDecoration)
        // The decoration caches header views, so any full data change must invalidate them or
        // stale headers stay drawn.
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                headersDecoration.invalidateHeaders()
            }
        })
        // Runs after the first layout pass, so headers are recomputed once item views exist.
        recyclerView.post {
            recyclerView.invalidateItemDecorations()
            headersDecoration.invalidateHeaders()
        }
        // onCreateView can run again for the same fragment while observers stay bound to its
        // lifecycle, so old observers are removed first to avoid duplicate callbacks.
        viewModel.itemsLiveEvent.removeObservers(this)
        viewModel.openChannelItemLiveEvent.removeObservers(this)
        viewModel.openChannelLiveEvent.removeObservers(this)
        // The event payload is ignored and the whole list is redrawn.
        viewModel.itemsLiveEvent.observe(this, Observer { adapter.notifyDataSetChanged() })
        viewModel.openChannelItemLiveEvent.observe(this, Observer {
            if (it != null) listener?.onItemClick(it.channel)
        })
        viewModel.openChannelLiveEvent.observe(this, Observer {
            if (it != null) listener?.onItemClick(it)
        })
        return view
    }
}
