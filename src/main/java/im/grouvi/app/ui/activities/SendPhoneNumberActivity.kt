/*
 * Collects a country and phone number, checks the number with libphonenumber, asks the server to
 * send an auth code and then opens short-code verification. The country comes from the saved ISO
 * code, from asynchronous detection, or from the device locale when detection fails, and the user
 * can change it in SelectCountryActivity. The `country` setter keeps the country and dial-code
 * fields in step with each assignment. `onActivityResult` uses the two request codes to apply a
 * picked country or to close this screen once verification succeeds.
 */
package im.grouvi.app.ui.activities

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.design.widget.TextInputLayout
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import android.widget.TextView
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import im.grouvi.app.App
import im.grouvi.app.Constants
import im.grouvi.app.GsonFactory
import im.grouvi.app.R
import im.grouvi.app.backend.ApiClient
import im.grouvi.app.backend.subscribers.AuthCodeSubscriber
import im.grouvi.app.core.Preferences
import im.grouvi.app.core.subscribeAsync
import im.grouvi.app.entity.Country
import im.grouvi.app.helpers.CountryHelper
import im.grouvi.app.ui.dialogs.AlertDialogFragment

class SendPhoneNumberActivity : ToolbarActivity() {
    companion object {
        private const val requestCodePickContact = 1
        private const val requestCodeVerifyShortCode = 2
    }

    /**
     * The initializer writes the backing field without running the setter, so no view is touched
     * before `onCreate` binds the lateinit fields. Every later assignment refreshes both fields: a
     * dial code of 44 shows "+44", and a null country passes null to both.
     */
    private var country : Country? = CountryHelper.getCountry("us")
        set(country) {
            field = country
            countryEditText.text = this.country?.name
            dialCodeEditText.setText(
                this.country?.let {
                    val sb = StringBuilder("+")
                    sb.append(it.dialCode)
                    sb.toString()
                }
            )
        }

    private lateinit var dialCodeEditText : EditText
    private lateinit var phoneNumberLayout : TextInputLayout
    private lateinit var phoneNumberEditText : EditText
    private lateinit var countryEditText : TextView

    override fun onCreate(savedInstanceState : Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_send_phone_number)
        setToolbarTitle(R.string.login_mobile_title)

        dialCodeEditText = findViewById(R.id.dial_code_edit_text)
        phoneNumberLayout = findViewById(R.id.phone_number_layout)
        phoneNumberEditText = findViewById(R.id.phone_number_edit_text)
        countryEditText = findViewById(R.id.country_edit_text)

        // A saved ISO code skips detection completely.
        val isoCode = Preferences.isoCode

        if (isoCode == null) {
            // `onNext` saves the detected code so later launches skip detection, and `it!!` throws
            // on a null emission. `onError` uses the first locale's country and does not save it,
            // so detection runs again next time.
            CountryHelper.getCurrentIsoCodeObservable().subscribeAsync(subscriptions,
                onNext = {
                    country = CountryHelper.getCountry(it!!)
                    Preferences.isoCode = it
                },
                onError = {
                    val defaultIsoCode : String
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        defaultIsoCode = resources.configuration.locales[0].country
                    else
                        @Suppress("DEPRECATION")
                        defaultIsoCode = resources.configuration.locale.country

                    country = CountryHelper.getCountry(defaultIsoCode)
                }
            )
        } else
            country = CountryHelper.getCountry(isoCode)

        // Any editor action, such as the keyboard's done key, sends the number, and returning true
        // consumes the event.
        phoneNumberEditText.setOnEditorActionListener { _, _, _ ->
            sendPhoneNumberToServer()
            true
        }

