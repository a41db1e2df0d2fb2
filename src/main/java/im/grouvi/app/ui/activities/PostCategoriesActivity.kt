/*
 * Shows the list of post categories and lets the user switch between viewing and editing them.
 * PostCategoriesViewModel holds the list, the edit flag and the all-loaded flag. The activity
 * passes these to PostCategoriesAdapter through its Listener properties. It also forwards the
 * adapter's clicks, status toggles and end-of-list signals back to the view model. LiveData events
 * from the view model drive list refreshes, the menu state and an info message.
 */
package im.grouvi.app.ui.activities

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import im.grouvi.app.adapters.PostCategoriesAdapter
import im.grouvi.app.entity.PostCategory
import im.grouvi.app.viewmodels.BaseViewModel
import im.grouvi.app.viewmodels.PostCategoriesViewModel

class PostCategoriesActivity : ToolbarActivity(), PostCategoriesAdapter.Listener {
    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, PostCategoriesActivity::class.java))
        }
    }

    /**
     * Hands the view model to ToolbarActivity; it is usable only after onPreCreate has set it,
     * because reading the lateinit field earlier throws.
     */
    override fun getBaseViewModel(): BaseViewModel? = viewModel

    private lateinit var viewModel : PostCategoriesViewModel

    override fun onPreCreate() {
        super.onPreCreate()

        // ViewModelProviders returns the same instance across configuration changes, but init() is
        // still called each time the activity is created.
        viewModel = ViewModelProviders.of(this).get(PostCategoriesViewModel::class.java)
        viewModel.init()

        // Built here rather than in onCreate, so it already exists when onCreate attaches it to
        // the recycler view.
        adapter = PostCategoriesAdapter(this)
    }

    lateinit var adapter: PostCategoriesAdapter
    /**
     * The adapter reads these properties, and each read goes straight to the view model, so the
     * adapter sees current values.
     */
    override val categories: List<PostCategory> get() = viewModel.categories
    override val isEditMode get() = viewModel.editMode
    override val isAllLoaded get() = viewModel.allLoaded

    private var infoTextView : TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(im.grouvi.app.R.layout.activity_post_categories)

        setToolbarTitle(im.grouvi.app.R.string.main_posts_categories_title)

        val view = findViewById<RecyclerView>(kg.jia.R.id.recycler_view)
        view.adapter = adapter
        view.layoutManager = LinearLayoutManager(this)

        infoTextView = findViewById(kg.jia.R.id.info_text)
        // A full resync rebuilds the menu, because the edit flag may have changed. syncAll is
        // posted to the view's queue, so it runs after this callback rather than inside it.
        viewModel.syncAllLiveData.observe(this, Observer<Void> {
            invalidateOptionsMenu()
            view.post {
                adapter.syncAll()
            }
        })
        // Only one category changed, so only its row is refreshed; null events are ignored.
        viewModel.changedCategoryLiveData.observe(this, Observer<PostCategory> {
            if(it != null)
                adapter.syncItem(it)
        })
        // The value is a string resource id: null hides the message, and any other id shows its
        // text.
        viewModel.infoLiveData.observe(this, Observer<Int> {
            if (it == null)
                infoTextView?.visibility = View.GONE
            else {
                infoTextView?.setText(it)
                infoTextView?.visibility = View.VISIBLE
            }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(im.grouvi.app.R.menu.menu_post_categories, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Exactly one of the two buttons is visible: edit while not editing, ok while editing.
        // invalidateOptionsMenu in the sync observer makes this run again.
        menu.findItem(im.grouvi.app.R.id.edit_button).apply { isVisible = !viewModel.editMode }
        menu.findItem(im.grouvi.app.R.id.ok_button).apply { isVisible = viewModel.editMode }

        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Edit and ok are handled here and report true; every other item goes to the superclass.
        when (item.itemId) {
            im.grouvi.app.R.id.edit_button -> viewModel.edit()
            im.grouvi.app.R.id.ok_button -> viewModel.save()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onToggleStatus(category: PostCategory) {
        viewModel.toggleStatus(category)
    }

    override fun onCategoryClick(category: PostCategory) {
        PostCategoryActivity.start(this, category)
    }

    /**
     * The adapter reports that the bottom of the list was reached, and the view model is asked to
     * load more.
     */
    override fun onBottomReached() {
        viewModel.loadMore()
    }
}
