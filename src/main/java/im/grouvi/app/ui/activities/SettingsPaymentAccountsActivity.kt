/*
 * Shows the signed-in user's payment and merchant accounts, lets the user add or delete them, and
 * can act as a picker that hands a chosen account back to its caller. The companion builds the
 * launch intent with two mode flags and an optional JSON list of requester merchant accounts.
 * onPreCreate hands that intent to the view model, and onCreate then wires views and observes the
 * view model's LiveData. Rows are rebuilt from the session user and again whenever the view model
 * reports an updated user. Results leave through setResult and finish, either as one account or as
 * a list of merchants; a Braintree card entry form supplies one kind of account.
 */
package im.grouvi.app.ui.activities

import android.app.Activity
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.braintreepayments.api.dropin.DropInRequest
import com.braintreepayments.api.dropin.DropInResult

import im.grouvi.app.App
import im.grouvi.app.AppSession
import im.grouvi.app.Constants
import im.grouvi.app.R
import im.grouvi.app.core.LogHelper
import im.grouvi.app.core.toJsonString
import im.grouvi.app.entity.Action
import im.grouvi.app.entity.DynamicAction
import im.grouvi.app.entity.User
import im.grouvi.app.entity.payment.BasePaymentAccount
import im.grouvi.app.entity.payment.PaymentService
import im.grouvi.app.entity.payment.braintree.BraintreePaymentAccount
import im.grouvi.app.helpers.Helper
import im.grouvi.app.ui.dialogs.AlertDialogFragment
import im.grouvi.app.ui.extensions.SettingItemView
import im.grouvi.app.ui.extensions.SettingItemWithArrowView
import im.grouvi.app.ui.fragments.BottomContextMenuFragment
import im.grouvi.app.ui.fragments.BottomDynamicContextMenuFragment
import im.grouvi.app.viewmodels.SettingsPaymentAccountsViewModel

class SettingsPaymentAccountsActivity : ToolbarActivity() {

    // Variables
    private lateinit var viewModel: SettingsPaymentAccountsViewModel
    private lateinit var paymentAccountsList: LinearLayout
    private lateinit var merchantAccountsList: LinearLayout
    private lateinit var paymentAccountsWrapper: LinearLayout
    private lateinit var merchantAccountsWrapper: LinearLayout
    private lateinit var payWithCreditCardWrapper: LinearLayout
    private lateinit var noServicesAvailableText: TextView
    private lateinit var addMerchantAccountButton: SettingItemView
    private lateinit var addPaymentAccountButton: SettingItemView
    private lateinit var payWithCardItem: SettingItemWithArrowView
    private lateinit var doneButton: TextView
    /**
     * Merchant accounts checked so far in merchant selection mode, kept in tap order; the done
     * button returns this list.
     */
    private var selectedMerchantAccounts: MutableList<BasePaymentAccount> = mutableListOf()

    companion object {

        // Extra keys written by getIntent; the two mode flags go in as booleans and the merchant
        // list as a JSON string.
        const val keyRequesterMerchantAccounts = "requester_merchant_accounts"
        const val keyMerchantAccountSelectMode = "merchant_account_select_mode"
        const val keyPaymentMethodsSelectMode = "payment_method_select_mode"

        // Uses startActivity, so anything this activity passes to setResult is not delivered to
        // the launcher; callers that need a picked account should launch getIntent with
        // startActivityForResult.
        fun start(context: Context, requesterMerchantAccounts: List<BasePaymentAccount>? = null, merchantAccountSelectMode: Boolean = false, paymentAccountSelectMode: Boolean = false) {
            val intent = getIntent(context, requesterMerchantAccounts, merchantAccountSelectMode, paymentAccountSelectMode)
            context.startActivity(intent)
        }

        // When no requester merchant list is given, the extra is still written, holding null.
        fun getIntent(context: Context, requesterMerchantAccounts: List<BasePaymentAccount>? = null, merchantAccountSelectMode: Boolean = false, paymentAccountSelectMode: Boolean = false): Intent {
            val intent = Intent(context, SettingsPaymentAccountsActivity::class.java)
            intent.putExtra(keyMerchantAccountSelectMode, merchantAccountSelectMode)
            intent.putExtra(keyPaymentMethodsSelectMode, paymentAccountSelectMode)
            intent.putExtra(keyRequesterMerchantAccounts, requesterMerchantAccounts?.toJsonString())
            return intent
        }

        // Request code for the Braintree drop-in screen; onActivityResult matches on it and passes
        // every other code to the superclass.
        private const val BRAINTREE_CARD_INPUT_FORM = 4

    }

