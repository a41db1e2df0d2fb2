/*
 * Holds one Mobilnik wallet's account number or key pair and decides how it is labelled, with a
 * fixed KGS currency and a localized currency label.
 */
package im.grouvi.app.entity.payment.mobilnik

import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.entity.payment.BasePaymentAccount

class MobilnikPaymentAccount : BasePaymentAccount() {
    var accountNumber: String? = null
    var secretKey: String? = null
    var keyId: String? = null

    companion object {
        const val type: String = "mobilnik"
    }

    override var title: String = App.s(R.string.settings_cell_wallets_add_mobilnik)
    override var currency: String = "KGS"
    override var paymentService: String = "mobilnik"

    override fun getSubtitle(): String {
        // Regular accounts show their number; otherwise, or when no number is stored, the key id
        // is shown, and with neither the base subtitle.
        if (accountType == BasePaymentAccount.Type.REGULAR && accountNumber != null) return accountNumber!!
        if (keyId != null) return keyId!!

        return super.getSubtitle()
    }

    override fun getPaymentMethodTitle(): String {
        // With accountNumber "996700123456" this gives the title, a space and that number; with no
        // number it gives just the title.
        return if (accountNumber != null) title + " " + accountNumber else title
    }

    override fun getCurrencyAsText(): String {
        return App.s(R.string.payment_currency_KGS)
    }
}
