/*
 * Shows a flat list of locations with one view type, where each holder reports clicks by adapter
 * position. The adapter acts as the holders' listener, maps that position to the location's id and
 * forwards it to the Listener given at construction. Each addLocations call replaces the whole
 * list.
 */
package im.grouvi.app.adapters

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import im.grouvi.app.adapters.holders.LocationViewHolder
import im.grouvi.app.entity.LocationName

class SearchLocationAdapter(private val locationClickListener : Listener)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>(), LocationViewHolder.Listener {

    companion object {
        private const val VIEW_TYPE_LOCATION = 0
    }

    private val locations = mutableListOf<LocationName>()

    /**
     * No header rows, so the position indexes the list directly.
     */
    override fun onLocationClick(position: Int) {
        locationClickListener.onLocationClick(locations[position].locationId)
    }

    fun clear() {
        locations.clear()
        notifyDataSetChanged()
    }

    fun addLocations(locations : List<LocationName>) {
        // Clears first, so each call replaces the old results instead of adding to them.
        clear()
        this.locations.addAll(locations)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return LocationViewHolder(inflater.inflate(LocationViewHolder.layoutResourceId, parent, false), this)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The safe cast skips binding for any holder that is not a LocationViewHolder.
        val locationHolder = (holder as? LocationViewHolder )
        locationHolder?.bindView(locations[position])
    }

    override fun getItemCount(): Int = locations.size

    override fun getItemViewType(position: Int): Int = VIEW_TYPE_LOCATION

    interface Listener {
        fun onLocationClick(locationId: String?)
    }
}