    override fun onPreCreate() {
        super.onPreCreate()
        // onCreate and onResume read this lateinit field, so it must be assigned here before
        // either runs.
        viewModel = ViewModelProviders.of(this).get(SettingsPaymentAccountsViewModel::class.java)
        viewModel.init(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings_payment_accounts)

        // initialize toolbar
        setToolbarTitle(R.string.settings_chat_settings_title)

        // get views
        paymentAccountsList = findViewById(R.id.payment_methods_list) as LinearLayout
        merchantAccountsList = findViewById(R.id.merchant_accounts_list) as LinearLayout
        paymentAccountsWrapper = findViewById(R.id.payment_wrapper) as LinearLayout
        merchantAccountsWrapper = findViewById(R.id.merchant_wrapper) as LinearLayout
        payWithCreditCardWrapper = findViewById(R.id.credit_card_wrapper) as LinearLayout
        noServicesAvailableText = findViewById(R.id.payment_services_not_available_text) as TextView
        addMerchantAccountButton = findViewById(R.id.add_merchant_account_button) as SettingItemView
        addPaymentAccountButton = findViewById(R.id.add_payment_account_button) as SettingItemView
        payWithCardItem = findViewById(R.id.pay_with_card_view) as SettingItemWithArrowView
        doneButton = findViewById(R.id.done_btn) as TextView

        //On done button clicked (merchant selection mode)
        doneButton.setOnClickListener {
            // Runs whatever has been selected; isActivated on the button only changes its look, so
            // an empty list can still be returned.
            returnMerchantSelectedList(selectedMerchantAccounts)
        }

        // add merchant account button is clicked
        addMerchantAccountButton.setOnClickListener {
            showPaymentMethodPicker(BasePaymentAccount.Type.MERCHANT)
        }

        // add payment account button is clicked
        addPaymentAccountButton.setOnClickListener {
            showPaymentMethodPicker(BasePaymentAccount.Type.REGULAR)
        }

        // Both add buttons get blue titles so they stand out from the account rows.
        addMerchantAccountButton.setTitleColor(R.color.blue)
        addPaymentAccountButton.setTitleColor(R.color.blue)

        // fetch user data
        val user  = AppSession.user
        // First render comes from the session user; a null user or account list just leaves both
        // lists empty.
        showPaymentAccounts(user?.paymentAccounts)


        // A newly created account is returned to the caller at once and this screen closes.
        viewModel.createdPaymentAccountLiveData.observe(this, Observer { paymentAccount ->
            paymentAccount?.let { returnResult(it) }
        })

        // Only payment selection mode uses the requester's merchants. Card entry appears when any
        // merchant's service is exactly "braintree". The payment list hides only when that is the
        // sole merchant. For example, merchants [braintree, another service] show the card item
        // and keep the payment list.
        viewModel.requesterMerchantAccountsLiveData.observe(this, Observer {
            merchantAccounts ->
            // set visibility of pay with card view
            if(viewModel.paymentMethodsSelectionMode) {
                merchantAccounts?.forEach { merchant ->
                    if(merchant.paymentService == "braintree") {
                        payWithCreditCardWrapper.visibility = View.VISIBLE
                        payWithCardItem.setOnClickListener{viewModel.getBraintreeToken()}
                    }
                }

                // hide payment accounts when the only merchant account is braintree
                if (merchantAccounts!=null){
                    if((merchantAccounts.size == 1) && (merchantAccounts[0].paymentService == "braintree")) {
                        paymentAccountsWrapper.visibility = View.GONE
                    }
                }
            }
        })

        // A true value hides the notice but still hides the payment section when no service
        // supports regular accounts. False or null shows the notice and hides both sections.
        viewModel.hasAvailablePaymentServicesLiveEvent.observe(this, Observer {
            hasAvailablePaymentServices ->
            // show message if there is no available payment service on the phone
            if (hasAvailablePaymentServices == true) {
                noServicesAvailableText.visibility = View.GONE
                if (Helper.getAvailablePaymentServicesForRegularAccount().isEmpty()) {
                    paymentAccountsWrapper.visibility = View.GONE
                }
            } else {
                noServicesAvailableText.visibility = View.VISIBLE
                paymentAccountsWrapper.visibility = View.GONE
                merchantAccountsWrapper.visibility = View.GONE
            }
        })

        // Each user update rebuilds both lists from scratch through showPaymentAccounts.
        viewModel.userUpdatedLiveEvent.observe(this, Observer {
            showPaymentAccounts(it?.paymentAccounts)
        })

        viewModel.showAlertWithErrorLiveEvent.observe(this, Observer { error ->
            error?.let { AlertDialogFragment.newAlertMessage(it).show(supportFragmentManager, "alert_message") }
        })

        // A client token from the view model opens the Braintree card form.
        viewModel.shpwBraintreeCardInputLiveEvent.observe(this, Observer { token ->
            token?.let { openBraintreeCardInput(it) }
        })
    }

