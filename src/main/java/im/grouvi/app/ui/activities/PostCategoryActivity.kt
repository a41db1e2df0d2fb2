/*
 * Shows the posts of one category, which arrives in the intent as JSON. onPreCreate decodes the
 * category, initialises PostCategoryViewModel with it and subscribes to the view model's events.
 * onCreate then builds the layout and a PostSearchAdapter backed by that same view model. Item
 * events redraw the list, and post clicks open PostActivity.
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

import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken

import im.grouvi.app.GsonFactory
import im.grouvi.app.R
import im.grouvi.app.adapters.PostSearchAdapter
import im.grouvi.app.core.toJsonString
import im.grouvi.app.entity.PostCategory
import im.grouvi.app.viewmodels.PostCategoryViewModel
import im.grouvi.app.viewmodels.PostSearchViewModel

class PostCategoryActivity : ToolbarActivity() {
    companion object {
        private const val keyCategory = "category"

        /**
         * The category is sent as a JSON string under keyCategory, and onPreCreate decodes it with
         * GsonFactory.
         */
        fun start(context: Context, category: PostCategory) {
            val intent = Intent(context, PostCategoryActivity::class.java)
            intent.putExtra(keyCategory, category.toJsonString())
            context.startActivity(intent)
        }
    }

    private var postCategory: PostCategory? = null
    private lateinit var viewModel: PostCategoryViewModel

    override fun onPreCreate() {

        // A missing extra or malformed JSON leaves postCategory null. The stack trace is printed,
        // init is skipped and the title falls back to an empty string.
        intent.getStringExtra(keyCategory)?.let {
            try {
                postCategory =
                        GsonFactory.gson.fromJson<PostCategory>(
                                it, object : TypeToken<PostCategory>() {}
                                                                    .type)
            } catch (e: JsonParseException) {
                e.printStackTrace()
            }
        }

        viewModel = ViewModelProviders.of(this).get(PostCategoryViewModel::class.java)

        postCategory?.let { category -> viewModel.init(category) }
        // The redraw is posted to the recycler view, so notifyDataSetChanged runs later on the
        // main thread rather than inside the observer.
        viewModel.itemsLiveEvent.observe(this, Observer {
            findViewById<RecyclerView>(R.id.posts_recyclerview).post {
                adapter.notifyDataSetChanged()
            }
        })

        viewModel.onPostClickLiveEvent.observe(this, Observer {
            // Null events are skipped; otherwise the clicked post opens in PostActivity.
            if(it != null)
                PostActivity.start(this, it)
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_posts_filtered_list)

        // postCategory was set in onPreCreate; the empty string covers a failed decode.
        setToolbarTitle(postCategory?.name ?: "")

        val rootView : View = findViewById(R.id.content_wrapper)
        hideKeyboardOnTouch(rootView)

        findViewById<RecyclerView>(R.id.posts_recyclerview).let { recyclerView ->
            recyclerView.layoutManager = LinearLayoutManager(this)
            // The adapter reads its data from the view model, which is used here through the
            // PostSearchViewModel type.
            adapter = PostSearchAdapter(viewModel as PostSearchViewModel)
            findViewById<RecyclerView>(R.id.posts_recyclerview).adapter = adapter
        }
    }

    /**
     * Reads and writes pass straight to the view model, so the search text is stored there and not
     * in the activity.
     */
    var query : String
        get() = viewModel.query
        set(value) {viewModel.query = value}

    lateinit var adapter : PostSearchAdapter

}
