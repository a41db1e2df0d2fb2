/*
 * Email login screen that checks the typed address, asks the server to send an auth code, and
 * opens the short-code verification screen for a result. The Next button's activated state gates
 * sending: it starts activated, but when email is the only login method a EULA checkbox drives it.
 * Both the Next button and the keyboard action go through sendEmailToServer. The progress bar is
 * shown before the request and hidden either on failure or when the verification screen returns,
 * and a RESULT_OK there is forwarded to this screen's caller.
 */
package im.grouvi.app.ui.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import im.grouvi.app.App
import im.grouvi.app.Constants
import im.grouvi.app.R
import im.grouvi.app.backend.ApiClient
import im.grouvi.app.backend.subscribers.AuthCodeSubscriber
import im.grouvi.app.core.subscribeAsync
import im.grouvi.app.helpers.AppHelper
import im.grouvi.app.helpers.LoginMethod
import im.grouvi.app.ui.dialogs.AlertDialogFragment
import java.util.regex.Pattern

class SendEmailActivity : ToolbarActivity() {

    private lateinit var emailEditText: TextView
    private lateinit var nextButtonText: TextView
    private lateinit var eulaAgreementLayout: LinearLayout

    private val VALID_EMAIL_ADDRESS_REGEX =
            Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_send_email)
        setToolbarTitle(R.string.login_email_title)

        this.emailEditText = findViewById(R.id.email_edit_text)
        this.eulaAgreementLayout = findViewById(R.id.eula_agreement_layout)

        this.nextButtonText = findViewById(R.id.next_btn)
        this.nextButtonText.isActivated = true

        // Any editor action, such as the keyboard's done key, sends the address, and returning
        // true consumes the event.
        this.emailEditText.setOnEditorActionListener { _, _, _ ->
            sendEmailToServer()
            true
        }

        this.nextButtonText.setOnClickListener { sendEmailToServer() }

        val emailDomains = AppHelper.getSupportedEmailDomains()
        if (emailDomains.isNotEmpty())
            // The first supported domain is used as the example in the hint, and the hint is left
            // unchanged when the list is empty.
            this.emailEditText.hint = App.s(R.string.login_your_email_hint, emailDomains[0])

        if (AppHelper.getLoginMethods().size == 1 && AppHelper.getLoginMethods().first() == LoginMethod.EMAIL) {
            this.eulaAgreementLayout.visibility = View.VISIBLE

            val eulaCheckboxButton = findViewById<View>(R.id.login_eula_checkbox) as CheckBox
            // Starts from the checkbox's current state, so Next stays inactive until the EULA is
            // ticked.
            this.nextButtonText.isActivated = eulaCheckboxButton.isChecked
            eulaCheckboxButton.setOnCheckedChangeListener { _, isChecked ->
                this.nextButtonText.isActivated = isChecked
            }
        }
    }

    private fun sendEmailToServer() {
        // An inactive button silently ignores both click and keyboard triggers.
        if (!this.nextButtonText.isActivated) return
        val email = this.emailEditText.text.toString()

        // An invalid address only shows an alert; no request is made and the progress bar is not
        // shown.
        if (!checkEmailValidity(email)) {
            AlertDialogFragment.newAlertMessage(R.string.login_invalid_email)
                    .show(supportFragmentManager, "warning_alert")
        } else {
            // hideProgressBar is called on failure, or in onActivityResult once the code
            // verification screen returns.
            showProgressBar()
            ApiClient.service.authCodeByEmail(email).subscribeAsync(subscriptions,
                    object : AuthCodeSubscriber() {
                        override fun onSuccess() {
                            // The progress bar stays visible here. Constants.LOGIN is the request
                            // code that onActivityResult checks.
                            startActivityForResult(
                                    ShortCodeVerificationActivity.createIntent(this@SendEmailActivity, Constants.EMAIL, email),
                                    Constants.LOGIN)
                        }

                        override fun onKnownError(message: String) {
                            AlertDialogFragment.newAlertMessage(message)
                                    .show(supportFragmentManager, "error_alert")
                        }

                        override fun onFailure() {
                            hideProgressBar()
                        }
                    }
            )
        }
    }

    private fun checkEmailValidity(email: String): Boolean {
        val matcher = VALID_EMAIL_ADDRESS_REGEX.matcher(email)
        // Because the pattern is anchored with ^ and $, find() succeeds only when the whole string
        // matches.
        return matcher.find()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Runs for every returned result, including a cancel, so the screen becomes usable again
        // after the verification screen closes.
        hideProgressBar()

        // Any other result leaves this screen open so the user can edit the address and try again.
        if (requestCode == Constants.LOGIN && resultCode == Activity.RESULT_OK) {
            // Hiding activity layout before finishing
            val rootView = findViewById<View>(android.R.id.content)
            rootView.visibility = View.GONE

            setResult(Activity.RESULT_OK, data)
            finish()
        }
    }
}
