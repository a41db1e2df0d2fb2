/*
 * Shows the similar apps list. It gets a SimilarAppsListViewModel in onPreCreate. In onCreate it
 * sends the adapter's end-of-list and click callbacks to the view model's presenter. It then
 * mirrors each of the view model's LiveData onto the toolbar title, info text, progress bar, list
 * rows and link opening. The observers are bound to this activity, so a recreated activity gets
 * the current values again from the retained view model.
 */
package im.grouvi.app.modules.similarApp

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import im.grouvi.app.R
import im.grouvi.app.helpers.LinkClickHelper
import im.grouvi.app.modules.list.ListAdapter
import im.grouvi.app.ui.activities.ToolbarActivity
import kotlinx.android.synthetic.main.activity_similar_apps.*

class SimilarAppsActivity : ToolbarActivity() {

    lateinit var viewModel: SimilarAppsListViewModel
    private lateinit var adapter: ListAdapter

    // viewModel has to be set here before onCreate dereferences it. init() ignores repeat calls,
    // so a view model kept across recreation is not set up twice.
    override fun onPreCreate() {
        viewModel = ViewModelProviders.of(this).get(SimilarAppsListViewModel::class.java)
        viewModel.init()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_similar_apps)

        adapter = ListAdapter(object : ListAdapter.ListAdapterListener {

            override fun onBottomReached() {
                viewModel.presenter.onBottomReached()
            }

            override fun onItemClick(position: Int) {
                viewModel.presenter.onItemClick(position)
            }

        })
        recycler_view.adapter = adapter
        recycler_view.layoutManager = LinearLayoutManager(this)

        viewModel.titleLiveData.observe(this, Observer {
            it?.let { setToolbarTitle(it) }
        })

        viewModel.infoTextLiveData.observe(this, Observer {
            if (it != null) {
                // The value is a string resource id, and null means the info text should be
                // hidden.
                info_text.text = getString(it)
                info_text.visibility = View.VISIBLE
            } else {
                info_text.text = ""
                info_text.visibility = View.GONE
            }
        })

        viewModel.initialLoadingLiveData.observe(this, Observer {
            progress_bar.visibility = if (it == true) View.VISIBLE else View.GONE
        })

        // A null list is skipped, so the rows already shown are kept.
        viewModel.itemsLiveData.observe(this, Observer {
            if (it != null) {
                adapter.items = it
                adapter.notifyDataSetChanged()
            }
        })

        // The adapter gets this flag to show or hide a loading spinner below the rows.
        viewModel.bottomSpinnerLiveData.observe(this, Observer {
            if (it != null) {
                adapter.progressSpinner = it
                adapter.notifyDataSetChanged()
            }
        })


        viewModel.openUrlLiveEvent.observe(this, Observer {
            if (it != null) {
                // Only the URL is passed to the helper, and both of the other arguments are null.
                LinkClickHelper.openLink(this, it, null, null)
            }
        })
    }

}
