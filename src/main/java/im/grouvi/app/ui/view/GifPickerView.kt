/*
 * Shows a horizontal strip of GIFs under a title, fills it with trending or search results, and
 * passes taps on to a callback that the caller sets. The view registers itself as the adapter's
 * listener, so a tap comes back through onGifClick, which drops null images and forwards the rest
 * to onClickGifCallback. setGifs can hide the list after an empty search, and show makes it
 * visible again and resets the title to trending. The nothing-found branch in setGifs checks this
 * view's visibility, so show should run before results arrive.
 */
package im.grouvi.app.ui.view

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.adapters.GifSearchAdapter
import im.grouvi.app.entity.GiphyImage
import im.grouvi.app.helpers.LayoutHelper
import im.grouvi.app.ui.fragments.MediaPickerFragment

class GifPickerView @JvmOverloads constructor(
		context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), GifSearchAdapter.Listener {
	private val gifPickerLayout: View
	private val gifRecyclerView: RecyclerView
	private val gifPickerTitle: TextView
	private val gifSearchAdapter: GifSearchAdapter

	/**
	 * Defaults to a no-op, so taps before a caller assigns it are ignored.
	 */
	var onClickGifCallback: (GiphyImage) -> Unit = {}

	init {
		inflate(context, R.layout.view_chat_gif_picker, this)
		gifPickerLayout = findViewById(R.id.gif_picker_layout)
		gifRecyclerView = findViewById(R.id.gif_recycler_view)
		gifPickerTitle = findViewById(R.id.gif_picker_title)
		// Passing this view as the adapter's Listener sends every item tap back into onGifClick.
		gifSearchAdapter = GifSearchAdapter(this)
		gifRecyclerView.run {
			adapter = this@GifPickerView.gifSearchAdapter
			addItemDecoration(MediaPickerFragment.ItemDecoration(
			  LayoutHelper.dimenToPx(R.dimen.picker_image_margin_left),
			  LayoutHelper.dimenToPx(R.dimen.picker_image_margin_right)))
			// With no item animator, list updates appear without change animations.
			itemAnimator = null
			layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
			// Tells RecyclerView that adapter changes never alter the list's own size, so it can
			// skip relayout of the list itself.
			setHasFixedSize(true)
		}
	}

	override fun onGifClick(giphyImage: GiphyImage?) {
		if (giphyImage != null) {
			onClickGifCallback.invoke(giphyImage)
		}
	}

	private fun setTitle(title: String) {
		gifPickerTitle.text = title
	}

	/**
	 * An empty query titles the list as trending, otherwise as search results. An empty list with
	 * a non-empty query while this view is visible shows the nothing-found title and hides the
	 * list. The adapter always shows the given list, even an empty one.
	 */
	fun setGifs(gifList: List<GiphyImage>, queryText: String) {
		if (queryText.isEmpty()) {
			setTitle(App.s(R.string.chat_trending_gifs))
		} else {
			setTitle(App.s(R.string.search_results))
		}
		if (gifList.isNotEmpty()) {
			gifRecyclerView.visibility = View.VISIBLE
		} else if (this.visibility == View.VISIBLE && queryText.isNotEmpty()) {
			setTitle(App.s(R.string.nothing_found))
			gifRecyclerView.visibility = View.GONE
		}
		gifSearchAdapter.addItems(gifList)
	}

	fun show() {
		this.visibility = View.VISIBLE
		// Undoes the GONE that setGifs sets after an empty search.
		gifRecyclerView.visibility = View.VISIBLE
		setTitle(App.s(R.string.chat_trending_gifs))
	}

	fun hide() {
		this.visibility = View.GONE
	}
}
