/*
 * Shows a list driven by a BrowseViewModel built from a BrowseData that reaches this activity as
 * JSON in its intent. getIntent serializes the data under keyBrowseData, and onCreate parses it
 * back, sets the toolbar title, initializes the view model and attaches the adapter to the
 * RecyclerView. Three live events from the view model then drive the screen: refreshing the list,
 * swapping the list for an info text, and opening a chat for a chosen channel.
 */
package im.grouvi.app.ui.activities

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration

import im.grouvi.app.App
import im.grouvi.app.GsonFactory
import im.grouvi.app.R
import im.grouvi.app.adapters.BrowseAdapter
import im.grouvi.app.adapters.holders.SectionHeaderViewHolder
import im.grouvi.app.core.toJsonString
import im.grouvi.app.viewmodels.BrowseViewModel

class BrowseActivity : ToolbarActivity() {

    companion object {

        val keyBrowseData = "browse_data"

        fun getIntent(context: Context, browseData: BrowseViewModel.BrowseData): Intent {

            val intent = Intent(context, BrowseActivity::class.java)
            intent.putExtra(keyBrowseData, browseData.toJsonString())

            return intent
        }

    }

    private lateinit var viewModel : BrowseViewModel

    private lateinit var adapter: BrowseAdapter

    private lateinit var recyclerView: RecyclerView
    private lateinit var infoTextView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_browse)


        // The extra must hold valid BrowseData JSON. A parse failure yields null, which the
        // trailing `!!` turns into a NullPointerException.
        val browseData : BrowseViewModel.BrowseData = try {
            GsonFactory.gson.fromJson<BrowseViewModel.BrowseData>(
                    intent.getStringExtra(keyBrowseData),
                    object : com.google.gson.reflect.TypeToken<BrowseViewModel.BrowseData>(){}.type
            )
        } catch (e: com.google.gson.JsonParseException) {
            e.printStackTrace()
            null
        }!!

        if (browseData.title != null) {
            setToolbarTitle(browseData.title!!)
        }

        // ViewModelProviders keeps the same BrowseViewModel across configuration changes of this
        // activity.
        viewModel = ViewModelProviders.of(this).get(BrowseViewModel::class.java)
        adapter = BrowseAdapter(viewModel)

        viewModel.init(browseData)

        recyclerView = findViewById(kg.jia.R.id.recycler_view)
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(this)


        infoTextView = findViewById(kg.jia.R.id.info_text_view)

        // Sticky section headers are added only when newGroupsCount is above zero. The data
        // observer invalidates the cached headers after each full data change so that they match
        // the new items.
        if (browseData.newGroupsCount > 0) {

            val decoration = StickyRecyclerHeadersDecoration(this.adapter as StickyRecyclerHeadersAdapter<SectionHeaderViewHolder>)
            recyclerView.addItemDecoration(decoration)

            adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
                override fun onChanged() {
                    decoration.invalidateHeaders()
                }
            })
        }

        // obserwuj zmiany w zawartości i wywołaj notifyDatasetChanged
        viewModel.channelsLiveEvent.observe(this, Observer {
            adapter.notifyDataSetChanged()
        })


        viewModel.infoTextLiveEvent.observe(this, Observer{
            syncInfoText()
        })

        viewModel.openChannelLiveEvent.observe(this, Observer{
            AbstractChatActivity.start(this, withChannel = it)
        })

    }

    /**
     * A non-null info text, resolved through App.s, replaces the list. A null one shows the list
     * again and redraws it, because the data may have changed while the list was hidden.
     */
    private fun syncInfoText() {
        val infoText = viewModel.infoText
        if (infoText != null) {
            infoTextView.text = App.s(infoText)
            infoTextView.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
        }
        else {
            infoTextView.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
            adapter.notifyDataSetChanged()
        }
    }

}
