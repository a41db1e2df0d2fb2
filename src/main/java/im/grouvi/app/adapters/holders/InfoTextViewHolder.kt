/*
 * Row that shows one piece of informational text passed to bindView; its layout id comes from
 * im.grouvi.app.R while its view id comes from kg.jia.R.
 */
package im.grouvi.app.adapters.holders

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

import kg.jia.R

class InfoTextViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

    private val infoText = itemView.findViewById<View>(R.id.info_text) as TextView

    fun bindView(restrictionText: String) {
        infoText.text = restrictionText
    }

    companion object {
        val layoutResourceId = im.grouvi.app.R.layout.info_text_element
    }
}
