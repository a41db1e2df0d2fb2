/*
 * Shows a section title in a list header, from either a string resource or a plain string.
 */
package im.grouvi.app.adapters.holders

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

import im.grouvi.app.R

class SectionHeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    companion object {
        val layoutResourceId = R.layout.view_holder_section_header
    }

    private val stickerTextView: TextView = itemView.findViewById(R.id.header_title)

    /**
     * Resolves the id as a string resource, so it must name one, not a raw number.
     */
    fun bindView(textId: Int) {
        stickerTextView.setText(textId)
    }

    fun bindView(text: String) {
        stickerTextView.text = text
    }
}
