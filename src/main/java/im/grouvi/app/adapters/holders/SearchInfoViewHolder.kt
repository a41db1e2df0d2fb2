/*
 * Shows a single line of informational text in search results, from either a string resource or a
 * plain string.
 */
package im.grouvi.app.adapters.holders

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

import im.grouvi.app.R

class SearchInfoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    companion object {
        val layoutResourceId: Int
            get() = R.layout.view_holder_search_info
    }

    private val textView: TextView = itemView.findViewById(R.id.text_view)

    /**
     * textId must be a string resource id; setText(int) looks it up and throws if no such resource
     * exists.
     */
    fun bind(textId: Int) {
        textView.setText(textId)
    }

    fun bind(text: String) {
        textView.text = text
    }
}
