/*
 * Builds and caches the country list from the country_codes resource, with localized names and
 * libphonenumber dial codes, and finds the device's current country code. preloadCountries fills
 * the cache on a background thread, so later getCountries calls return the cached list.
 */
package im.grouvi.app.helpers

import android.content.Context
import android.telephony.TelephonyManager
import com.google.i18n.phonenumbers.PhoneNumberUtil
import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.backend.ApiClient
import im.grouvi.app.core.subscribeInBackground
import im.grouvi.app.entity.Country
import rx.Observable
import java.util.Locale

object CountryHelper {

    /**
     * Stays null until getCountries first finishes; later calls return this list as is.
     */
    private var cachedCountries: MutableList<Country>? = null

    fun getCountries(): List<Country> {
        cachedCountries?.let { return it }

        val list = mutableListOf<Country>()
        val phoneUtil = PhoneNumberUtil.getInstance()
        val countries = App.context.resources.getStringArray(R.array.country_codes)
        for (code in countries) {
            val country = Country()
            // An empty language with the code as region yields the country name in the default
            // locale, e.g. "DE" gives "Germany" in English.
            val countryName = Locale("", code).displayCountry
            country.name = countryName
            country.isoCode = code
            country.dialCode = phoneUtil.getCountryCodeForRegion(code)
            list.add(country)
        }
        cachedCountries = list
        return list
    }

    fun getCountry(countryISOCode: String): Country? {
        // Matching ignores case, so "us" finds "US"; returns null when no code matches.
        return getCountries().firstOrNull { it.isoCode!!.lowercase(Locale.ENGLISH) == countryISOCode.lowercase(Locale.ENGLISH) }
    }

    fun getCurrentIsoCodeObservable(): Observable<String?> {
        val telephonyManager = App.context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // Without a SIM country, fall back to the server's location lookup
        return if (telephonyManager.simCountryIso.isNotEmpty()) {
            Observable.just(telephonyManager.simCountryIso)
        } else
            ApiClient.service.getCurrentLocation().map { it.countryCode }
    }

    fun preloadCountries() {
        val countries = Observable.just(Unit).map { getCountries() }
        countries.subscribeInBackground()
    }
}
