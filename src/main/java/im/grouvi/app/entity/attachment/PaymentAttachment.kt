/*
 * Holds a payment's amount, source and target account ids and currency as entries of the inherited
 * details store. Both constructors tag the attachment as PAYMENT, whether it is built empty or
 * from a cursor row.
 */
package im.grouvi.app.entity.attachment

import android.database.Cursor

class PaymentAttachment : Attachment {
    constructor() {
        type = AttachmentType.PAYMENT
    }

    constructor(cursor: Cursor) : super(cursor) {
        type = AttachmentType.PAYMENT
    }

    /**
     * Any stored Number is read as a Double, so a missing or non-numeric amount reads as 0.0.
     */
    var amount: Double
        get() = (details.get("amount") as? Number)?.toDouble() ?: 0.0
        set(amount) {
            details.put("amount", amount)
        }

    var targetAccounId: Long?
        get() = (details.get("target_account_id") as? Number)?.toLong()
        set(accountId) {
            details.put("target_account_id", accountId)
        }

    var sourceAccounId: Long?
        get() = (details.get("source_account_id") as? Number)?.toLong()
        set(accountId) {
            details.put("source_account_id", accountId)
        }

    var currency: String?
        get() = details.get("currency") as? String
        set(currency) {
            details.put("currency", currency)
        }
}
