/*
 * Picks the BasePaymentAccount subclass from the "payment_service" string. Gson then binds the
 * unchanged object to that class, so any adapter registered for the subclass handles the fields.
 */
package im.grouvi.app.entity.gson

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import im.grouvi.app.entity.payment.BasePaymentAccount
import im.grouvi.app.entity.payment.braintree.BraintreePaymentAccount
import im.grouvi.app.entity.payment.mobilnik.MobilnikPaymentAccount
import java.lang.reflect.Type

class PaymentAccountJsonDeserializer : JsonDeserializer<BasePaymentAccount> {

    override fun deserialize(json: JsonElement,
                             typeOfT: Type?,
                             context: JsonDeserializationContext
    ): BasePaymentAccount? {
        val accountJsonObject = json.asJsonObject
        // Matching is exact and case-sensitive: "Braintree" would not match. A missing key or an
        // unlisted service yields null rather than an exception.
        return when(accountJsonObject["payment_service"]?.asString) {
            "braintree" ->
                context.deserialize(accountJsonObject, BraintreePaymentAccount::class.java)
            "mobilnik" ->
                context.deserialize(accountJsonObject, MobilnikPaymentAccount::class.java)
            else -> null
        }
    }

}
