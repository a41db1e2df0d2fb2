/*
 * Picks the PaymentService subclass from the service's "name" field. Gson then binds the same JSON
 * object to that class, through whatever handling Gson holds for it.
 */
package im.grouvi.app.entity.gson

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import im.grouvi.app.entity.payment.PaymentService
import im.grouvi.app.entity.payment.braintree.BraintreePaymentService
import im.grouvi.app.entity.payment.mobilnik.MobilnikPaymentService
import java.lang.reflect.Type

class PaymentServiceJsonDeserializer : JsonDeserializer<PaymentService> {

    override fun deserialize(json: JsonElement,
                             typeOfT: Type?,
                             context: JsonDeserializationContext
    ): PaymentService? {
        val serviceJsonObject = json.asJsonObject
        // The key here is "name", not "payment_service" as for accounts. Any value other than the
        // two listed, or an absent key, returns null.
        return when(serviceJsonObject["name"]?.asString) {
            "braintree" ->
                context.deserialize(serviceJsonObject, BraintreePaymentService::class.java)
            "mobilnik" ->
                context.deserialize(serviceJsonObject, MobilnikPaymentService::class.java)
            else -> null
        }
    }

}
