/*
 * Represents a request for payment whose requesting user and merchant payment accounts live in
 * details under "user" and "payment_accounts". Both are decoded with Gson on every read. The
 * cursor constructor lets the base class load the row and then decodes both entries. It writes
 * back through the setters only the values that parse. A parse failure is printed and leaves that
 * entry as it was.
 */
package im.grouvi.app.entity.attachment

import android.database.Cursor

import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken

import im.grouvi.app.GsonFactory
import im.grouvi.app.core.toJsonString
import im.grouvi.app.entity.User
import im.grouvi.app.entity.payment.BasePaymentAccount

class PaymentRequestAttachment : Attachment {
    constructor() {
        type = AttachmentType.PAYMENT_REQUEST
    }

    /**
     * Unlike the empty constructor, this one fills details at once through the user and
     * merchantAccounts setters.
     */
    constructor(accounts: List<BasePaymentAccount>, paymentRequestUser: User?) : super() {
        type = AttachmentType.PAYMENT_REQUEST
        user = paymentRequestUser
        merchantAccounts = accounts
    }

    constructor(cursor: Cursor) : super(cursor) {
        type = AttachmentType.PAYMENT_REQUEST
        var accounts: List<BasePaymentAccount>? = null
        val json = details.get("payment_accounts").toJsonString()
        if (json != null) {
            try {
                // The anonymous TypeToken keeps the generic element type, so Gson builds
                // BasePaymentAccount items rather than untyped maps.
                accounts = GsonFactory.gson.fromJson<List<BasePaymentAccount>>(json, object : TypeToken<List<BasePaymentAccount>>() {
                }.type)
            } catch (e: JsonParseException) {
                e.printStackTrace()
            }
        }
        if (accounts != null) merchantAccounts = accounts

        var u: User? = null
        val userJson = details.get("user").toJsonString()
        if (userJson != null) {
            try {
                u = GsonFactory.gson.fromJson<User>(userJson, object : TypeToken<User>() {
                }.type)
            } catch (e: JsonParseException) {
                e.printStackTrace()
            }
        }
        if (u != null) user = u
    }

    /**
     * A missing or non-numeric product_id reads as 0.
     */
    var productId: Int
        get() = (details.get("product_id") as? Number)?.toInt() ?: 0
        set(id) {
            details.put("product_id", id)
        }

    var user: User?
        get() {
            val json = details.get("user").toJsonString()
            // A missing user gives null, and a malformed one also ends as null after its exception
            // is printed.
            if (json == null) return null

            var user: User? = null
            try {
                user = GsonFactory.gson.fromJson<User>(json, object : TypeToken<User>() {
                }.type)
            } catch (e: JsonParseException) {
                e.printStackTrace()
            }
            return user
        }
        set(user) {
            details.put("user", user)
        }

    var merchantAccounts: List<BasePaymentAccount>
        get() {
            val json = details.get("payment_accounts").toJsonString()
            var accounts: List<BasePaymentAccount>? = null
            if (json != null) {
                try {
                    accounts = GsonFactory.gson.fromJson<List<BasePaymentAccount>>(json, object : TypeToken<List<BasePaymentAccount>>() {
                    }.type)
                } catch (e: JsonParseException) {
                    e.printStackTrace()
                }
            }
            // Never null: a missing or unparseable entry reads as an empty list.
            return if (accounts != null) accounts else ArrayList()
        }
        set(accounts) {
            details.put("payment_accounts", accounts)
        }
}
