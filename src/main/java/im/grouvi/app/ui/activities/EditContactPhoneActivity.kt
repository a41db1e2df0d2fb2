/*
 * Lets the user edit their own contact phone as a dial code plus national number, and saves it
 * through updateCurrentUser. onCreate reads the current number from the intent extra, and
 * initializeFields splits it into dial code and national digits. When no country comes from the
 * number, it uses the saved ISO code, then an asynchronous lookup, then the device locale. The
 * country picker returns a JSON Country to onActivityResult, which rewrites only the dial code and
 * country label. The OK item validates and saves, and a successful save finishes with RESULT_OK
 * and the sent value under keyPhoneNumber.
 */
package im.grouvi.app.ui.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.design.widget.TextInputLayout
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import im.grouvi.app.App
import im.grouvi.app.GsonFactory
import im.grouvi.app.R
import im.grouvi.app.backend.ApiClient
import im.grouvi.app.backend.subscribers.UserProfileSubscriber
import im.grouvi.app.core.Preferences
import im.grouvi.app.entity.Country
import im.grouvi.app.helpers.ContactsHelper
import im.grouvi.app.helpers.CountryHelper
import im.grouvi.app.ui.dialogs.AlertDialogFragment
import rx.Subscriber

class EditContactPhoneActivity : ToolbarActivity() {
    private lateinit var dialCodeEditText: EditText
    private lateinit var phoneNumberLayout: TextInputLayout
    private lateinit var phoneNumberEditText: EditText
    private lateinit var countryTextView: TextView
    private lateinit var countryWrapper: View
    private lateinit var deleteWrapper: View
    /**
     * Number passed in the intent. isContactPhoneChanged compares against it, and it is not
     * reassigned after onCreate.
     */
    private var phoneNumber: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        toolbarTitle.text = ""
        setContentView(R.layout.activity_edit_contact_phone)

        dialCodeEditText = findViewById<EditText>(R.id.dial_code_edit_text)
        phoneNumberLayout = findViewById(R.id.phone_number_layout)
        phoneNumberEditText = findViewById<EditText>(R.id.phone_number_edit_text)
        countryTextView = findViewById<TextView>(R.id.country_text_view)
        countryWrapper = findViewById<View>(R.id.country_wrapper)
        deleteWrapper = findViewById<View>(R.id.delete_wrapper)
        phoneNumber = intent.getStringExtra(keyPhoneNumber)

        initializeFields(phoneNumber)

