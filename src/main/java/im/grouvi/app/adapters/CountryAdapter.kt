package im.grouvi.app.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView

import im.grouvi.app.entity.Country

/**
 * Lists countries with their dial codes. Filtering rewrites the given list in place, so a caller
 * holding that list can index it with the clicked position.
 */
class CountryAdapter(
    private val context: Context,
    private val countries: MutableList<Country>
) : BaseAdapter(), Filterable {

    private val allCountries = ArrayList(countries)

    override fun getCount(): Int = countries.size

    override fun getItem(position: Int): Country = countries[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(context)
            .inflate(android.R.layout.simple_list_item_2, parent, false)
        val country = countries[position]
        view.findViewById<TextView>(android.R.id.text1).text = country.name
        view.findViewById<TextView>(android.R.id.text2).text = "+${country.dialCode}"
        return view
    }

    /**
     * Matches a query found in the country name, ignoring case, or in the dial code written as
     * "+996". An empty query restores the whole list.
     */
    override fun getFilter(): Filter = object : Filter() {
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            val query = constraint?.toString()?.trim() ?: ""
            val matches = allCountries.filter {
                it.name.contains(query, true) || "+${it.dialCode}".contains(query)
            }
            return FilterResults().apply {
                values = matches
                count = matches.size
            }
        }

        @Suppress("UNCHECKED_CAST")
        override fun publishResults(constraint: CharSequence?, results: FilterResults) {
            countries.clear()
            countries.addAll(results.values as List<Country>)
            notifyDataSetChanged()
        }
    }
}
