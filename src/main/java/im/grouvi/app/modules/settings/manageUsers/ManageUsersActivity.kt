/*
 * Shows a paged list of users in a RecyclerView, driven by a ManageUsersViewModel whose live data
 * and one-shot events this activity observes. Item lists, list clears and the end of paging all
 * reach the ManageUsersAdapter here, and error events swap the list for a text message. The
 * adapter reports row taps and nearing the end of the list back to the view model, which supplies
 * menu items or the next page. The list is reloaded on every resume.
 */
package im.grouvi.app.modules.settings.manageUsers

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.Menu
import android.view.MenuItem
import android.view.View

import im.grouvi.app.ui.activities.ProfileActivity
import im.grouvi.app.ui.activities.ToolbarActivity
import im.grouvi.app.ui.fragments.BottomContextMenuFragmentNew
import kotlinx.android.synthetic.main.activity_manage_items.*

class ManageUsersActivity : ToolbarActivity() {
  private lateinit var viewModel: ManageUsersViewModel
  private lateinit var adapter: ManageUsersAdapter

  override fun onPreCreate() {
    // ViewModelProviders scopes the view model to this activity, so the same instance and its data
    // outlive configuration changes.
    viewModel = ViewModelProviders.of(this).get(ManageUsersViewModel::class.java)
    viewModel.init(false)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(im.grouvi.app.R.layout.activity_manage_items)
    setToolbarTitle(im.grouvi.app.R.string.settings_admin_users_manage_users)

    // Nearing the end of the list asks for the next page, and a tap opens a bottom menu built by
    // the view model for that row's position.
    adapter = ManageUsersAdapter(object : ManageUsersAdapter.Listener {
      override fun onBottomReached() {
        viewModel.loadMore()
      }

      override fun onItemClick(position: Int) {
        BottomContextMenuFragmentNew.show(this@ManageUsersActivity, viewModel.getMenuItems(position))
      }
    })

    recycler_view.adapter = adapter
    recycler_view.layoutManager = LinearLayoutManager(this)
    // The progress bar stays visible until the first item list or error arrives, because both
    // observers hide it.
    progress_bar.visibility = View.VISIBLE


    // Each emission replaces the adapter's whole list with a copy and redraws everything. A null
    // list only hides the progress bar.
    viewModel.itemsLiveData.observe(this, Observer<List<ManageUsersModule.UserItem>> { items ->
      progress_bar.visibility = View.GONE

      if (items != null) {
        recycler_view.visibility = View.VISIBLE

        adapter.items = items.toMutableList()

        adapter.notifyDataSetChanged()
      }
    })

    viewModel.openProfileLiveEvent.observe(this, Observer { userId -> ProfileActivity.start(this, userId = userId) })

    // The Boolean value is ignored, so any emission turns off the trailing loading row.
    viewModel.hideListLoadingSpinnerLiveEvent.observe(this, Observer<Boolean> {
      adapter.showLoadingSpinner = false
      adapter.notifyDataSetChanged()
    })

    viewModel.clearListLiveEvent.observe(this, Observer<Void> {
      // Reset the list for pagination
      adapter.items = mutableListOf()

      // Show the spinner on load
      adapter.showLoadingSpinner = true

      adapter.notifyDataSetChanged()
    })

    // A non-null error hides the list and shows the string resource instead. The list only becomes
    // visible again when a later non-null item list arrives.
    viewModel.showErrorLiveEvent.observe(this, Observer<Int> { error ->
      progress_bar.visibility = View.GONE

      if (error != null) {
        recycler_view.visibility = View.GONE
        info_text.text = this@ManageUsersActivity.getString(error)
        info_text.visibility = View.VISIBLE
      }
    })

    // Only the message is cleared here; making the list visible again is left to the items
    // observer.
    viewModel.hideErrorLiveEvent.observe(this, Observer {
      info_text.text = ""
      info_text.visibility = View.GONE
    })
  }

  override fun onResume() {
    super.onResume()

    // Reload the list
    viewModel.reloadList()
  }

  override fun onCreateOptionsMenu(menu: Menu): Boolean {
    menuInflater.inflate(im.grouvi.app.R.menu.manage_app_admins, menu)
    return super.onCreateOptionsMenu(menu)
  }

  override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
    when (menuItem.itemId) {
      im.grouvi.app.R.id.search_button -> {
        ManageUsersModule.start(this, true)
        return true
      }
      else -> return super.onOptionsItemSelected(menuItem)
    }
  }
}
