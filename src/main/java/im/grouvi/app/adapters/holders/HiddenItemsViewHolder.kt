/*
 * Row with a title and a count badge that invokes the given callback on any tap of the whole row.
 */
package im.grouvi.app.adapters.holders

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

import im.grouvi.app.R
import im.grouvi.app.core.setOnSingleClickListener

class HiddenItemsViewHolder(
        convertView: View,
        private val onClick: () -> Unit
) : RecyclerView.ViewHolder(convertView) {

    private val titleTextView: TextView = convertView.findViewById(R.id.title)
    private val counterTextView: TextView = convertView.findViewById(R.id.counter)

    init {
        convertView.setOnSingleClickListener {
            onClick.invoke()
        }
        // The counter is set to the activated state once; bind changes only its text and
        // visibility.
        counterTextView.isActivated = true
    }

    fun bind(title: String, count: Int) {
        titleTextView.text = title
        // A count of 0 or below hides the badge instead of showing 0.
        if (count > 0) {
            counterTextView.visibility = View.VISIBLE
            counterTextView.text = count.toString()
        } else {
            counterTextView.visibility = View.GONE
        }
    }

    companion object {
        val layoutResourceId = R.layout.view_holder_hidden_items
    }

}
