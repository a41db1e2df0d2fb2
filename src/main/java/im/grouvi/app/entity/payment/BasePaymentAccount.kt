/*
 * Base for payment accounts: subclasses supply the service, currency and title. Details and
 * subtitle default to empty, and the method title and currency text fall back to those fields.
 */
package im.grouvi.app.entity.payment

abstract class BasePaymentAccount {
    var id: Long = 0
    abstract var paymentService: String
    abstract var currency: String

    enum class Type {
        REGULAR, MERCHANT
    }

    var accountType: Type = Type.REGULAR
    abstract var title: String

    open fun details(): HashMap<String, Any?> {
        return hashMapOf()
    }

    open fun getSubtitle(): String {
        return ""
    }

    open fun getPaymentMethodTitle(): String {
        return title
    }

    open fun getCurrencyAsText(): String {
        return currency
    }
}
