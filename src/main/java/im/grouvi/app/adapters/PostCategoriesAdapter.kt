/*
 * Shows a list of post categories, followed by a loading row while more remain, and reports
 * clicks, toggles and nearing the end to a Listener. Binding never reads the listener's state
 * directly: syncAll copies the listener's categories, load state and edit mode into private fields
 * and redraws everything, while syncItem only rebinds one row from that copy. A tap on a category
 * row goes to the toggle callback in edit mode and to the click callback otherwise.
 */
package im.grouvi.app.adapters

import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

import im.grouvi.app.R
import im.grouvi.app.adapters.holders.LoadingProgressbarViewHolder
import im.grouvi.app.entity.PostCategory

class PostCategoriesAdapter(private val listener: Listener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Snapshot taken in syncAll; positions map one-to-one onto it, so the loading row sits at
     * index size.
     */
    private var _categories: List<PostCategory> = emptyList()
    private var isAllLoaded: Boolean = false
    internal var isEditMode: Boolean = false

    interface Listener {
        val categories: List<PostCategory>
        val isAllLoaded: Boolean
        val isEditMode: Boolean
        fun onCategoryClick(category: PostCategory)
        fun onToggleStatus(category: PostCategory)
        fun onBottomReached()
    }

    inner class PostCategoryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val title = view.findViewById<TextView>(R.id.title)
        private val categoryWrapper = view.findViewById<View>(R.id.category_wrapper)
        private val checkbox = view.findViewById<CheckBox>(R.id.checkbox)

        fun bind(
                category: PostCategory,
                onClick: ((PostCategory) -> Unit)? = null,
                onToggle: ((PostCategory) -> Unit)? = null
        ) {

            title.text = category.name
            // Inactive categories are shown with a faded title
            val titleAlpha = if (category.active) 255 else 102
            title.setTextColor(Color.argb(titleAlpha, 0, 0, 0))
            // The lambda reads isEditMode when tapped, not when bound, so a mode change redirects
            // taps at once, while the checkbox visibility below only changes on the next bind.
            categoryWrapper.setOnClickListener {
                if (isEditMode) {
                    onToggle?.invoke(category)
                } else {
                    onClick?.invoke(category)
                }
            }
            checkbox.visibility = if (!isEditMode) View.GONE else View.VISIBLE
            checkbox.isChecked = category.active
        }
    }

    override fun getItemViewType(position: Int): Int {
        // With 3 categories and more to load, positions 0 to 2 are categories and position 3 is
        // the loading row.
        return if (position == _categories.size) VIEW_TYPE_LOADING else VIEW_TYPE_CATEGORY
    }

    override fun getItemCount(): Int {
        return _categories.size + if (!isAllLoaded) 1 else 0
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is LoadingProgressbarViewHolder) {
            holder.bind(true)
        } else if (holder is PostCategoryViewHolder) {
            holder.bind(
                    _categories[position],
                    { category -> listener.onCategoryClick(category) },
                    { category -> listener.onToggleStatus(category) }
            )
            // Ask for more categories when close to the end of the list
            if (position >= itemCount - 5) {
                // With 20 categories plus the loading row, itemCount is 21, so binding each of
                // positions 16 to 19 calls onBottomReached; the listener gets repeated calls, and
                // binding the loading row never calls it.
                listener.onBottomReached()
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Any type other than the category type gets the loading holder.
        return if (viewType != VIEW_TYPE_CATEGORY) {
            LoadingProgressbarViewHolder(
                    inflater.inflate(LoadingProgressbarViewHolder.layoutResourceId, parent, false)
            )
        } else {
            PostCategoryViewHolder(
                    inflater.inflate(R.layout.view_holder_post_category, parent, false)
            )
        }
    }

    fun syncAll() {
        _categories = listener.categories
        isAllLoaded = listener.isAllLoaded
        isEditMode = listener.isEditMode
        notifyDataSetChanged()
    }

    fun syncItem(category: PostCategory) {
        // indexOf relies on PostCategory equality; a category missing from the snapshot is
        // ignored, and the row is redrawn from the snapshot's element.
        val index = _categories.indexOf(category)
        if (index >= 0) {
            notifyItemChanged(index)
        }
    }

    companion object {
        private const val VIEW_TYPE_CATEGORY = 0b000
        private const val VIEW_TYPE_LOADING = 0b001
    }
}
