/*
 * Header row with an optional progress bar shown while waiting for online; if the layout has no
 * progress_bar view, bind does nothing.
 */
package im.grouvi.app.adapters.holders

import android.support.v7.widget.RecyclerView
import android.view.View

import kg.jia.R

class HeaderViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

    private val progressBar: View? = itemView.findViewById(R.id.progress_bar)

    fun bind(waitForOnline: Boolean) {
        progressBar?.visibility = if (waitForOnline) View.VISIBLE else View.GONE
    }

}