        countryWrapper.setOnClickListener(onCountrySelect)
        dialCodeEditText.setOnClickListener(onCountrySelect)
        // Deleting sends an empty string rather than null, so the request carries an explicit
        // empty phone.
        deleteWrapper.setOnClickListener { updateContactPhone("") }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.ok_menu, menu)
        super.onCreateOptionsMenu(menu)
        return true
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            R.id.ok_button -> {
                // When nothing changed, the screen closes with no network call and no setResult,
                // so the caller sees Android's default RESULT_CANCELED.
                if (isContactPhoneChanged()) {
                    // The plus sign is stripped so that the remaining digits can be read as an
                    // integer country code, for example "+44" becomes "44".
                    val dialCode = dialCodeEditText.text.toString().replace("+", "")
                    val enteredPhoneNumber = phoneNumberEditText.text.toString()
                    if (dialCode.isNotEmpty() && enteredPhoneNumber.isNotEmpty()) {
                        val regionCode = PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(Integer.parseInt(dialCode))
                        // Concatenates without a plus, for example "44" and "7700900123" give
                        // "447700900123", which getUIDString normalises for the region.
                        val uid = "$dialCode$enteredPhoneNumber"
                        val grouviUid = ContactsHelper.getUIDString(uid, regionCode)

                        // A null from getUIDString is checked as an empty string, so it takes the
                        // error branch instead of being saved.
                        if (!ContactsHelper.checkPhoneNumberValidity(grouviUid ?: "", regionCode)) {
                            phoneNumberLayout.error = App.s(R.string.login_mobile_invalid_number)
                        } else {
                            updateContactPhone(grouviUid)
                        }
                    } else {
                        // An empty dial code or number field clears the phone on the server, as
                        // the delete row does.
                        updateContactPhone("")
                    }
                } else {
                    hideSoftKeyboard()
                    finish()
                }
            }
            else -> {
                return super.onOptionsItemSelected(menuItem)
            }
        }
        return true
    }

    private fun initializeFields(contactPhone: String?) {
        var countryISOCode: String? = null

        if (contactPhone != null && contactPhone.isNotEmpty()) {
            val phoneUtil = PhoneNumberUtil.getInstance()
            try {
                // Adding one "+" after removing any existing ones makes parse read the country
                // code from the number itself, so the empty default region is not needed. For
                // example, "15551234567" gives country code 1.
                val phoneNumber = phoneUtil.parse("+${contactPhone.replace("+", "")}", "")
                dialCodeEditText.setText(App.s(R.string.dial_code, phoneNumber.countryCode))
                phoneNumberEditText.append(phoneNumber.nationalNumber.toString())
                countryISOCode = phoneUtil.getRegionCodeForCountryCode(phoneNumber.countryCode)
            } catch (e: NumberParseException) {
                System.err.println("NumberParseException was thrown: " + e.toString())
                // On a parse failure the raw stored value is shown with an error. The dial code
                // stays empty until the country resolution below fills it.
                phoneNumberEditText.append(contactPhone)
                phoneNumberLayout.error = App.s(R.string.login_mobile_invalid_number)
            }
        }
        // Fallback order is parsed number, then cached Preferences.isoCode, then the asynchronous
        // lookup.
        if (countryISOCode == null) {
            countryISOCode = Preferences.isoCode
        }
        if (countryISOCode == null) {
            subscribe(CountryHelper.getCurrentIsoCodeObservable(), object : Subscriber<String?>() {
                override fun onError(e: Throwable) {
                    // Android N and later expose a locale list, and its first entry is used. Older
                    // versions read the single locale field.
                    val locale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) App.context.resources.configuration.locales[0] else App.context.resources.configuration.locale
                    showCurrentCountryNameAndCode(locale.country)
                }

                override fun onNext(countryCode: String?) {
                    showCurrentCountryNameAndCode(countryCode!!)
                    // Caching the code lets later opens skip the lookup.
                    Preferences.isoCode = countryCode
                }

                override fun onCompleted() {}
            })
        } else {
            showCurrentCountryNameAndCode(countryISOCode)
        }
    }

    private fun showCurrentCountryNameAndCode(countryISOCode: String) {
        var country = CountryHelper.getCountry(countryISOCode)
        // An ISO code that CountryHelper does not know falls back to a fixed country with dial
        // code 1.
        if (country == null) {
            country = Country().apply {
                name = "United States"
                isoCode = "us"
                dialCode = 1
            }
        }

        // setCountry also rewrites the dial code field, including when initializeFields already
        // set it from the parsed number.
        setCountry(country)
    }

    private fun isContactPhoneChanged(): Boolean {
        var newPhoneNumber: String? = null
        // A new number is built only when both fields have text. Otherwise it stays null.
        if (dialCodeEditText.text.isNotEmpty() && phoneNumberEditText.text.isNotEmpty()) {
            // The dial code text includes whatever the dial_code resource formats around it.
            // Comparison with the stored value is plain string equality, so formatting differences
            // count as a change.
            newPhoneNumber = dialCodeEditText.text.toString() + phoneNumberEditText.text.toString()
        }
        val oldPhoneNumber = phoneNumber
        // Empty fields with an empty stored number count as unchanged. A null stored number also
        // matches null at the return below.
        if (newPhoneNumber == null && oldPhoneNumber != null && oldPhoneNumber.isEmpty()) {
            return false
        }
        return newPhoneNumber != phoneNumber
    }

    private fun updateContactPhone(contactPhone: String?) {
        // The progress bar is hidden only on the error paths, because success finishes the
        // activity.
        showProgressBar()
        subscribe(ApiClient.getService().updateCurrentUser(null, null, null, null, null, contactPhone), object : UserProfileSubscriber<Void>(App.context) {
            override fun onSuccess() {
                hideSoftKeyboard()
                val resultIntent = Intent()
                // Returns exactly the value sent, "" for a deletion, so the caller can update its
                // own display.
                resultIntent.putExtra(keyPhoneNumber, contactPhone)

                setResult(Activity.RESULT_OK, resultIntent)
                finish()
            }

            // The returned error list and error data are not shown. The user sees a generic error
            // alert and stays on the screen.
            override fun onUnprocessableEntity(errors: List<String>, errorData: Map<String, Any>) {
                hideProgressBar()

                AlertDialogFragment.newAlertMessage(R.string.error).show(supportFragmentManager, "error_alert")
            }

            override fun onFailure() {
                super.onFailure()
                hideProgressBar()
            }
        })
    }

    private fun setCountry(country: Country) {
        countryTextView.text = country.name
        val dialCode = country.dialCode.toString()
        dialCodeEditText.setText(App.s(R.string.dial_code, dialCode))
    }

    /**
     * The country row and the dial code field both use this listener, so both open the picker.
     */
    private val onCountrySelect = View.OnClickListener {
        val intent = Intent(this, SelectCountryActivity::class.java)
        startActivityForResult(intent, PICK_COUNTRY_REQUEST)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == PICK_COUNTRY_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                // A null intent or a missing extra leaves country null, and the current selection
                // is kept.
                val countryJson = data?.getStringExtra(SelectCountryActivity.keyCountry)
                var country: Country? = null

                try {
                    if (countryJson != null) {
                        country = GsonFactory.gson.fromJson<Country>(countryJson, object : TypeToken<Country>() {}.type)
                    }
                } catch (e: JsonParseException) {
                    e.printStackTrace()
                }
                // Malformed JSON is only logged, and the fields stay as they were.
                if (country != null) {
                    setCountry(country)
                }
            }
        }
    }

    companion object {
        val keyPhoneNumber = "phoneNumber"
        val PICK_COUNTRY_REQUEST = 1

        /**
         * phoneNumber may be null. onCreate then leaves the number fields empty and only resolves
         * a country.
         */
        fun getIntent(context: Context, phoneNumber: String?): Intent {
            val intent = Intent(context, EditContactPhoneActivity::class.java)
            intent.putExtra(keyPhoneNumber, phoneNumber)
            return intent
        }
    }
}
