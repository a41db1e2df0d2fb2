/*
 * Hosts the post compose screen as a thin view over PostComposeViewModel. It renders the view
 * model's LiveData streams and forwards user input back: row taps, URL edits and the OK menu
 * button. viewModel is lateinit and set in onPreCreate, so that hook must have run before
 * onCreate's observers and onPrepareOptionsMenu read it.
 */
package im.grouvi.app.modules.postCompose

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.text.Editable
import android.view.Menu
import android.view.MenuItem
import android.view.View

import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.helpers.Helper
import im.grouvi.app.listeners.AfterTextChangeListener
import im.grouvi.app.ui.activities.ToolbarActivity

import kotlinx.android.synthetic.main.activity_post_compose.*

class PostComposeActivity : ToolbarActivity() {

    private lateinit var viewModel: PostComposeViewModel
    private lateinit var adapter : HashTagsListAdapter

    override fun onPreCreate() {
        // The view model is scoped to this activity and outlives configuration changes, yet init
        // runs again on the retained instance every time onPreCreate does.
        viewModel = ViewModelProviders.of(this).get(PostComposeViewModel::class.java)
        viewModel.init()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_post_compose)
        setToolbarTitle(R.string.post_compose_title)

        // Taps do not change the adapter here. A row changes only when the view model sends a list
        // or single-item update.
        adapter = HashTagsListAdapter(object: HashTagsListAdapter.Listener{
            override fun onItemClick(position: Int) {
                viewModel.onToggleItem(position)
            }
        })
        recycler_view.adapter = adapter
        recycler_view.layoutManager = LinearLayoutManager(this)

        viewModel.itemsLiveData.observe(this, Observer {
            if (it != null) {
                // The copy means later in-place edits from singleItemLiveData change only the
                // adapter's list, not the view model's value.
                adapter.items = it.toMutableList()
                adapter.notifyDataSetChanged()
            }
        })
        viewModel.singleItemLiveData.observe(this, Observer {
            // The value destructures into a position and an item. The position must fall within
            // the last list from itemsLiveData, or the set throws.
            it?.let { (position, hashTagItem) ->
                adapter.items[position] = hashTagItem
                adapter.notifyItemChanged(position)
            }
        })
        // A null message hides the error text; otherwise the message is passed to App.s and shown.
        viewModel.showErrorMessageLiveData.observe(this, Observer {
            if (it != null) {
                error_text.text = App.s(it)
                error_text.visibility = View.VISIBLE
            }
            else{
                error_text.visibility = View.GONE
            }
        })
        viewModel.goBackLiveEvent.observe(this, Observer {
            finish()
        })
        viewModel.showCheckMarkLiveEvent.observe(this, Observer {
            Helper.showSuccessCheckMark()
        })
        // The Boolean is ignored here. The menu is rebuilt, and onPrepareOptionsMenu reads the
        // current value.
        viewModel.showSubmitButtonLiveData.observe(this, Observer {
            invalidateOptionsMenu()
        })
        viewModel.youtubePreviewItemLiveData.observe(this, Observer {
            if(it != null){
                video_title.text = it.title
                video_description.text = it.description
                thumb_image.setImageURI(it.thumbUrl)

                video_preview.visibility = View.VISIBLE
            }
            else{
                video_preview.visibility = View.GONE
            }
        })
        viewModel.showSpinnerLiveData.observe(this, Observer {
            // Comparing with true treats null as false, so a null hides the bar.
            if(it == true){
                showProgressBar()
            }
            else{
                hideProgressBar()
            }
        })

        // Every edit pushes the whole current text, not just the change, into urlSubject.
        video_url.addTextChangedListener(object : AfterTextChangeListener(){
            override fun afterTextChanged(s: Editable) {
                viewModel.urlSubject.onNext(s.toString())
            }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.ok_menu, menu)
        super.onCreateOptionsMenu(menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Until the view model sets a value this is null, so the OK button starts hidden.
        menu.findItem(R.id.ok_button).isVisible = viewModel.showSubmitButtonLiveData.value?: false
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        if(menuItem.itemId == R.id.ok_button){
            // The click is not consumed here; super still receives it.
            viewModel.onSubmit()
        }
        return super.onOptionsItemSelected(menuItem)
    }

}