    override fun onResume() {
        super.onResume()
        // The title set in onCreate is replaced here on every resume by the mode-dependent title
        // from the view model.
        setToolbarTitle(viewModel.getToolbarTitle())
        setToolbarSubTitle(null as Spannable?)
        // setListsVisibility only hides views, so sections hidden by the observers stay hidden.
        setListsVisibility()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Card entry succeeds only with RESULT_OK and a DropInResult. The new account is named
        // from the nonce's type label and description, carries the nonce, and is returned as the
        // result. Cancelling leaves this screen open.
        if(requestCode == BRAINTREE_CARD_INPUT_FORM) {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    val result = data?.getParcelableExtra<DropInResult>("com.braintreepayments.api.dropin.EXTRA_DROP_IN_RESULT")
                    if (result != null) {
                        val braintreeAccount = BraintreePaymentAccount()
                        braintreeAccount.paymentMethodName = "${result.paymentMethodNonce?.typeLabel} ${result.paymentMethodNonce?.description}"
                        braintreeAccount.cardNonce = result.paymentMethodNonce?.nonce
                        returnResult(braintreeAccount)
                    }
                }
                Activity.RESULT_CANCELED -> {}
                else -> {
                    val error = data?.getSerializableExtra("com.braintreepayments.api.dropin.EXTRA_ERROR") as Exception
                    // Other result codes are logged only; the screen stays open.
                    LogHelper.e(this, "Braintree Error: ",  error)
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun openBraintreeCardInput(token: String) {
        // PayPal is disabled so the drop-in screen offers card entry only.
        val dropInRequest = DropInRequest()
                .disablePayPal()
                .clientToken(token)
        startActivityForResult(dropInRequest.getIntent(this), BRAINTREE_CARD_INPUT_FORM)
    }

    private fun setListsVisibility() {
        // Merchant selection mode wins when both flags are set; it hides payment accounts and
        // shows the done button.
        if(viewModel.merchantAccountSelectionMode) {
            paymentAccountsWrapper.visibility = View.GONE
            doneButton.visibility = View.VISIBLE
        } else if (viewModel.paymentMethodsSelectionMode) {
            merchantAccountsWrapper.visibility = View.GONE
        }
    }

    override fun onStop() {
        super.onStop()
        hideSoftKeyboard()
    }

    /**
     * Both lists are cleared first, so repeated calls never duplicate rows. Each account must have
     * a non-null paymentService. Accounts whose lowercased service name is not among the available
     * names are skipped.
     */
    private fun showPaymentAccounts(paymentAccounts: List<BasePaymentAccount>?) {
        merchantAccountsList.removeAllViews()
        paymentAccountsList.removeAllViews()
        if (paymentAccounts == null) {
            return
        }
        val supportedServices = Helper.getAvailablePaymentServicesNames()
        for (paymentAccount in paymentAccounts) {
            val paymentServiceName = paymentAccount.paymentService!!.toLowerCase()

            if (!supportedServices.contains(paymentServiceName)) {
                continue
            }

            val settingItemWithArrowView = SettingItemWithArrowView(App.context)
            settingItemWithArrowView.setTitle(paymentAccount.title)
            settingItemWithArrowView.setSubtitle(paymentAccount.getSubtitle())
            settingItemWithArrowView.setShowBottomLine(true)
            // A row tap is handled in priority order. Payment selection mode returns the account.
            // In merchant selection mode, a merchant row toggles its checkbox. Otherwise a
            // merchant row opens the delete menu and a regular row opens its details.
            settingItemWithArrowView.setOnClickListener {
                if (viewModel.paymentMethodsSelectionMode) {
                    returnResult(paymentAccount)
                } else if (paymentAccount.accountType == BasePaymentAccount.Type.MERCHANT && viewModel.merchantAccountSelectionMode) {
                    val toggleCheckBox = settingItemWithArrowView.toggleCheckBox()
                    updateMerchantSelectedList(toggleCheckBox, paymentAccount)
                } else if (paymentAccount.accountType == BasePaymentAccount.Type.MERCHANT) {
                    showItemOptionsMenu(paymentAccount.id)
                } else {
                    SettingsPaymentAccountDetailsActivity.start(this, paymentAccount)
                }
            }
            if (viewModel.merchantAccountSelectionMode) {
                settingItemWithArrowView.showCheckbox()
            }

            // Regular accounts always go to the payment list. Merchant rows are built in payment
            // selection mode too, but they are not added there.
            if (paymentAccount.accountType == BasePaymentAccount.Type.REGULAR) {
                paymentAccountsList.addView(settingItemWithArrowView)
                continue
            }
            if (!viewModel.paymentMethodsSelectionMode) {
                merchantAccountsList.addView(settingItemWithArrowView)
            }
        }
    }

    /**
     * Adds or removes the account by the checkbox state. remove uses equals and drops only the
     * first match. The done button is activated while at least one merchant is selected.
     */
    private fun updateMerchantSelectedList(checked: Boolean, account: BasePaymentAccount)
    {
        if(checked) {
            selectedMerchantAccounts.add(account)
        } else {
            selectedMerchantAccounts.remove(account)
        }
        doneButton.isActivated = (selectedMerchantAccounts.size > 0)
    }

    /**
     * Serializes the single account to JSON under KEY_PAYMENT_ACCOUNT and closes with RESULT_OK.
     */
    private fun returnResult(paymentAccount: BasePaymentAccount) {
        val intent = Intent()
        intent.putExtra(Constants.KEY_PAYMENT_ACCOUNT, paymentAccount.toJsonString())
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * Same as returnResult, but the list goes under KEY_MERCHANT_ACCOUNTS.
     */
    private fun returnMerchantSelectedList(merchantAccounts: List<BasePaymentAccount>) {
        val intent = Intent()
        intent.putExtra(Constants.KEY_MERCHANT_ACCOUNTS, merchantAccounts.toJsonString())
        setResult(Activity.RESULT_OK, intent)
        finish()
    }


    /**
     * Only Delete is offered, and it asks the view model to remove the account by id. The fixed
     * true return is not used by the click listener.
     */
    private fun showItemOptionsMenu(id: Long?): Boolean {
        val actions = listOf(Action.Delete)
        BottomContextMenuFragment.show(actions, this, object : BottomContextMenuFragment.ActionChosenListener {
            override fun onActionChosen(action: Action) {
                if (action == Action.Delete) {
                    viewModel.removeAccount(id)
                }
            }
        })
        return true
    }


    /**
     * Offers only available services that the user has no account for yet, for this account type.
     * Services whose getAction returns null for the type are left out. For example, if the user
     * has a regular account on service A and A and B are available, only B is listed. No menu
     * appears when nothing is left.
     */
    private fun showPaymentMethodPicker(type: BasePaymentAccount.Type) {
        val actions = mutableListOf<DynamicAction>()
        val currentPaymentServices = getUserCurrentPaymentServicesNames(type)
        for (paymentService in Helper.getAvailablePaymentServices()) {
            if (currentPaymentServices.contains(paymentService.name)) {
                continue
            }
            val action  = paymentService.getAction(type)
            if (action != null) {
                actions.add(action)
            }
        }
        if (actions.isNotEmpty()) {
            BottomDynamicContextMenuFragment.show(actions, this@SettingsPaymentAccountsActivity, object : BottomDynamicContextMenuFragment.ActionChosenListener {
                override fun onActionChosen(action: DynamicAction) {
                    // The chosen action's key picks the account class; an unknown key does
                    // nothing.
                    val paymentAccountClass = PaymentService.getClassByServiceName(action.key)
                    if (paymentAccountClass != null) {
                        SettingsAddPaymentAccountActivity.start(this@SettingsPaymentAccountsActivity, type, paymentAccountClass)
                    }
                }
            })
        }
    }

    /**
     * Returns the service names of the user's accounts of the given type, exact and not
     * lowercased, including nulls. A null user or account list gives an empty list.
     */
    private fun getUserCurrentPaymentServicesNames(type: BasePaymentAccount.Type): List<String?> {
        val currentPaymentServices = mutableListOf<String?>()
        val user  = AppSession.user
        user?.paymentAccounts?.let {
            for (paymentAccount in it) {
                if (paymentAccount.accountType != type) continue
                currentPaymentServices.add(paymentAccount.paymentService)
            }
        }
        return currentPaymentServices
    }
}
