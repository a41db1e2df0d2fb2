/*
 * Admin list of the app's posts, driven by ManagePostsViewModel with init(false);
 * ManagePostsSearchActivity uses the same view model with init(true). A tap on a row opens a menu
 * instead of the post. View post sends the position to viewPost, after which openPostLiveEvent
 * starts PostActivity, and Delete sends the position to deleteGroup. The list reloads from the
 * first page on each resume, starting with the clear event.
 */
package im.grouvi.app.modules.settings.managePosts

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.Menu
import android.view.MenuItem
import android.view.View

import im.grouvi.app.R
import im.grouvi.app.entity.Action
import im.grouvi.app.entity.ActionMenuItem
import im.grouvi.app.ui.activities.PostActivity
import im.grouvi.app.ui.activities.ToolbarActivity
import im.grouvi.app.ui.fragments.BottomContextMenuFragmentNew
import kotlinx.android.synthetic.main.activity_manage_items.*

/**
 * Pages through the app's posts. A row's menu opens or deletes the post, and the search item opens
 * ManagePostsSearchActivity.
 */
class ManagePostsActivity : ToolbarActivity() {
    private lateinit var viewModel: ManagePostsViewModel
    private lateinit var adapter: ManagePostsAdapter

    override fun onPreCreate() {
        viewModel = ViewModelProviders.of(this).get(ManagePostsViewModel::class.java)
        viewModel.init(false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_manage_items)
        setToolbarTitle(R.string.settings_admin_posts_title)

        adapter = ManagePostsAdapter(object : ManagePostsAdapter.Listener {
            override fun onItemClick(position: Int) {
                // Both actions get the position from the moment the menu opened. Delete goes
                // through the view model's deleteGroup method.
                BottomContextMenuFragmentNew.show(this@ManagePostsActivity, listOf(
                        ActionMenuItem(Action.ViewPost) { viewModel.viewPost(position) },
                        ActionMenuItem(Action.Delete) { viewModel.deleteGroup(position) }))
            }

            override fun onBottomReached() {
                viewModel.loadMore()
            }
        })

        recycler_view.adapter = adapter
        recycler_view.layoutManager = LinearLayoutManager(this)
        // The progress bar covers only the first load; reloads show the adapter's spinner row
        // after clearListLiveEvent instead.
        progress_bar.visibility = View.VISIBLE

        // Null items only hide the progress bar. Otherwise the adapter gets a copy and redraws
        // every row.
        viewModel.itemsLiveData.observe(this, Observer { items ->
            progress_bar.visibility = View.GONE
            if (items != null) {
                recycler_view.visibility = View.VISIBLE
                adapter.items = items.toList()
                adapter.notifyDataSetChanged()
            }
        })

        // A null post is skipped.
        viewModel.openPostLiveEvent.observe(this, Observer { post -> post?.let { PostActivity.start(this, it) } })

        viewModel.hideListLoadingSpinnerLiveEvent.observe(this, Observer {
            adapter.showLoadingSpinner = false
            adapter.notifyDataSetChanged()
        })

        // A reload starts from an empty list with the spinner row until items arrive.
        viewModel.clearListLiveEvent.observe(this, Observer {
            adapter.items = listOf()
            adapter.showLoadingSpinner = true
            adapter.notifyDataSetChanged()
        })

        // error is a string resource id shown in place of the list, and null only hides the
        // progress bar.
        viewModel.showErrorLiveEvent.observe(this, Observer { error ->
            progress_bar.visibility = View.GONE
            if (error != null) {
                recycler_view.visibility = View.GONE
                info_text.text = getString(error)
                info_text.visibility = View.VISIBLE
            }
        })

        // Only the message goes away; the list shows again when itemsLiveData next delivers items.
        viewModel.hideErrorLiveEvent.observe(this, Observer {
            info_text.text = ""
            info_text.visibility = View.GONE
        })
    }

    // Reloads from the first page on every return, so changes made to a post show up.
    override fun onResume() {
        super.onResume()
        viewModel.reloadList()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // This is the same menu file as on the groups screen, with its search_button item.
        menuInflater.inflate(R.menu.manage_app_admins, menu)
        return super.onCreateOptionsMenu(menu)
    }

    // The search item starts the search screen through ManagePostsModule with true; any other item
    // goes to the base class.
    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean =
            when (menuItem.itemId) {
                R.id.search_button -> {
                    ManagePostsModule.start(this, true)
                    true
                }
                else -> super.onOptionsItemSelected(menuItem)
            }
}
