/*
 * Builds a form for adding a payment account from a PaymentService passed as JSON in the launching
 * Intent, together with the account type's enum name. onCreate inflates one text field per
 * InputField that the service returns for that type. Each edit is copied into its field's
 * inputValue, and the add button is activated only while every value is non-empty. The button
 * sends the service's account-creation request, parses the response into a BasePaymentAccount and
 * publishes it through UserManager.createdPaymentAccount before finishing. start writes both
 * extras under the companion keys that onCreate reads.
 */
package im.grouvi.app.ui.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken

import im.grouvi.app.GsonFactory
import im.grouvi.app.R
import im.grouvi.app.backend.ApiSubscriberNew
import im.grouvi.app.core.LogHelper
import im.grouvi.app.core.UserManager
import im.grouvi.app.core.subscribeAsync
import im.grouvi.app.core.toJsonString
import im.grouvi.app.entity.payment.BasePaymentAccount
import im.grouvi.app.entity.payment.PaymentService
import im.grouvi.app.entity.payment.PaymentService.InputField
import im.grouvi.app.listeners.AfterTextChangeListener
import im.grouvi.app.ui.extensions.PrefixEditText

import okhttp3.ResponseBody

class SettingsAddPaymentAccountActivity : ToolbarActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings_add_payment_account)

        val paymentServiceJson = intent.getStringExtra(keyPaymentService)
        // A missing extra or unparseable JSON leaves paymentService null; the title is then empty,
        // no fields are built and the add button does nothing.
        val paymentService = paymentServiceJson?.let {
            try {
                GsonFactory.gson.fromJson<PaymentService>(it, object : TypeToken<PaymentService>() {}.type)
            } catch (e: JsonParseException) {
                e.printStackTrace()
                null
            }
        }

        val paymentAccountTypeString = intent.getStringExtra(keyPaymentAccountType)
        val paymentAccountType = BasePaymentAccount.Type.valueOf(paymentAccountTypeString)


        setToolbarTitle(paymentService?.title ?: "")

        val inputFieldsContainer = findViewById<View>(R.id.input_fields_container) as LinearLayout
        val inputFields = paymentService?.getInputFields(paymentAccountType)
        val addBtn = findViewById<View>(R.id.add_btn) as TextView

        var focus = 0
        inputFields?.forEach {
            val editTextView = layoutInflater.inflate(R.layout.payment_input_edittext, inputFieldsContainer, false)
            val editText = editTextView.findViewById<PrefixEditText>(R.id.edit_text)
            // Fields keyed "account_number" get a phone keypad and show the service's phone
            // country prefix in front of the text.
            if (it.fieldKey == "account_number") {
                editText.inputType = InputType.TYPE_CLASS_PHONE
                editText.setPrefix(paymentService!!.phoneCountryPrefix)
            }
            // focus counts the fields built so far; only the first one, seen while the count is
            // still 0, takes focus.
            if (focus++ == 0) editText.requestFocus()
            editText.hint = it.hintText
            editText.addTextChangedListener(object : AfterTextChangeListener() {
                override fun afterTextChanged(s: Editable) {
                    // Writes straight into the InputField object, so the same list later passed to
                    // addAccount carries the typed values.
                    it.inputValue = s.toString()
                    addBtn.isActivated = allInputsFilled(inputFields)
                }
            })
            inputFieldsContainer.addView(editTextView)
        }

        addBtn.setOnClickListener {
            if (allInputsFilled(inputFields)) inputFields?.also { addAccount(it, paymentService, paymentAccountType) }
        }
    }

    /**
     * Returns true for a null or empty list, since the loop has nothing to reject, and false as
     * soon as any inputValue is empty; whitespace counts as filled.
     */
    fun allInputsFilled(inputFields: List<InputField>?): Boolean {
        inputFields?.forEach { if (it.inputValue.isEmpty()) return false }
        return true
    }

    private fun addAccount(inputFields: List<InputField>, paymentService: PaymentService?, paymentAccountType: BasePaymentAccount.Type) {
        // If the service yields no request for these fields and this type, nothing is sent and the
        // screen stays open.
        paymentService?.getMakeAccountObservable(inputFields, paymentAccountType)?.also {
            it.subscribeAsync(object : ApiSubscriberNew<ResponseBody>() {
                override fun onSuccess(result: ResponseBody) {
                    var paymentAccount: BasePaymentAccount? = null
                    // An unparseable body leaves paymentAccount null, and that null is still
                    // published before the screen closes.
                    result.string()?.also {
                        try {
                            paymentAccount = GsonFactory.gson.fromJson<BasePaymentAccount>(it, object : TypeToken<BasePaymentAccount>() {}.type)
                        } catch (e: JsonParseException) {
                            e.printStackTrace()
                        }
                    }

                    UserManager.createdPaymentAccount.onNext(paymentAccount)
                    finish()
                }

                // Errors are only logged; the activity stays open, so the user can press the
                // button again.
                override fun onError(throwable: Throwable) {
                    LogHelper.e(this, "getMakeAccountObservable", throwable)
                }
            })
        }
    }

    override fun onResume() {
        super.onResume()
        showSoftKeyboard()
    }

    override fun onPause() {
        super.onPause()
        hideSoftKeyboard()
    }

    companion object {

        /**
         * Keys shared by start, which writes the extras, and onCreate, which reads them.
         */
        const val keyPaymentService = "payment_service"
        const val keyPaymentAccountType = "payment_account_type"

        fun start(context: Context, type: BasePaymentAccount.Type, paymentService: PaymentService) {
            val intent = Intent(context, SettingsAddPaymentAccountActivity::class.java)
            // The type travels as its enum name and is restored in onCreate with valueOf.
            intent.putExtra(keyPaymentAccountType, type.name)
            intent.putExtra(keyPaymentService, paymentService.toJsonString())
            context.startActivity(intent)
        }
    }
}
