/*
 * Header row of an explore list, with its text set from either a string resource id or a literal
 * string.
 */
package im.grouvi.app.adapters.holders

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import im.grouvi.app.R

class ExploreSectionHeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val headerTitle: TextView = itemView.findViewById(R.id.header_title)

    /**
     * textId must be a string resource id, because setText(Int) looks it up in resources rather
     * than showing the number.
     */
    fun bindView(textId: Int) {
        headerTitle.setText(textId)
    }

    fun bindView(text: String) {
        headerTitle.text = text
    }

    companion object {
        val layoutResourceId = R.layout.view_holder_explore_section_header
    }
}
