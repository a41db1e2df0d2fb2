/*
 * Runs the short-code step of login. It reads the login provider, email, phone code, phone number
 * and country code from the launching intent, shows where the code went, and submits the code by
 * itself once four characters are typed. Verification sends a parameter map through LoginHelper's
 * login observable. Completion finishes with RESULT_OK, while an unregistered user goes to
 * CreateProfileActivity and that screen's OK result is passed back up. A successful resend
 * disables the resend button, and a Handler-posted runnable re-enables it 15 seconds later.
 * createIntent fills the extras that onCreate reads.
 */
package im.grouvi.app.ui.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.TextInputLayout
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView

import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil

import im.grouvi.app.App
import im.grouvi.app.Constants
import im.grouvi.app.R
import im.grouvi.app.backend.ApiClient
import im.grouvi.app.backend.subscribers.AuthCodeSubscriber
import im.grouvi.app.backend.subscribers.LoginWithVerificationCodeSubscriber
import im.grouvi.app.core.LogHelper
import im.grouvi.app.core.subscribeAsync
import im.grouvi.app.helpers.LoginHelper
import im.grouvi.app.ui.dialogs.AlertDialogFragment

import rx.Observable

class ShortCodeVerificationActivity : ToolbarActivity() {

    /**
     * Created in onCreate and used by resendCode and onDestroy, so those must only run after
     * onCreate.
     */
    private var handler: Handler? = null
    lateinit private var shortCodeLayout: TextInputLayout
    lateinit private var shortCodeEditText: EditText
    lateinit private var resendButton: TextView
    lateinit private var loginEmail: String
    private var loginPhoneCode = ""
    lateinit private var loginPhoneNumber: String
    lateinit private var loginProvider: String
    /**
     * True while a resend is allowed; toggleResendButton flips it together with the button's
     * enabled state.
     */
    private var resendToggleBoolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shortcode_verification)
        handler = Handler()

        val phoneNumberTextView = findViewById<TextView>(R.id.phone_number_text_view)
        shortCodeLayout = findViewById<TextInputLayout>(R.id.short_code_layout)
        shortCodeEditText = findViewById<EditText>(R.id.short_code_edit_text)
        resendButton = findViewById<TextView>(R.id.resend_button)

        loginProvider = intent.extras.getString(Constants.KEY_LOGIN_PROVIDER, null)
        loginEmail = intent.extras.getString(Constants.KEY_LOGIN_EMAIL, null)
        // Phone code and number fall back to "" because createIntent puts them only when non-null;
        // the country code stays null when absent.
        loginPhoneCode = intent.extras.getString(Constants.KEY_LOGIN_PHONE_CODE, "")
        loginPhoneNumber = intent.extras.getString(Constants.KEY_LOGIN_PHONE_NUMBER, "")
        val countryCode = intent.extras.getString(Constants.KEY_COUNTRY_CODE, null)

        if (loginProvider == Constants.PHONE_NUMBER) {
            setToolbarTitle(R.string.login_mobile_code_verification_title)
        } else {
            setToolbarTitle(R.string.login_email_code_verification_title)
        }

        if (loginProvider == Constants.PHONE_NUMBER) {
            // For the phone provider the email extra is parsed as a number, using the country code
            // as region, and shown in international form; a parse failure is only logged, and the
            // text view keeps its layout text.
            try {
                phoneNumberTextView.text = formatPhoneNumberInternational(loginEmail, countryCode)
            } catch (e: NumberParseException) {
                LogHelper.e(e)
            }
        } else {
            phoneNumberTextView.text = loginEmail
        }

        shortCodeEditText.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {

            }

            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun afterTextChanged(editable: Editable) {
                // Any edit clears an earlier incorrect-code error.
                shortCodeLayout.error = null

                // Only a length of exactly four submits, so typing a fifth character does not
                // resubmit, but deleting back to four does.
                if (shortCodeEditText.text.length == 4) {
                    verifyShortCode(shortCodeEditText.text.toString())
                }
            }
        })

        setResendClickListener()
    }

    private fun setResendClickListener() {
        resendButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                resendCode()
            }
        })
    }

    private fun resendCode() {
        // Taps during the 15-second cooldown are ignored.
        if (!resendToggleBoolean) {
            return
        }

        val observable: Observable<*>
        if (loginProvider == Constants.PHONE_NUMBER) {
            observable = ApiClient.service.authCode(loginPhoneCode, loginPhoneNumber)
        } else {
            observable = ApiClient.service.authCodeByEmail(loginEmail)
        }

        observable.subscribeAsync(subscriptions, object : AuthCodeSubscriber() {
            override fun onSuccess() {
                // Starting from true, this disables the button and sets the flag to false; the
                // runnable posted next toggles again after 15000 ms, leaving the button enabled
                // and the flag true.
                toggleResendButton()
                // Re-enable the resend button after 15 seconds
                handler!!.postDelayed(enableButtonRunnable, 15000)
                showShortCodeSentDialog()
            }

            override fun onKnownError(message: String) {
                AlertDialogFragment.newAlertMessage(message).show(supportFragmentManager, "error_alert")
            }

        })
    }

    private fun showShortCodeSentDialog() {
        // The phone provider gets the phone alert text; every other provider gets the email text.
        val message = if (loginProvider == Constants.PHONE_NUMBER) R.string.login_mobile_resend_code_alert else R.string.login_mobile_resend_code_email
        AlertDialogFragment.newInstance(message, null, R.string.login_mobile_resend_code_alert_got_it, null, null)
                .show(supportFragmentManager, "error_alert")
    }

    /**
     * Kept as one field instance so that removeCallbacks in onDestroy can cancel the same runnable
     * that was posted.
     */
    private val enableButtonRunnable = object : Runnable {
        override fun run() {
            toggleResendButton()
        }
    }

    private fun toggleResendButton() {
        // The button is set from the negated old flag before the flag flips, so both end in the
        // same state.
        resendButton.isEnabled = !resendToggleBoolean
        resendToggleBoolean = !resendToggleBoolean
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops a pending re-enable so it cannot touch the views after the activity is destroyed.
        handler!!.removeCallbacks(enableButtonRunnable)
    }

    @Throws(NumberParseException::class)
    private fun formatPhoneNumberInternational(rawPhoneNumber: String, countryCode: String): String {
        val phoneUtil = PhoneNumberUtil.getInstance()
        val phoneNumber = phoneUtil.parse(rawPhoneNumber, countryCode)
        return phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL)
    }

    fun verifyShortCode(shortCode: String) {
        // The text watcher only calls this at length four, so this branch covers other callers
        // that pass shorter codes.
        if (shortCode.length < 4) {
            shortCodeLayout.error = App.s(R.string.login_incorrect_code)
            return
        } else {
            showProgressBar()

            val params = HashMap<String, String>()
            // Only EMAIL sends the email key; any other provider, PHONE_NUMBER included, sends
            // both phone fields. The code itself is always added.
            if (loginProvider == Constants.EMAIL) {
                params.put("email", loginEmail)
            } else {
                params.put("phone_code", loginPhoneCode)
                params.put("phone_number", loginPhoneNumber)
            }
            params.put("code", shortCode)

            LoginHelper.getLoginObservable(loginProvider, params).subscribeAsync(subscriptions, object : LoginWithVerificationCodeSubscriber() {
                override fun onKnownError(message: String) {
                    AlertDialogFragment.newAlertMessage(message).show(supportFragmentManager, "error_alert")
                }

                override fun onNotRegistered() {
                    // Passes the entered code and contact details to profile creation under
                    // request code LOGIN; onActivityResult handles the result.
                    startActivityForResult(CreateProfileActivity.createIntent(this@ShortCodeVerificationActivity, loginProvider, loginEmail, loginPhoneCode, loginPhoneNumber, shortCode), Constants.LOGIN)
                }

                override fun onInvalidCode() {
                    shortCodeLayout.error = App.s(R.string.login_incorrect_code)
                }

                // After the base handling, reports success to the caller and closes this screen.
                override fun onCompleted() {
                    super.onCompleted()

                    setResult(Activity.RESULT_OK, Intent())
                    finish()
                }

                override fun onFailure() {
                    // The progress bar is hidden here only on failure.
                    hideProgressBar()
                }
            })
        }
    }

    companion object {
        /**
         * Optional phone and country values are put only when non-null, so onCreate sees its
         * defaults for any that were left out.
         */
        fun createIntent(context: Context, provider: String, email: String, phoneCode: String? = null, phoneNumber: String? = null, isoCode: String? = null): Intent {
            val intent = Intent(context, ShortCodeVerificationActivity::class.java)
            intent.putExtra(Constants.KEY_LOGIN_PROVIDER, provider)
            intent.putExtra(Constants.KEY_LOGIN_EMAIL, email)
            phoneCode?.let { intent.putExtra(Constants.KEY_LOGIN_PHONE_CODE, phoneCode) }
            phoneNumber?.let { intent.putExtra(Constants.KEY_LOGIN_PHONE_NUMBER, phoneNumber) }
            isoCode?.let { intent.putExtra(Constants.KEY_COUNTRY_CODE, isoCode) }
            return intent
        }
    }

    override fun onBackPressed() {
        // Back always reports cancellation to the caller.
        setResult(RESULT_CANCELED, Intent())
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only an OK result from the profile screen under LOGIN closes this screen with OK; the
        // content is hidden first so the form is not shown while the activity finishes.
        if (requestCode == Constants.LOGIN && resultCode == RESULT_OK) {
            findViewById<View>(android.R.id.content).visibility = View.GONE
            setResult(Activity.RESULT_OK, Intent())
            finish()
        }

    }

}
