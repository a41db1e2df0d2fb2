/*
 * Converts MobilnikPaymentAccount to and from JSON where the credentials sit in a nested "details"
 * object, beside the base account fields and a "payment_service" marker. Serialize and deserialize
 * are independent and share no state.
 */
package im.grouvi.app.entity.gson

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import im.grouvi.app.entity.payment.BasePaymentAccount
import im.grouvi.app.entity.payment.mobilnik.MobilnikPaymentAccount
import java.lang.reflect.Type

class MobilnikPaymentAccountAdapter : JsonSerializer<MobilnikPaymentAccount>,
    JsonDeserializer<MobilnikPaymentAccount> {

    override fun serialize(mobilnik: MobilnikPaymentAccount,
                           typeOfSrc: Type?,
                           context: JsonSerializationContext
    ): JsonElement? {
        // The top-level object is built by asking for the base type, not MobilnikPaymentAccount,
        // so Gson does not route back into this adapter when it is registered for that class.
        val jsonObject = context.serialize(mobilnik, BasePaymentAccount::class.java).asJsonObject
        jsonObject.addProperty("payment_service", mobilnik.paymentService)

        val details = JsonObject()
        // Null credentials are skipped, but "details" is always added. An account with only
        // accountNumber "123" gives {"account_number":"123"}, and one with none gives {}.
        mobilnik.accountNumber?.let { details.addProperty("account_number", it) }
        mobilnik.secretKey?.let { details.addProperty("secret_key", it) }
        mobilnik.keyId?.let { details.addProperty("key_id", it) }
        jsonObject.add("details", details)
        return jsonObject
    }

    override fun deserialize(json: JsonElement,
                             typeOfT: Type?,
                             context: JsonDeserializationContext
    ): MobilnikPaymentAccount? {
        val jsonObject = json.asJsonObject
        val details =
            jsonObject["details"]?.asJsonObject

        // Only keys present in the JSON are copied onto a fresh instance, so absent ones keep
        // their constructor defaults. "payment_service" is not read back.
        return MobilnikPaymentAccount().apply {
            jsonObject["id"]?.let { id = it.asLong }
            // The name is upper-cased before Enum.valueOf, so "abc" looks up ABC. A name with no
            // matching constant throws IllegalArgumentException.
            jsonObject["account_type"]?.asString?.let { accountType = BasePaymentAccount.Type.valueOf(it.toUpperCase()) }
            details?.get("account_number")?.asString?.let { accountNumber = it }
            details?.get("secret_key")?.asString?.let { secretKey = it }
            details?.get("key_id")?.asString?.let { keyId = it }
        }
    }

}
