/*
 * Describes the Braintree wallet option: it offers an add action only for merchant accounts,
 * supplies the three merchant credential prompts and turns the entries into an API request.
 * Filled-in fields from getInputFields pass through getInputAsMap, which nests them under a
 * details key on the base map. That map goes to addPaymentMethod, and its Observable is returned
 * for the caller to subscribe to.
 */
package im.grouvi.app.entity.payment.braintree

import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.backend.ApiClient
import im.grouvi.app.entity.DynamicAction
import im.grouvi.app.entity.payment.BasePaymentAccount.Type
import im.grouvi.app.entity.payment.PaymentService
import okhttp3.ResponseBody
import rx.Observable

class BraintreePaymentService : PaymentService() {
    override var canAddRegularAccount: Boolean = false
    override var canAddMerchantAccount: Boolean = false

    init {
        currencyCode = "USD"
        name = BraintreePaymentAccount.type
        phoneCountryPrefix = ""
        title = App.s(R.string.settings_cell_wallets_add_braintree)

        // This runs after the false initializers above, so merchant accounts end up enabled while
        // regular ones stay off.
        canAddMerchantAccount = true
    }

    override fun getAction(accountType: Type): DynamicAction? {
        // && binds tighter than ||, so each type is checked against its own flag; a disallowed
        // type defers to the base class.
        return if (accountType == Type.REGULAR && canAddRegularAccount || accountType == Type.MERCHANT && canAddMerchantAccount) {
            DynamicAction(name, 0, title)
        } else super.getAction(accountType)
    }

    override fun getInputFields(accountType: Type?): MutableList<InputField> {
        val inputFields: MutableList<InputField> = ArrayList()

        // Regular and null types get an empty list.
        when (accountType) {
            Type.MERCHANT -> {
                inputFields.add(InputField("merchant_id", App.s(R.string.settings_cell_wallets_add_bottom_sheet_braintree_merchant_id)))
                inputFields.add(InputField("public_key", App.s(R.string.settings_cell_wallets_add_bottom_sheet_braintree_public_key)))
                inputFields.add(InputField("private_key", App.s(R.string.settings_cell_wallets_add_bottom_sheet_braintree_private_key)))
            }
            else -> {}
        }

        return inputFields
    }

    override fun getMakeAccountObservable(inputFields: List<InputField>, accountType: Type): Observable<ResponseBody> {
        val inputAsMap = getInputAsMap(accountType, inputFields)
        return ApiClient.service.addPaymentMethod(inputAsMap)
    }

    override fun getInputAsMap(accountType: Type, inputFields: List<InputField>): HashMap<String, Any> {
        val map: HashMap<String, Any> = super.getInputAsMap(accountType, inputFields)
        val fields = HashMap<String, Any>()

        // Each entry maps fieldKey to inputValue, e.g. merchant_id to the typed id.
        for (field in inputFields) {
            fields[field.fieldKey] = field.inputValue
        }

        // This replaces any details entry the base map already held.
        map["details"] = fields

        return map
    }
}
