/*
 * Maps a Braintree payment account to and from JSON in which the base account fields sit at the
 * top level and the Braintree credentials sit in a nested "details" object. serialize builds on
 * the base-class serialization and adds the extras, while deserialize reads each field into a
 * fresh account. Absent values are skipped both ways, so they are neither written as null nor
 * overwritten on read.
 */
package im.grouvi.app.entity.gson

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import im.grouvi.app.entity.payment.BasePaymentAccount
import im.grouvi.app.entity.payment.braintree.BraintreePaymentAccount
import java.lang.reflect.Type
import java.util.Locale

class BraintreePaymentAccountAdapter : JsonSerializer<BraintreePaymentAccount>,
    JsonDeserializer<BraintreePaymentAccount> {
    override fun serialize(
        braintree: BraintreePaymentAccount,
        typeOfSrc: Type?,
        context: JsonSerializationContext
    ): JsonElement? {
        // Requesting BasePaymentAccount rather than BraintreePaymentAccount gets the base fields
        // without routing back into this serializer, and the result must be a JSON object for the
        // properties below to be added.
        val obj =
            context.serialize(braintree, BasePaymentAccount::class.java).asJsonObject

        obj.addProperty("payment_service", braintree.paymentService)

        val details = JsonObject()

        braintree.merchantId?.let { details.addProperty("merchant_id", it) }
        braintree.publicKey?.let { details.addProperty("public_key", it) }
        braintree.privateKey?.let { details.addProperty("private_key", it) }
        braintree.cardNonce?.let { details.addProperty("card_nonce", it) }
        braintree.paymentMethodName?.let { details.addProperty("payment_method_name", it) }

        obj.add("details", details)

        return obj
    }

    override fun deserialize(
        json: JsonElement,
        typeOfT: Type?,
        context: JsonDeserializationContext
    ): BraintreePaymentAccount? {
        val jsonObject = json.asJsonObject
        // A missing "details" leaves this null, so every credential field keeps the value
        // BraintreePaymentAccount() gives it.
        val details = jsonObject.get("details")?.asJsonObject
        val account = BraintreePaymentAccount()

        val accountId = jsonObject?.get("id")?.asLong
        accountId?.let { account.id = it }

        val accountType = jsonObject?.get("account_type")?.asString
        accountType?.let {
            // The stored name is upper-cased to match an enum constant, and a value with no
            // matching constant makes valueOf throw IllegalArgumentException.
            account.accountType = BasePaymentAccount.Type.valueOf(it.uppercase(Locale.getDefault()))
        }

        val merchantId = details?.get("merchant_id")?.asString
        merchantId?.let { account.merchantId = it }

        val publicKey = details?.get("public_key")?.asString
        publicKey?.let { account.publicKey = it }

        val privateKey = details?.get("private_key")?.asString
        privateKey?.let { account.privateKey = it }
        details?.get("card_nonce")?.asString?.let { account.cardNonce = it }
        details?.get("payment_method_name")?.asString?.let { account.paymentMethodName = it }

        return account
    }
}
