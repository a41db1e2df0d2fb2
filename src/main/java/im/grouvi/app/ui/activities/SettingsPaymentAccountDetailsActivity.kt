/*
 * Shows one payment account, passed in as JSON, with its limits and three actions: a constraints
 * alert, dialling the payment service's support number, and removing the wallet. start serialises
 * the account into the keyPaymentAccount extra, and onCreate parses it back with Gson, leaving
 * account null when the extra is missing or cannot be parsed. Removal goes through a confirmation
 * AlertDialogFragment. Its positive click comes back to onPositiveButtonClick tagged with
 * ACTION_REMOVE_WALLET, which deletes the payment method and closes the screen on success.
 */
package im.grouvi.app.ui.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.widget.TextView

import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken

import im.grouvi.app.App
import im.grouvi.app.GsonFactory
import im.grouvi.app.R
import im.grouvi.app.backend.ApiClient
import im.grouvi.app.backend.ApiSubscriberNew
import im.grouvi.app.core.LogHelper
import im.grouvi.app.core.subscribeAsync
import im.grouvi.app.core.toJsonString
import im.grouvi.app.entity.payment.BasePaymentAccount
import im.grouvi.app.entity.payment.PaymentService
import im.grouvi.app.helpers.LinkClickHelper
import im.grouvi.app.helpers.TextHelper
import im.grouvi.app.ui.dialogs.AlertDialogFragment
import im.grouvi.app.ui.extensions.SettingItemView

class SettingsPaymentAccountDetailsActivity : ToolbarActivity(), AlertDialogFragment.Listener {

    companion object {
        /**
         * Action tag given to the remove-wallet dialog, so that onPositiveButtonClick can tell its
         * confirmation apart from other dialogs.
         */
        const val ACTION_REMOVE_WALLET = 1
        const val keyPaymentAccount = "payment_account"

        fun start(context: Context, paymentAccount: BasePaymentAccount) {
            val intent = Intent(context, SettingsPaymentAccountDetailsActivity::class.java)
            intent.putExtra(keyPaymentAccount, paymentAccount.toJsonString())
            context.startActivity(intent)
        }
    }

    private var account: BasePaymentAccount? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings_payment_account_details)
        // A JsonParseException is printed and turned into null rather than crashing the screen;
        // later reads of account use safe calls.
        account = intent.getStringExtra(keyPaymentAccount)?.let {
            try {
                GsonFactory.gson.fromJson<BasePaymentAccount?>(
                    it,  object : TypeToken<BasePaymentAccount?>() {}.type
                )
            } catch (ex: JsonParseException) {
                ex.printStackTrace()
                null
            }
        }

        // With no account the title falls back to an empty string.
        setToolbarTitle(account?.title ?: "")
        setToolbarSubTitle(SpannableString(account?.getSubtitle()))

        // The three restriction lines are fixed texts built from string resources, the first two
        // with amounts formatted in KGS; none of them depend on the account.
        val restrictionFormat = App.s(R.string.settings_cell_wallets_payment_accounts_mobilnik_maximum_balance,
            TextHelper.getPaymentTextWithCurrency("KGS", 15000F))
        val turnoverFormat = App.s(R.string.settings_cell_wallets_payment_accounts_mobilnik_monthly_turnover,
            TextHelper.getPaymentTextWithCurrency("KGS", 30000F))
        val withdrawalFormat =
            App.s(R.string.settings_cell_wallets_payment_accounts_mobilnik_withdrawal_of_funds,
                App.s(R.string.not_available))

        findViewById<TextView>(R.id.restriction_line1).text = restrictionFormat
        findViewById<TextView>(R.id.restriction_line2).text = turnoverFormat
        findViewById<TextView>(R.id.restriction_line3).text = withdrawalFormat

        findViewById<SettingItemView>(R.id.remove_payment_constraints_button).apply {
            setTitleColor(R.color.blue)

            setOnClickListener {
                AlertDialogFragment.newAlertMessage(R.string.settings_cell_wallets_payment_accounts_mobilnik_lift_alert_message)
                    .show(supportFragmentManager, "alert_message")
            }
        }

        findViewById<SettingItemView>(R.id.call_support_button).run {
            setOnClickListener {
                // When no support number can be found, the tap does nothing.
                getSupportPhoneNumber()?.let {
                    LinkClickHelper.openDialActivity(it)
                }
            }
        }

        findViewById<SettingItemView>(R.id.remove_wallet_button).run {
            setTitleColor(R.color.red)
            setOnClickListener {
                showDeleteWalletAlert()
            }
        }
    }

    private fun showDeleteWalletAlert() {
        AlertDialogFragment.newInstance(
            messageText = R.string.settings_cell_wallets_remove_payment_account_message,
            positiveButtonText = R.string.settings_cell_wallets_remove,
            negativeButtonText = R.string.alert_cancel,
            actionType = ACTION_REMOVE_WALLET
        ).show(supportFragmentManager, "alert_message")
    }

    /**
     * Returns null if there is no account, if its service name is null or empty, or if
     * getClassByServiceName returns null; otherwise it returns that entry's supportPhoneNumber.
     */
    private fun getSupportPhoneNumber(): String? {
        account?.paymentService?.takeIf { it.isNotEmpty() }?.let {
            return PaymentService.getClassByServiceName(it)?.supportPhoneNumber
        }
        return null
    }

    /**
     * Shows the progress bar for the request. Success hides it and leaves through onBackPressed,
     * while an error hides it, logs the throwable and keeps the screen open.
     */
    private fun removeAccount(id: Long) {
        showProgressBar()
        ApiClient.service.deletePaymentMethod(id).subscribeAsync(object : ApiSubscriberNew<Void>() {
            override fun onSuccess() {
                hideProgressBar()
                onBackPressed()
            }

            override fun onError(throwable: Throwable) {
                hideProgressBar()
                LogHelper.e(this@SettingsPaymentAccountDetailsActivity, "deletePaymentMethod", throwable)
            }
        })
    }

    override fun onPositiveButtonClick(actionType: Int?) {
        // Other action types, and a null one, are ignored; removal also needs a parsed account.
        if (actionType == ACTION_REMOVE_WALLET) {
            account?.run {
                removeAccount(id)
            }
        }
    }

    override fun onNegativeButtonClick(actionType: Int?) {

    }
}
