/*
 * Describes the Mobilnik wallet option: both regular and merchant accounts can be added, each with
 * its own prompts, and the entries are sent to addPaymentMethod. Regular accounts ask for a phone
 * number that getInputAsMap prefixes with the country code, and merchant accounts ask for a key id
 * and secret key. All values are nested under a details key on top of the base request map.
 */
package im.grouvi.app.entity.payment.mobilnik

import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.backend.ApiClient
import im.grouvi.app.entity.DynamicAction
import im.grouvi.app.entity.payment.BasePaymentAccount.Type
import im.grouvi.app.entity.payment.PaymentService
import okhttp3.ResponseBody
import rx.Observable

class MobilnikPaymentService : PaymentService() {
    override var canAddRegularAccount: Boolean = false
    override var canAddMerchantAccount: Boolean = false

    init {
        currencyCode = "KGS"
        name = MobilnikPaymentAccount.type
        phoneCountryPrefix = "+996"
        supportPhoneNumber = "+996700000000"
        title = App.s(R.string.settings_cell_wallets_add_mobilnik)

        canAddRegularAccount = true
        // These run after the false initializers above, so both account types end up enabled and
        // getAction offers an action for each.
        canAddMerchantAccount = true
    }

    override fun getAction(accountType: Type): DynamicAction? {
        return if (accountType == Type.REGULAR && canAddRegularAccount || accountType == Type.MERCHANT && canAddMerchantAccount) {
            DynamicAction(name, 0, title)
        } else super.getAction(accountType)
    }

    override fun getInputFields(accountType: Type?): MutableList<InputField> {
        val inputFields: MutableList<InputField> = ArrayList()

        // A null type yields an empty list.
        if (accountType != null) {
            when (accountType) {
                Type.REGULAR -> inputFields.add(InputField("account_number", App.s(R.string.settings_cell_wallets_phone_number)))
                Type.MERCHANT -> {
                    // The merchant prompts reuse the Braintree public and private key labels.
                    inputFields.add(InputField("key_id", App.s(R.string.settings_cell_wallets_add_bottom_sheet_braintree_public_key)))
                    inputFields.add(InputField("secret_key", App.s(R.string.settings_cell_wallets_add_bottom_sheet_braintree_private_key)))
                }
                else -> {}
            }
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

        for (field in inputFields) {
            // Example: prefix "+996" and input "700123456" give "996700123456".
            when (field.fieldKey) {
                "account_number" -> {
                    // The account number is sent with the country prefix, without the leading "+"
                    fields[field.fieldKey] = phoneCountryPrefix.replace("+", "") + field.inputValue
                }
                else -> {
                    // Any other key, such as key_id or secret_key, is copied unchanged.
                    fields[field.fieldKey] = field.inputValue
                }
            }
        }

        // This overwrites any details entry from the base map.
        map["details"] = fields

        return map
    }
}
