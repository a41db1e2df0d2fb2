/*
 * Shows a searchable list of countries from CountryHelper and hands the tapped one back to the
 * caller as a JSON string under keyCountry, then closes. The list, adapter and list view are set
 * up together in onCreate, and each edit in the search box passes the whole current text,
 * lowercased, to the adapter's filter. The caller reads the chosen country from the result intent
 * only when the result code is RESULT_OK.
 */
package im.grouvi.app.ui.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ListView
import im.grouvi.app.R
import im.grouvi.app.adapters.CountryAdapter
import im.grouvi.app.core.toJsonString
import im.grouvi.app.entity.Country
import im.grouvi.app.helpers.CountryHelper

class SelectCountryActivity : Activity() {

    /**
     * A copy of the helper's countries, owned here and shared with the adapter, so the click
     * handler can index into the same list the adapter was built from.
     */
    lateinit var countryList: ArrayList<Country>
    lateinit var countryAdapter: CountryAdapter
    lateinit var countriesListView: ListView
    lateinit var searchEditText: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_country)

        countryList = ArrayList()
        countryList.addAll(CountryHelper.getCountries())

        countriesListView = findViewById(R.id.country_select_listView)
        searchEditText = findViewById(R.id.country_search_editText)
        countryAdapter = CountryAdapter(this, countryList)
        countriesListView.adapter = countryAdapter
        countriesListView.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            // return the selected country
            val intent = Intent()
            // The country is serialized with toJsonString, so the receiver has to parse the extra
            // back into a Country.
            intent.putExtra(keyCountry, countryList[position].toJsonString())
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
        searchEditText.addTextChangedListener(SearchTextWatcher())
    }

    private inner class SearchTextWatcher : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(textFromEditText: Editable) {
            // Runs after every change with the full text rather than the changed part, so clearing
            // the box passes an empty string to the filter.
            countryAdapter.filter.filter(textFromEditText.toString().toLowerCase())
        }
    }

    companion object {
        /**
         * Extra name under which the selected country's JSON is stored in the result intent.
         */
        val keyCountry = "country"
    }
}
