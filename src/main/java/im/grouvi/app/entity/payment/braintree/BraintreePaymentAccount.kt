/*
 * Holds one Braintree wallet's stored fields and feeds the base account's display hooks a fixed
 * title, USD currency and service tag, falling back to base behaviour where its own fields are
 * blank.
 */
package im.grouvi.app.entity.payment.braintree

import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.entity.payment.BasePaymentAccount

class BraintreePaymentAccount: BasePaymentAccount() {
    var merchantId: String? = null
    var paymentMethodName: String? = null
    var privateKey: String? = null
    var publicKey: String? = null
    var cardNonce: String? = null

    companion object {
        /**
         * The service copies this value into its name, so accounts and service share one tag.
         */
        const val type: String = "braintree"
    }

    override var title: String = App.s(R.string.settings_cell_wallets_add_braintree)
    override var currency: String = "USD"
    override var paymentService: String = "braintree"

    override fun getSubtitle(): String {
        return merchantId ?: ""
    }

    override fun getPaymentMethodTitle(): String {
        // Both null and "" count as missing, so either one gives the base title.
        return if (paymentMethodName.isNullOrEmpty()) super.getPaymentMethodTitle() else paymentMethodName!!
    }
}
