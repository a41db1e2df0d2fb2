/*
 * Base for a payment service that lists the input fields needed to add an account and turns them
 * into a request map and an Rx Observable, with an optional action. The companion maps a service
 * name to a new instance, returning null for any other name.
 */
package im.grouvi.app.entity.payment

import im.grouvi.app.entity.DynamicAction
import im.grouvi.app.entity.payment.braintree.BraintreePaymentService
import im.grouvi.app.entity.payment.mobilnik.MobilnikPaymentService
import okhttp3.ResponseBody
import rx.Observable

abstract class PaymentService {
    var name: String = ""
    var title: String = ""
    abstract var canAddRegularAccount: Boolean
    abstract var canAddMerchantAccount: Boolean
    var currencyCode: String = ""
    var phoneCountryPrefix: String = ""
    var supportPhoneNumber: String = ""

    /**
     * One form field whose inputValue holds the entered text and starts empty.
     */
    class InputField (var fieldKey: String = "", var hintText: String? = null) {
        var inputValue: String = ""
    }

    open fun getInputFields(accountType: BasePaymentAccount.Type?): List<InputField> {
        return ArrayList()
    }

    open fun getMakeAccountObservable(inputFields: List<InputField>, accountType: BasePaymentAccount.Type): Observable<ResponseBody> {
        // The default emits no items and completes at once.
        return Observable.empty()
    }

    open fun getInputAsMap(accountType: BasePaymentAccount.Type, inputFields: List<InputField>): HashMap<String, Any> {
        var map: HashMap<String, Any> = HashMap()
        map["payment_service"] = name
        // The enum name in lower case, so MERCHANT is sent as "merchant".
        map["account_type"] = accountType.name.toLowerCase()

        return map
    }

    open fun getAction(accountType: BasePaymentAccount.Type): DynamicAction? {
        return null
    }

    companion object {
        fun getClassByServiceName(name: String): PaymentService? {
            return when (name) {
                "mobilnik" -> MobilnikPaymentService()
                "braintree" -> BraintreePaymentService()
                else -> null
            }
        }
    }
}
