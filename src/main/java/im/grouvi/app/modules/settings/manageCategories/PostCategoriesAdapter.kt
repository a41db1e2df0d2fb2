/*
 * Shows each category as a row with a title and a checkbox, and reports taps back through Listener
 * by adapter position. bind sets the title, its opacity and the checkbox from the item's active
 * flag. On each tap it flips a local copy of that flag and restyles the row itself, so the row
 * changes at once without a rebind. The item objects in postCategories are not changed here.
 */
package im.grouvi.app.modules.settings.manageCategories

import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import im.grouvi.app.R

class PostCategoriesAdapter(private val listener: Listener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var postCategories: List<ManageCategoriesModule.CategoryItem> = emptyList()

    override fun getItemCount(): Int {
        return postCategories.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Every holder this adapter creates is a PostCategoryViewHolder, so the cast holds.
        val postCategoryHolder = holder as PostCategoryViewHolder
        postCategoryHolder.bind(postCategories[position]) { it -> listener.onToggleStatus(it) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.view_holder_post_category, parent, false)
        return PostCategoryViewHolder(view)
    }

    inner class PostCategoryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val title: TextView = view.findViewById(R.id.title)
        private val categoryWrapper: View = view.findViewById(R.id.category_wrapper)

        val checkbox = view.findViewById<CheckBox>(R.id.checkbox)

        fun bind(category: ManageCategoriesModule.CategoryItem, onToggle: ((Int) -> Unit)? = null) {
            // This local copy is captured by the click listener and flips on every tap,
            // independent of category.active.
            var active = category.active
            title.text = category.title
            setAlphaByState(active)

            categoryWrapper.setOnClickListener {
                // adapterPosition is negative while the row has no current position, so the
                // callback is skipped then, but the local toggle below still runs.
                if (adapterPosition >= 0) onToggle?.invoke(adapterPosition)
                active = !active
                setAlphaByState(active)
                checkbox.isChecked = active
            }

            checkbox.visibility = View.VISIBLE
            checkbox.isChecked = active
        }

        internal fun setAlphaByState(active: Boolean) {
            // Active titles get full alpha. Inactive ones get 102 of 255, about 40 percent, on
            // black.
            val i = if (active) 255 else 102
            title.setTextColor(Color.argb(i, 0, 0, 0))
        }
    }

    interface Listener {
        fun onToggleStatus(position: Int)
    }
}
