/*
 * Shows a list of channel items, with the view model and adapter supplied by the subclass.
 * onCreate subscribes to the view model's events. Item updates refresh the adapter, badge counts
 * go to the tab badge and errors open an alert dialog. Menu and open requests go to showActionMenu
 * or the chat screen, and the syncing flag toggles a toolbar progress bar. onCreateView builds the
 * list, plus a search button when search is available. The sticky header decoration is added on
 * the first non-empty items update, and onDestroyView removes its observer along with the adapter.
 */
package im.grouvi.app.ui.fragments

import android.arch.lifecycle.Observer
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration

import im.grouvi.app.R
import im.grouvi.app.adapters.AbstractChannelItemsAdapter
import im.grouvi.app.entity.ChannelItem
import im.grouvi.app.ui.activities.AbstractChatActivity
import im.grouvi.app.ui.dialogs.AlertDialogFragment
import im.grouvi.app.viewmodels.AbstractChannelItemsViewModel
import im.grouvi.app.viewmodels.BaseViewModel

abstract class AbstractChannelItemsFragment: BaseTabFragment() {

    companion object {
        const val keyMode = "mode"
    }

    private lateinit var toolbarProgressBar: View
    protected var toolbar: Toolbar? = null
    private var fab: FloatingActionButton? = null
    private lateinit var recyclerView: RecyclerView
    private var headersObserver: RecyclerView.AdapterDataObserver? = null

    open var title = -1

    abstract val abstractViewModel: AbstractChannelItemsViewModel
    abstract val abstractAdapter: AbstractChannelItemsAdapter
    abstract fun showActionMenu(channelItem: ChannelItem)
    abstract fun onSearchClicked()

    override fun getBaseViewModel(): BaseViewModel? {
        return abstractViewModel
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        abstractViewModel
                .itemsLiveEvent
                .observe(this, Observer {
                    // The header decoration is added before the refresh, so the first non-empty
                    // refresh is already drawn with headers.
                    addRecommendedHeader()
                    abstractAdapter.notifyDataSetChanged()
                })
        // Unlike itemsLiveEvent, this event only refreshes the adapter and never tries to add the
        // header decoration.
        abstractViewModel
                .definedItemsLiveEvent
                .observe(this, Observer {
                    abstractAdapter.notifyDataSetChanged()
                })

        abstractViewModel
                .badgeLiveEvent
                .observe(this, Observer {
                    // A null count is ignored and leaves the badge as it was.
                    it?.let { setBadgeCounter(it) }
                })

        abstractViewModel
                .errorLiveEvent
                .observe(this, Observer {
                    it?.let {
                        val fragment = AlertDialogFragment.newAlertMessage(it)
                        fragment.show(activity?.supportFragmentManager, "error_alert")
                    }
                })

        abstractViewModel
                .showItemMenuLiveEvent
                .observe(this, Observer {
                    it?.let { showActionMenu(it) }
                })

        abstractViewModel
                .openItemLiveEvent
                .observe(this, Observer {
                    it?.let {
                        // Nothing opens if the fragment is no longer attached to an activity; the
                        // chat is started with the item's membership and channel.
                        activity?.let { activity ->
                            AbstractChatActivity.start(activity, it.membership, it.channel)
                        }
                    }
                })

        abstractViewModel
                .syncingLiveData
                .observe(this, Observer {
                    it?.let {
                        // A null value leaves the progress bar's visibility unchanged.
                        toolbarProgressBar.visibility = if (it) View.VISIBLE else View.GONE
                    }
                })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_memberships_with_toolbar, container, false)
        toolbarProgressBar = view.findViewById(R.id.toolbar_progress_bar)

        // RecyclerView.Adapter.setHasStableIds throws while the adapter has observers, so it is
        // called only while the flag is still false, before the adapter is attached below.
        if (!abstractAdapter.hasStableIds())
            abstractAdapter.setHasStableIds(true)
        recyclerView = view.findViewById(R.id.recycler_view)
        recyclerView.adapter = abstractAdapter
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        // With no animator, the notifyDataSetChanged calls from the observers redraw the list at
        // once, without change animations.
        recyclerView.itemAnimator = null

        if (abstractViewModel.isSearchAvailable) {
            fab = view.findViewById(R.id.fab)
            fab?.visibility = View.VISIBLE
            fab?.setOnClickListener { onSearchClicked() }

            recyclerView.addOnScrollListener(object: RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
                    // Positive dy hides the button and negative dy shows it again; dy of zero
                    // leaves it as it is.
                    if (dy>0)
                        fab?.hide()
                    else if (dy<0)
                        fab?.show()
                }
            })
        }

        return view
    }

    override fun onDestroyView() {
        // The adapter outlives the view, so the header observer must be removed here or it would
        // keep invalidating the decoration of a destroyed view.
        headersObserver?.let { abstractAdapter.unregisterAdapterDataObserver(it) }
        headersObserver = null
        // Detaching the adapter makes RecyclerView unregister its own observer, so the adapter has
        // no observers when the next onCreateView reattaches it.
        recyclerView.adapter = null
        super.onDestroyView()
    }

    /**
     * The decoration count is the guard, so repeated item events add at most one decoration per
     * view. A recreated view starts at zero, so it gets a fresh decoration once items are
     * non-empty.
     */
    private fun addRecommendedHeader() {
        if (recyclerView.itemDecorationCount == 0 && abstractViewModel.items.size > 0) {
            // The adapter must also implement StickyRecyclerHeadersAdapter, or this cast throws
            // ClassCastException.
            val decoration = StickyRecyclerHeadersDecoration(abstractAdapter as StickyRecyclerHeadersAdapter<*>)
            recyclerView.addItemDecoration(decoration)
            headersObserver = object : RecyclerView.AdapterDataObserver() {
                // onChanged fires on notifyDataSetChanged, which is the only notify call this
                // fragment makes, so cached headers are rebuilt on every refresh.
                override fun onChanged() {
                    decoration.invalidateHeaders()
                }
            }
            headersObserver?.let { abstractAdapter.registerAdapterDataObserver(it) }
        }
    }

}
