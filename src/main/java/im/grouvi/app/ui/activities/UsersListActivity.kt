/*
 * Shows a list of users for one explore counter. start packs the counter's title and a
 * recommended-list flag into the intent. onCreate reads them back to set the toolbar and
 * initialise UsersListViewModel, then rebinds the list or opens a profile or dialer when the view
 * model signals.
 */
package im.grouvi.app.ui.activities

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView

import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.adapters.UsersListAdapter
import im.grouvi.app.entity.ExploreItem
import im.grouvi.app.helpers.LinkClickHelper
import im.grouvi.app.viewmodels.UsersListViewModel

class UsersListActivity: ToolbarActivity()
{
    companion object {
        fun start(context: Context, exploreCountItem: ExploreItem) {
            val intent = Intent(context, UsersListActivity::class.java)
            // The value is read back with getInt, so only an Int title leads to a toolbar title,
            // and anything else reads as 0.
            intent.putExtra(keyTitle, exploreCountItem.title)
            // The flag is true only for the RecommendedUsers subtype, and false for every other
            // ExploreItem.
            intent.putExtra(keyIsRecommendedList, exploreCountItem is ExploreItem.RecommendedUsers)

            context.startActivity(intent)
        }

        private val keyTitle = "key_title"
        private val keyIsRecommendedList = "key_recommended_list"
    }

    private lateinit var viewModel: UsersListViewModel
    private lateinit var adapter: UsersListAdapter
    private lateinit var recyclerView: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_users_list)

        viewModel = ViewModelProviders.of(this).get(UsersListViewModel::class.java)

        adapter = UsersListAdapter(viewModel)
        recyclerView = findViewById(kg.jia.R.id.recycler_view)
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(this)

        intent.extras.getInt(keyTitle).also {
            // Zero means no title was given, so the toolbar keeps its default.
            if (it > 0) {
                setToolbarTitle(App.s(it))
            }
        }

        // A missing flag defaults to false, which means the list is not the recommended one.
        viewModel.init(intent.extras.getBoolean(keyIsRecommendedList, false))

        // Any change in the data rebinds the whole list rather than only the changed rows.
        viewModel.dataChangedLiveEvent.observe(this, Observer { adapter.notifyDataSetChanged() })
        viewModel.openUserProfileLiveEvent.observe(this, Observer {
            it?.also { user -> ProfileActivity.start(this, user) }
        })
        viewModel.callPhoneNumberLiveEvent.observe(this, Observer {
            it?.also { phone -> LinkClickHelper.openDialActivity(phone) }
        })
    }
}
