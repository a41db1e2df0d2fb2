/*
 * Builds the state for a payment-accounts settings screen from the launching Intent and exposes it
 * to the view through LiveData. init reads two selection flags and a JSON list of requester
 * merchant accounts. It also subscribes to user updates and to newly created payment accounts,
 * keeping both subscriptions in subscriptions. getBraintreeToken needs the account list that init
 * loaded, and it reports back asynchronously, with a token or an error string. removeAccount
 * deletes by id and only logs failures.
 */
package im.grouvi.app.viewmodels

import android.arch.lifecycle.MutableLiveData
import android.content.Intent
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import im.grouvi.app.App
import im.grouvi.app.AppSession
import im.grouvi.app.GsonFactory
import im.grouvi.app.R
import im.grouvi.app.backend.ApiClient
import im.grouvi.app.backend.ApiSubscriberNew
import im.grouvi.app.core.LogHelper
import im.grouvi.app.core.UserManager
import im.grouvi.app.core.subscribeAsync
import im.grouvi.app.entity.User
import im.grouvi.app.entity.payment.BasePaymentAccount
import im.grouvi.app.helpers.Helper
import im.grouvi.app.ui.SingleLiveEvent

open class SettingsPaymentAccountsViewModel : BaseViewModel() {
    var paymentMethodsSelectionMode = false
    var merchantAccountSelectionMode = false

    val userUpdatedLiveEvent = SingleLiveEvent<User>()
    var requesterMerchantAccountsLiveData = MutableLiveData<List<BasePaymentAccount>>()
    val hasAvailablePaymentServicesLiveEvent = SingleLiveEvent<Boolean>()
    val createdPaymentAccountLiveData = MutableLiveData<BasePaymentAccount>()
    val showAlertWithErrorLiveEvent = MutableLiveData<String>()
    val shpwBraintreeCardInputLiveEvent = MutableLiveData<String>()

    /**
     * Only the first call does any work, because inited is set before anything else; later calls
     * with a different Intent are ignored.
     */
    fun init(intent: Intent) {
        if (inited) {
            return
        }
        inited = true

        // Missing extras default to false, so the screen opens in plain wallet mode.
        paymentMethodsSelectionMode = intent.getBooleanExtra("payment_method_select_mode", false)
        merchantAccountSelectionMode = intent.getBooleanExtra("merchant_account_select_mode", false)

        // The extra is parsed as JSON into the base account type. Malformed JSON prints a stack
        // trace and leaves merchantAccounts null.
        val merchantAccountsString = intent.getStringExtra("requester_merchant_accounts")
        var merchantAccounts: List<BasePaymentAccount>? = null
        if (merchantAccountsString != null) {
            try {
                val typeToken = object : TypeToken<List<BasePaymentAccount>>() {}
                merchantAccounts = GsonFactory.gson.fromJson(merchantAccountsString, typeToken.type)
            } catch (e: JsonParseException) {
                e.printStackTrace()
            }
        }
        // A null list from a missing or unparsable extra leaves requesterMerchantAccountsLiveData
        // unset. getBraintreeToken then makes no request.
        if (merchantAccounts != null) {
            requesterMerchantAccountsLiveData.value = merchantAccounts
        }

        val paymentServices = Helper.getAvailablePaymentServices()
        // True when at least one payment service is available.
        hasAvailablePaymentServicesLiveEvent.value = !paymentServices.isEmpty()

        AppSession.userPublishSubject.subscribeAsync(subscriptions, {
            userUpdatedLiveEvent.value = it
        })

        // The flag is read each time an account arrives, so accounts created outside
        // payment-method selection mode are dropped.
        UserManager.createdPaymentAccount.subscribeAsync(subscriptions, {
            if (paymentMethodsSelectionMode) {
                createdPaymentAccountLiveData.value = it
            }
        })
    }

    fun getBraintreeToken() {
        // This takes the last matching account. For example, with [braintree id 1, other id 2,
        // braintree id 3] the request uses id 3. No request is sent if the list is unset, has no
        // braintree entry, or the id is null.
        val braintreeAccount = requesterMerchantAccountsLiveData.value?.lastOrNull { it.paymentService == "braintree" }
        braintreeAccount?.id?.let {
            ApiClient.getService().getBraintreeToken(it).subscribeAsync(subscriptions, object : ApiSubscriberNew<Map<String, Any>>() {
                override fun onSuccess(result: Map<String, Any>) {
                    // A reply without "token" emits nothing; a non-string value is sent as its
                    // toString().
                    val token = result["token"]
                    if (token != null) {
                        shpwBraintreeCardInputLiveEvent.value = token.toString()
                    }
                }

                override fun onFailure(code: Int, errorKeys: List<String>, data: Map<String, Any>?) {
                    showAlertWithErrorLiveEvent.value = App.s(R.string.error)
                }
            })
        }
    }

    fun getToolbarTitle(): Int {
        // paymentMethodsSelectionMode is checked first, so when both flags are true the
        // payment-method title wins.
        return when {
            paymentMethodsSelectionMode -> R.string.chat_payment_payment_accounts_select_payment_method_title
            merchantAccountSelectionMode -> R.string.chat_payment_payment_accounts_select_payment_method_select
            else -> R.string.settings_cell_wallets_title
        }
    }

    /**
     * A null id is ignored. A successful delete emits no event, and errors are only logged.
     */
    fun removeAccount(id: Long?) {
        if (id != null) {
            ApiClient.getService().deletePaymentMethod(id).subscribeAsync(subscriptions, object : ApiSubscriberNew<Void>() {
                override fun onError(throwable: Throwable) {
                    LogHelper.e(this, "deletePaymentMethod", throwable)
                }
            })
        }
    }
}
