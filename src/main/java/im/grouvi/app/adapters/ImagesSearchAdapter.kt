/*
 * Serves one cell per search result from an immutable list. Each cell's image is child 0 and is
 * found by index. The shade and the spinner are found by their ids. getView reuses any FrameLayout
 * it is handed and only sets the thumbnail URI on it.
 */
package im.grouvi.app.adapters

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.ProgressBar

import com.facebook.drawee.view.SimpleDraweeView

import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.entity.SearchImageResult

/**
 * Square thumbnail cells for the web image search grid. Each cell also holds a hidden shade
 * (image_shade) and spinner (progress_bar) that the screen shows while the full image downloads.
 */
class ImagesSearchAdapter(private val context: Context) : BaseAdapter() {

    /**
     * Starts empty, so the grid shows no cells before the first setImageResults.
     */
    private var imageResults: List<SearchImageResult> = listOf()

    /**
     * Keeps the given list; the caller notifies the change.
     */
    fun setImageResults(imageResults: List<SearchImageResult>) {
        // The list is kept by reference, not copied.
        this.imageResults = imageResults
    }

    override fun getCount(): Int = imageResults.size

    override fun getItem(position: Int): SearchImageResult = imageResults[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A missing convertView, or one that is not a FrameLayout, gets a freshly built cell.
        val cell = convertView as? FrameLayout ?: createCell()
        (cell.getChildAt(0) as SimpleDraweeView).setImageURI(imageResults[position].thumbUrl)
        return cell
    }

    private fun createCell(): FrameLayout {
        val match = FrameLayout.LayoutParams.MATCH_PARENT
        return FrameLayout(context).apply {
            // The width matches the cell and the height wraps, so an aspect ratio of 1 keeps the
            // thumbnail square.
            addView(SimpleDraweeView(context).apply { aspectRatio = 1f },
                FrameLayout.LayoutParams(match, FrameLayout.LayoutParams.WRAP_CONTENT))
            addView(View(context).apply {
                id = R.id.image_shade
                setBackgroundColor(App.c(R.color.black_p50))
                visibility = View.GONE
            }, FrameLayout.LayoutParams(match, match))
            // Added last and centred, so the spinner is drawn above the shade when both are
            // visible.
            addView(ProgressBar(context).apply {
                id = R.id.progress_bar
                visibility = View.GONE
            }, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        }
    }
}
