/*
 * Shows a paged list of article authors and reacts to view-model events. The view model is
 * obtained and initialised in onPreCreate. onCreate then builds the adapter and the observers.
 * Adapter callbacks for a tap, an edit or nearing the bottom go to the view model. Its LiveData
 * streams drive the list contents, both spinners, error dialogs and the profile and edit screens.
 */
package im.grouvi.app.modules.settings.manageArticleAuthors

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import im.grouvi.app.R
import im.grouvi.app.helpers.Helper
import im.grouvi.app.ui.activities.AddUserActivity
import im.grouvi.app.ui.activities.ProfileActivity
import im.grouvi.app.ui.activities.ToolbarActivity
import im.grouvi.app.ui.dialogs.AlertDialogFragment
import kotlinx.android.synthetic.main.activity_article_authors.*

class ArticleAuthorsActivity : ToolbarActivity() {
    private lateinit var viewModel: ArticleAuthorsViewModel

    // viewModel must be assigned here before onCreate touches it, since the adapter listener and
    // every observer read the lateinit field.
    override fun onPreCreate() {
        viewModel = ViewModelProviders.of(this).get(ArticleAuthorsViewModel::class.java)
        viewModel.init()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_article_authors)
        setToolbarTitle(R.string.settings_admin_app_authors)

        adapter = ArticleAuthorsAdapter(object : ArticleAuthorsAdapter.Listener {
            override fun onItemClick(position: Int) {
                viewModel.onItemClick(position)
            }

            override fun onBottomReached() {
                viewModel.loadMore()
            }

            override fun onEditClick(position: Int) {
                viewModel.onEditClick(position)
            }

        })

        recycler_view.adapter = adapter
        recycler_view.layoutManager = LinearLayoutManager(this)

        // The full-screen spinner stays up until the first list emission, even a null one; the
        // recycler only appears once a non-null list arrives.
        progress_bar.visibility = View.VISIBLE
        viewModel.itemsLiveData.observe(this, Observer {
            progress_bar.visibility = View.GONE
            if (it != null) {
                recycler_view.visibility = View.VISIBLE
                // toMutableList hands the adapter its own list instance rather than the LiveData
                // value.
                adapter.items = it.toMutableList()
                adapter.notifyDataSetChanged()
            }
        })

        viewModel.openProfileLiveEvent.observe(this, Observer {
            ProfileActivity.start(this, null, it)
        })

        // Turning the flag off removes the footer loading row from the adapter's item count.
        viewModel.hideListLoadingSpinnerLiveEvent.observe(this, Observer {
            adapter.showLoadingSpinner = false
            adapter.notifyDataSetChanged()
        })

        viewModel.showErrorLiveEvent.observe(this, Observer {
            if (it != null)
                AlertDialogFragment.newAlertMessage(it)
                        .show(supportFragmentManager, "error_alert")
        })

        viewModel.showCheckMarkLiveEvent.observe(this, Observer {
            Helper.showSuccessCheckMark()
        })

        viewModel.editAuthorLiveEvent.observe(this, Observer {
            AddUserActivity.start(this, it)
        })
    }

    private lateinit var adapter: ArticleAuthorsAdapter
}
