/*
 * Shows the profile list footer as either a progress indicator or an info message, depending on
 * the footer element's state.
 */
package im.grouvi.app.adapters.holders

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import im.grouvi.app.R
import im.grouvi.app.adapters.ProfilePageAdapter

class ProfileFooterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    companion object {
        val layoutResourceId: Int
            get() = R.layout.profile_footer_element
    }

    private val progressBar: LinearLayout = itemView.findViewById<View>(R.id.footerprogress_barprogress_bar) as LinearLayout
    private val groupListInfoText: TextView = itemView.findViewById<View>(R.id.groups_list_info_text) as TextView

    fun bindView(footerElement: ProfilePageAdapter.FooterElement) {
        // The progress bar and the message are set as opposites, so exactly one is shown.
        progressBar.visibility = if (footerElement.inProgress) View.VISIBLE else View.GONE
        groupListInfoText.visibility = if (footerElement.inProgress) View.GONE else View.VISIBLE
        // The message is set even while hidden, so it is already in place once progress ends.
        groupListInfoText.text = footerElement.messageText
    }
}