        // Clears the invalid-number error as soon as the user edits.
        phoneNumberEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s : Editable) {
                phoneNumberLayout.error = null
            }

            override fun beforeTextChanged(s : CharSequence, start : Int, count : Int, after : Int) {}
            override fun onTextChanged(s : CharSequence, start : Int, before : Int, count : Int) {}
        })

        countryEditText.setOnClickListener { onCountrySelect() }
        dialCodeEditText.setOnClickListener { onCountrySelect() }
        // Filled from the number saved after the last successful code request.
        phoneNumberEditText.setText(Preferences.lastPhoneNumber)
    }

    private fun onCountrySelect() {
        startActivityForResult(Intent(this, SelectCountryActivity::class.java), requestCodePickContact)
    }

    override fun onCreateOptionsMenu(menu : Menu) : Boolean {
        menuInflater.inflate(R.menu.go_forward, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(menuItem : MenuItem) : Boolean {
        if (menuItem.itemId == R.id.go_forward) {
            sendPhoneNumberToServer()
            return true
        }
        return super.onOptionsItemSelected(menuItem)
    }

    private fun sendPhoneNumberToServer() {
        // With no country selected, nothing happens and no error is shown.
        val country = country ?: return
        val isoCode = country.isoCode
        val dialCode = country.dialCode.toString()
        val phoneNumber = phoneNumberEditText.text.toString()

        // Only a number that parses as valid yields a uid. The request itself still sends the dial
        // code and the raw typed text, not the normalized uid.
        val uid = getValidUIDString(dialCode + phoneNumber, isoCode)

        if (uid != null) {
            // The progress bar is shown here and hidden only in `onFinish`.
            showProgressBar()
            ApiClient.getService().authCode(dialCode, phoneNumber).subscribeAsync(subscriptions, object : AuthCodeSubscriber() {
                override fun onSuccess() {
                    startActivityForResult(ShortCodeVerificationActivity.createIntent(this@SendPhoneNumberActivity, Constants.PHONE_NUMBER, uid, dialCode, phoneNumber, isoCode), requestCodeVerifyShortCode)
                    // Saved only after the server accepts the request, so a rejected number is not
                    // prefilled next time.
                    Preferences.lastPhoneNumber = phoneNumber
                }

                override fun onFinish(){
                    super.onFinish()
                    hideProgressBar()
                }

                // Server errors the subscriber recognizes are shown in an alert dialog.
                override fun onKnownError(message : String) =
                    AlertDialogFragment.newAlertMessage(message).show(supportFragmentManager, "error_alert")
            })
        } else
            phoneNumberLayout.error = App.s(R.string.login_mobile_invalid_number)
    }

    /**
     * Builds the uid from the parsed country code followed by the national number, with no plus or
     * separators; country code 44 and national number 2071234567 give "442071234567". Returns null
     * when parsing throws or the number is not valid for its region.
     */
    private fun getValidUIDString(phoneNumberText : String, isoCode : String?) : String? {
        val phoneUtil = PhoneNumberUtil.getInstance()

        try {
            val phoneNumber = phoneUtil.parse(phoneNumberText, isoCode)

            if (phoneUtil.isValidNumber(phoneNumber)) {
                val sb = StringBuilder()
                sb.apply {
                    append(phoneNumber.countryCode)
                    append(phoneNumber.nationalNumber)
                }
                return sb.toString()
            }
        } catch (ignored : NumberParseException) {}

        return null
    }

    override fun onActivityResult(requestCode : Int, resultCode : Int, data : Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Result of SelectCountryActivity, which was started with `requestCodePickContact`.
        if (requestCode == requestCodePickContact) {
            if (resultCode == Activity.RESULT_OK) {
                // The picked country arrives as a JSON string. A missing extra, malformed JSON or
                // a cancelled picker leaves the current country unchanged.
                val json = data?.getStringExtra(SelectCountryActivity.keyCountry)

                var newCountry : Country? = null

                if (json != null) {
                    try {
                        newCountry = GsonFactory.gson.fromJson(json, object : TypeToken<Country>() {}.type)
                    } catch (e : JsonParseException) {
                        e.printStackTrace()
                    }

                }

                if (newCountry != null)
                    // Assigning through the setter updates both visible fields.
                    country = newCountry
            }
        } else if (requestCode == requestCodeVerifyShortCode) {
            // A successful verification closes this screen as well, and any other result leaves
            // the user here to correct the number.
            if (resultCode == Activity.RESULT_OK)
                finish()
        }
    }
}
