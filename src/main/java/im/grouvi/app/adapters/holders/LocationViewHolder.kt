/*
 * Shows one location name as a row with a title and subtitle, and reports taps to a listener by
 * position.
 */
package im.grouvi.app.adapters.holders

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

import im.grouvi.app.R
import im.grouvi.app.entity.LocationName

class LocationViewHolder(
        itemView: View,
        private val listener: Listener
): RecyclerView.ViewHolder(itemView), View.OnClickListener {

    private val titleText = itemView.findViewById<TextView>(R.id.title)
    private val subtitleText = itemView.findViewById<TextView>(R.id.subtitle)

    init {
        itemView.setOnClickListener(this)
    }

    fun bindView(locationName: LocationName) {
        titleText.text = locationName.locationTitle
        subtitleText.text = locationName.locationSubtitle
    }

    override fun onClick(v: View) {
        // Only the position is passed, so the listener must map it back to its own data;
        // adapterPosition is read at tap time.
        listener.onLocationClick(adapterPosition)
    }

    interface Listener {
        fun onLocationClick(position: Int)
    }

    companion object {
        val layoutResourceId = R.layout.location_element
    }
}
