/*
 * Takes an amount from the user and pays it, either against a payment request attached to a chat
 * message or as a direct transfer to another user, then closes itself. onCreate reads the request
 * or receiver from intent extras and picks the mode. onPayClick then starts one of four paths: a
 * Braintree card charge, a Mobilnik bank-card payment handed to MobilnikActivity, a Mobilnik
 * merchant order, or a Mobilnik peer transfer. The last two take two clicks: the first requests an
 * SMS code and swaps in the code view, and the second sends the code through pay. payButtonClicked
 * blocks repeat clicks until a callback clears it, and paymentId carries the order from
 * createOrder to payPaymentRequest.
 */
package im.grouvi.app.ui.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.RippleDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken

import im.grouvi.app.App
import im.grouvi.app.AppSession
import im.grouvi.app.Constants
import im.grouvi.app.GsonFactory
import im.grouvi.app.R
import im.grouvi.app.backend.ApiClient
import im.grouvi.app.backend.ApiSubscriber
import im.grouvi.app.core.toJsonString
import im.grouvi.app.entity.ContentMessage
import im.grouvi.app.entity.User
import im.grouvi.app.entity.attachment.AttachmentType
import im.grouvi.app.entity.attachment.PaymentAttachment
import im.grouvi.app.entity.attachment.PaymentRequestAttachment
import im.grouvi.app.entity.payment.BasePaymentAccount
import im.grouvi.app.entity.payment.braintree.BraintreePaymentAccount
import im.grouvi.app.entity.payment.mobilnik.MobilnikPaymentAccount
import im.grouvi.app.helpers.Helper
import im.grouvi.app.ui.dialogs.AlertDialogFragment
import im.grouvi.app.ui.extensions.SettingItemWithArrowView
import android.support.v7.widget.SwitchCompat
import android.support.design.widget.TextInputLayout

import java.io.IOException

import kg.mobilnik.sdk.Acquiring
import kg.mobilnik.sdk.MobilnikActivity
import kg.mobilnik.sdk.Then
import kg.mobilnik.sdk.Transfer

import me.solmedex.rafaelekol.cevsen.entities.JwtToken

import okhttp3.ResponseBody

import org.json.JSONObject

/**
 * The Listener receives the clicks of the no-account dialog, which are told apart by their action
 * type.
 */
open class PaymentActivity : ToolbarActivity(), AlertDialogFragment.Listener {
  val TAG = "PAYMACT"
  var payButton: TextView? = null
  var currencyView: TextView? = null
  var paymentAmountInput: EditText? = null
  var smsCodeEditText: EditText? = null
  var paymentMethodSelector: SettingItemWithArrowView? = null
  private var anonimitySwitch: SwitchCompat? = null
  private var anonimitySwitchLayout: LinearLayout? = null
  var smsConfirmContainer: View? = null
  var smsCodeLayout: TextInputLayout? = null
  var paymentDataContainer: View? = null

  /**
   * Set when a payment step starts. It is cleared again by the failure callbacks, by
   * showSmsConfirmationView and by the MobilnikActivity result, so a second tap in between cannot
   * start a duplicate request.
   */
  private var payButtonClicked = false
  /**
   * True when the caller chose to pay by bank card through Mobilnik. No own account is then
   * needed, and the method selector is hidden.
   */
  private var payViaMobilnikCreditCard = false
  private var paymentId: String? = null // payment id returned by Acquiring.createOrder

  /**
   * First account of the receiver from getOpponentUserPaymentAccounts. It stays null in request
   * mode and when the receiver has no account.
   */
  private var receiverPaymentAccount: BasePaymentAccount? = null
  /**
   * Request codes for startActivityForResult, matched in onActivityResult.
   */
  val PAYMENT_METHOD = 3
  val MOBILNIK_PAYMENT = 4

  private var requestAttachment: PaymentRequestAttachment? = null // for MODE_PAYMENT_REQUEST
  private var receiverUser: User? = null // for MODE_P2P_MONEY_TRANSFER
  /**
   * Account the money leaves from, either preselected in preselectPaymentMethod or picked in
   * SettingsPaymentAccountsActivity. Its type decides the path taken in onPayClick.
   */
  private var senderPaymentAccount: BasePaymentAccount? = null
  private var channelId: Long = 0
  /**
   * Never null after onCreate, since getLongExtra falls back to 0 when no message id was passed.
   */
  private var messageServerId: Long? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_payment)
    progressView = findViewById(R.id.progress_bar_wrapper) as View
    paymentDataContainer = findViewById(R.id.payment_data_container) as View
    smsConfirmContainer = findViewById(R.id.sms_confirmation_container) as View
    smsCodeLayout = findViewById(R.id.sms_code_layout) as TextInputLayout
    smsCodeEditText = findViewById(R.id.sms_code_edit_text) as EditText
    payButton = findViewById(R.id.pay_button) as TextView
    currencyView = findViewById(R.id.currency_view) as TextView
    paymentAmountInput = findViewById(R.id.amount_text) as EditText
    paymentMethodSelector = findViewById(R.id.payment_method_view) as SettingItemWithArrowView
    anonimitySwitch = findViewById(R.id.anonymity_switch) as SwitchCompat
    anonimitySwitchLayout = findViewById(R.id.anonymity_switch_layout) as LinearLayout
    currencyView?.bringToFront()
    // The button starts inactive and becomes active only through activatePayButton or the SMS
    // watcher.
    payButton?.isActivated = false
    paymentAmountInput?.isCursorVisible = false

    payButton?.setOnClickListener {
      onPayClick()
    }

    paymentAmountInput?.addTextChangedListener(object : TextWatcher {
      override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

      override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
        val amountString = paymentAmountInput?.text.toString()
        // Clears the field when it starts with 0, a dot or a comma, so '0', '.5' or '05' are wiped
        // and amounts must start with 1-9. The nested setText fires this watcher again, but an
        // empty string no longer matches.
        if (amountString.matches("^[0.,].*".toRegex())) {
          paymentAmountInput?.setText("")
        }
      }

      override fun afterTextChanged(p0: Editable?) {
        activatePayButton()
      }
    })

    smsCodeEditText?.addTextChangedListener(object : TextWatcher {
      override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

      override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

      override fun afterTextChanged(p0: Editable?) {
        // In the SMS step the button is active exactly while a code is typed.
        payButton?.isActivated = smsCodeEditText?.text?.isNotEmpty() == true
      }
    })

    payViaMobilnikCreditCard = intent.getBooleanExtra(Constants.KEY_VIA_MOBILNIK_CREDIT_CARD, false)
    messageServerId = intent.getLongExtra(keyMessageId, 0)
    // A request attachment that fails to parse is treated as absent, which puts the activity into
    // transfer mode below.
    val attachmentJson = intent.getStringExtra(keyPaymentRequestAttachment)
    if (attachmentJson != null) {
      requestAttachment = try {
        GsonFactory.gson.fromJson(attachmentJson, object : TypeToken<PaymentRequestAttachment>() {}.type)
      } catch (e: JsonParseException) {
        e.printStackTrace()
        null
      }
    }
    val userJson = intent.getStringExtra(keyUser)
    if (userJson != null) {
      receiverUser = try {
        GsonFactory.gson.fromJson(userJson, object : TypeToken<User>() {}.type)
      } catch (e: JsonParseException) {
        e.printStackTrace()
        null
      }
    }
    channelId = intent.getLongExtra(keyChannelId, 0)

    // Card mode needs no own account, so the selector is hidden and nothing is preselected.
    if (payViaMobilnikCreditCard) {
      paymentMethodSelector?.visibility = View.GONE
    } else {
      paymentMethodSelector?.setOnClickListener {
        startActivityForResult(SettingsPaymentAccountsActivity.getIntent(this, requestAttachment?.merchantAccounts, false, true), PAYMENT_METHOD)
      }
      preselectPaymentMethod()
    }
    // mode starts as 0, which is MODE_PAYMENT_REQUEST, so only a missing attachment switches to
    // transfers, and only then are the receiver's accounts fetched.
    if (requestAttachment == null) {
      mode = MODE_P2P_MONEY_TRANSFER
      getOpponentUserPaymentAccounts()
    }

    // The switch is shown only for request payments, but getInputParameters reads it in every
    // mode.
    anonimitySwitchLayout?.visibility = when (mode) {
      MODE_PAYMENT_REQUEST -> View.VISIBLE
      else -> View.GONE
    }
    setToolbarTitle(App.s(R.string.message_preview_payment))
  }

  override fun onResume() {
    super.onResume()
    // Shows the keyboard on the amount field 300 ms after each resume; onPause hides it again.
    Handler().postDelayed({
      paymentAmountInput?.let { showSoftKeyboard(it) }
    }, 300)
  }

  override fun onPause() {
    super.onPause()
    hideSoftKeyboard()
  }

  var progressView: View? = null
  override fun showProgressBar() {
    progressView?.visibility = View.VISIBLE
  }

  override fun hideProgressBar() {
    progressView?.visibility = View.GONE
  }

  override fun onPositiveButtonClick(actionType: Int?) {
    when (actionType) {
      // A positive answer to the no-account dialog returns the instruction text to the caller with
      // RESULT_CANCELED.
      ACTION_SEND_P2P_PAYMENT_INSTRUCTION -> {
        sendHowToAddPaymentAccountInstructions()
      }
    }
  }

  override fun onNegativeButtonClick(actionType: Int?) {
    when (actionType) {
      // A negative answer closes the screen without setting a result.
      ACTION_SEND_P2P_PAYMENT_INSTRUCTION -> {
        finish()
      }
    }
  }

  private fun onPayClick() {
    // The SMS view is visible only after an OTP was requested, so this click submits the code. An
    // empty code or a pending request is ignored.
    if (smsConfirmContainer?.visibility == View.VISIBLE) {
      if (payButtonClicked || smsCodeEditText?.text.isNullOrEmpty()) return
      payButtonClicked = true
      pay(smsCodeEditText?.text.toString())
      return
    }

    if (payButtonClicked) return

    // Card mode with an active button goes straight to the JWT request, without the progress bar
    // or the repeat guard.
    if (payViaMobilnikCreditCard) {
      if (payButton != null && payButton!!.isActivated) {
        getJwtFromServer()
        return
      }
    }

    // With no sender account chosen, the method selector flashes a press ripple instead of paying.
    if (senderPaymentAccount == null) {
      forceRippleAnimation(paymentMethodSelector as SettingItemWithArrowView)
      return
    }

    // A blank or zero amount does nothing. Braintree is tested before mode, so a Braintree sender
    // is charged directly in either mode. A Mobilnik sender first needs a JWT for requests or an
    // OTP for transfers.
    if (getAmountNumber() > 0) {
      showProgressBar()
      payButtonClicked = true
      when {
        senderPaymentAccount is BraintreePaymentAccount -> payWithCreditCardViaBraintree()

        mode == MODE_PAYMENT_REQUEST -> getJwtFromServer()

        mode == MODE_P2P_MONEY_TRANSFER -> {
          if (receiverPaymentAccount == null) {
            // The receiver has no account, so the user is offered to send them instructions
            // instead of an OTP.
            receiverUser?.shortName?.let { showAlertOpponentNotHavingPaymentAccount(it) }
          } else {
            requestP2pOtp()
          }
        }
      }
    }
  }

  /**
   * The default 0 equals MODE_PAYMENT_REQUEST. onCreate switches to MODE_P2P_MONEY_TRANSFER when
   * no request attachment was parsed.
   */
  private var mode: Int = 0

  private fun getOpponentUserPaymentAccounts() {
    receiverUser?.let { user ->
      subscribe(ApiClient.service.getUserPaymentAccounts(user.id),
        object : ApiSubscriber<ResponseBody>(this@PaymentActivity) {
          override fun onSuccess(result: ResponseBody) {
            // A body that fails to parse gives null accounts.
            val accounts = result.string()?.let { json ->
              try {
                GsonFactory.gson.fromJson<List<BasePaymentAccount>>(json, object : TypeToken<List<BasePaymentAccount>>() {}.type)
              } catch (e: JsonParseException) {
                e.printStackTrace()
                null
              }
            }
            // Reset first so that an empty or unparsable answer leaves no stale receiver. Only the
            // first listed account is used.
            receiverPaymentAccount = null
            accounts?.firstOrNull()?.let { account ->
              receiverPaymentAccount = account
            }
            // The warning waits until a sender is chosen; otherwise onPayClick can show it later
            // when the user pays.
            if (senderPaymentAccount != null && receiverPaymentAccount == null) {
              receiverUser?.shortName?.let { showAlertOpponentNotHavingPaymentAccount(it) }
            }
          }
        })
    }
  }

  private fun showAlertOpponentNotHavingPaymentAccount(opponentUserName: String) {
    val message = App.s(R.string.directs_chat_payments_no_account_warning_message, opponentUserName)
    AlertDialogFragment.newInstance(message, null, R.string.alert_send, R.string.alert_cancel, ACTION_SEND_P2P_PAYMENT_INSTRUCTION)
      .show(supportFragmentManager, "action_send_p2p_payment_instruction")
  }

  private fun sendHowToAddPaymentAccountInstructions() {
    val intent = Intent()
    // The caller reads this text under keyPaymentInstructionText from the cancelled result.
    intent.putExtra(keyPaymentInstructionText, App.s(R.string.payment_instructions))
    setResult(Activity.RESULT_CANCELED, intent)
    finish()
  }

  private fun getAmountNumber(): Float {
    // Blank input counts as 0, which onPayClick treats as nothing to pay.
    if (paymentAmountInput?.text.toString().isBlank()) return 0f
    val amountString = paymentAmountInput?.text.toString()
    return amountString.toFloat()
  }

  /** Preselects the user's first regular account whose payment service is available,
   *  if there is no payment request or the requested payment methods contain 'MobilnikPaymentAccount'.
   *  Otherwise shows the "select payment method" hint.
   */
  private fun preselectPaymentMethod() {
    // Falls back to the select-method hint when there is no signed-in user, the user has no
    // accounts, or the request has no Mobilnik merchant.
    if (AppSession.user == null || AppSession.user!!.paymentAccounts.isEmpty() || !canPreselectPaymentAccount()) {
      paymentMethodSelector?.setSubtitle(App.s(R.string.chat_payment_payment_accounts_select_payment_method_select))
      return
    }
    val availablePaymentMethods = Helper.getAvailablePaymentServicesNames()
    // Takes the first regular account whose service is currently available. If none matches,
    // senderPaymentAccount stays null and the subtitle is left as it is.
    AppSession.user?.paymentAccounts?.forEach { account ->
      if (account.accountType == BasePaymentAccount.Type.REGULAR &&
        availablePaymentMethods.any { paymentService -> paymentService == account.paymentService }) {
        senderPaymentAccount = account
        updatePaymentSelectorButton()
        return
      }
    }
  }

  private fun canPreselectPaymentAccount(): Boolean {
    // The fresh instance is only used to read the Mobilnik payment service value.
    val newMobilnikAccount = MobilnikPaymentAccount()
    // True in transfer mode or when any merchant account uses that service; a null merchant list
    // gives false.
    return requestAttachment == null || requestAttachment!!.merchantAccounts?.any { it.paymentService == newMobilnikAccount.paymentService } == true
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    when (requestCode) {
      PAYMENT_METHOD -> {
        // An OK result without KEY_PAYMENT_ACCOUNT keeps the current sender and just refreshes the
        // selector.
        if (resultCode == Activity.RESULT_OK) {
          if (data != null) {
            val json: String? = data.getStringExtra(Constants.KEY_PAYMENT_ACCOUNT)
            if (json != null) {
              // A result that fails to parse clears the sender.
              senderPaymentAccount = try {
                GsonFactory.gson.fromJson(json, object : TypeToken<BasePaymentAccount>() {}.type)
              } catch (e: JsonParseException) {
                e.printStackTrace()
                null
              }
            }
          }
          // Refreshes subtitle, currency and button state from the sender, which may have changed.
          updatePaymentSelectorButton()
          return
        }
      }
      MOBILNIK_PAYMENT -> {
        // MobilnikActivity ends with an Acquiring.MOBILNIK_* code and, after an error, its "error" text.
        hideProgressBar()
        // Any result, cancel included, ends the pending card payment and allows paying again.
        // Success closes the screen without setting a result.
        payButtonClicked = false
        when (resultCode) {
          Acquiring.MOBILNIK_SUCCESS -> finish()
          Acquiring.MOBILNIK_ERROR -> data?.getStringExtra("error")?.let { showAlert(it) }
        }
        return
      }
    }
    // Non-OK method picks and unknown request codes reach the base class.
    super.onActivityResult(requestCode, resultCode, data)
  }

  private fun updatePaymentSelectorButton() {
    // A null sender clears the subtitle and currency text.
    paymentMethodSelector?.setSubtitle(senderPaymentAccount?.getPaymentMethodTitle())
    currencyView?.text = senderPaymentAccount?.getCurrencyAsText()
    activatePayButton()
  }

  private fun activatePayButton() {
    // Blank and '.' are skipped before toFloat, which would throw on them, and a zero amount also
    // leaves the state unchanged. Example: '25' with a sender chosen activates the button, while
    // '25' with no sender and no card mode deactivates it.
    if (paymentAmountInput?.text.isNullOrBlank() || paymentAmountInput?.text.toString() == ".") return
    if (paymentAmountInput?.text.toString().toFloat() > 0) {
      payButton?.isActivated = payViaMobilnikCreditCard || senderPaymentAccount != null
    }
  }

  private fun showSmsConfirmationView() {
    hideProgressBar()
    // Clears the guard so that the next tap, carrying the code, reaches pay. The button stays
    // inactive until the SMS watcher sees a code.
    payButtonClicked = false
    smsConfirmContainer?.visibility = View.VISIBLE
    paymentDataContainer?.visibility = View.GONE
    paymentAmountInput?.isCursorVisible = true
    smsCodeEditText?.requestFocus()
    payButton?.isActivated = false
  }

  /**
   * Called only from the SMS step of onPayClick, with the typed code.
   */
  private fun pay(smsOtp: String = "") {
    showProgressBar()
    if (mode == MODE_PAYMENT_REQUEST) {
      payPaymentRequest(smsOtp)
    } else if (mode == MODE_P2P_MONEY_TRANSFER) {
      makeP2pMoneyTransfer(smsOtp)
    }
  }

  private fun requestP2pOtp() {
    // Sends the transfer OTP for the sender's account. The cast assumes a Mobilnik sender and
    // throws for any other type.
    Transfer.getInstance(applicationContext).sendOtp(
      (senderPaymentAccount as MobilnikPaymentAccount).accountNumber,
      Then {
        showSmsConfirmationView()
        true
      },
      Then {
        paymentRequestFailedWithError(it)
        false
      }
    )
  }

  private fun makeP2pMoneyTransfer(smsOtp: String) {
    // Runs the transfer with the typed OTP. The as? casts pass a null account number when an
    // account is not a Mobilnik one.
    Transfer.getInstance(applicationContext).send(
      (senderPaymentAccount as? MobilnikPaymentAccount)?.accountNumber,
      smsOtp,
      (receiverPaymentAccount as? MobilnikPaymentAccount)?.accountNumber,
      getAmountNumber(),
      Then {
        // On success the transfer is described as an attachment for the caller, with the currency
        // fixed to KGS and the amount read again from the field.
        val paymentAttachment = PaymentAttachment()
        paymentAttachment.sourceAccounId = senderPaymentAccount?.id
        paymentAttachment.targetAccounId = receiverPaymentAccount?.id
        paymentAttachment.amount = getAmountNumber().toDouble()
        paymentAttachment.currency = "KGS"
        finishP2PTransferWithSuccess(paymentAttachment)
        true
      },
      Then {
        val message = it?.getString("message")
        // An identification failure is matched by substring in the server message and gets its own
        // hint instead of that message.
        if (!message.isNullOrEmpty() && message!!.contains(mobilnikIdentificationError)) {
          hideProgressBar()
          showAlert(App.s(R.string.payment_veify))
          false
        } else {
          paymentRequestFailedWithError(it)
          false
        }
      }
    )
  }

  /**
   * Compared by substring against Transfer.send error messages, so it must match that text word
   * for word.
   */
  val mobilnikIdentificationError = "Для проведения перевода, пройдите идентификацию"

  private fun finishP2PTransferWithSuccess(paymentAttachment: PaymentAttachment) {
    val intent = Intent()
    // The caller reads the serialized attachment from the OK result under keyP2PPaymentAttachment.
    intent.putExtra(keyP2PPaymentAttachment, paymentAttachment.toJsonString())
    setResult(Activity.RESULT_OK, intent)
    finish()
  }

  private fun getJwtFromServer() {
    val amount = getAmountNumber()
    val matchingPaymentAccount = getMatchingPaymentAccount()
    // Proceeds only when the amount is positive and a merchant account matches. Card mode skips
    // the account check.
    if (!(amount > 0 && (matchingPaymentAccount != null || payViaMobilnikCreditCard))) {
      hideProgressBar()
      payButtonClicked = false
      return
    }
    val inputParams = getInputParameters(amount, matchingPaymentAccount)

    subscribe(ApiClient.service.jwtMessageWithParams(inputParams),
      object : ApiSubscriber<JwtToken>(this@PaymentActivity) {
        override fun onSuccess(result: JwtToken) {
          // Card mode hands the JWT and the raw amount text to MobilnikActivity. Its result
          // arrives as MOBILNIK_PAYMENT, where the guard is cleared.
          if (payViaMobilnikCreditCard) {
            val intent = Intent(this@PaymentActivity, MobilnikActivity::class.java)
            intent.putExtra("jwt", result.token)
            intent.putExtra("by_card", true)
            intent.putExtra("sum", paymentAmountInput?.text.toString())
            startActivityForResult(intent, MOBILNIK_PAYMENT)
            return
          }
          // Otherwise the JWT opens a merchant order, which is followed by an OTP request.
          createOrder(result.token)
        }

        override fun onFailure(code: Int, errorKeys: List<String>, errorData: Map<String, Any>?) {
          // A 400 answer is shown as the requester not accepting this payment, and every failure
          // clears the progress bar and guard. This handler does not call super.onFailure, while
          // the Braintree handler does.
          if (code == 400 ) {
            showAlert(App.instance.getString(R.string.payment_cannot_accept, requestAttachment?.user?.shortName))
          }
          hideProgressBar()
          payButtonClicked = false
          Log.e(TAG, "response on failure:  ")
        }
      })
  }

  private fun createOrder(jwtToken: String?) {
    Acquiring.getInstance(applicationContext).createOrder(
      jwtToken,
      Then {
        // Stored for payPaymentRequest, which needs the same order id together with the SMS code.
        paymentId = it?.get("payment_id").toString()
        getOtp(paymentId)
        true
      },
      Then {
        Log.e(TAG, "Error on createOrder")
        paymentRequestFailedWithError(it)
        false
      }
    )
  }

  /**
   * Requests the SMS code for the order on the sender's account. The hard cast needs a Mobilnik
   * sender.
   */
  private fun getOtp(paymentId: String?) {
    Acquiring.getInstance(applicationContext).sendOtp(
      paymentId,
      (senderPaymentAccount as MobilnikPaymentAccount).accountNumber,
      true,
      Then {
        hideProgressBar()
        showSmsConfirmationView()
        true
      },
      Then {
        Log.e(TAG, "Error on sendOtp")
        paymentRequestFailedWithError(it)
        false
      }
    )
  }

  /**
   * Completes the order from createOrder with the typed code. Success closes the screen without a
   * result.
   */
  private fun payPaymentRequest(smsOtp: String) {
    Acquiring.getInstance(applicationContext).payWithMobilnik(
      paymentId,
      (senderPaymentAccount as? MobilnikPaymentAccount)?.accountNumber,
      smsOtp,
      Then {
        finish()
        true
      },
      Then {
        Log.e(TAG, "payWithMobilnik failure $it")
        paymentRequestFailedWithError(it)
        false
      }
    )
  }

  private fun payWithCreditCardViaBraintree() {
    // Reads the amount directly from the field; onPayClick has already checked that it is above 0.
    val amount = paymentAmountInput?.text.toString().toFloat()
    val matchingPaymentAccout = getMatchingPaymentAccount()
    if (!(amount > 0 && matchingPaymentAccout != null)) {
      hideProgressBar()
      payButtonClicked = false
      return
    }
    val inputParams = getInputParameters(amount, matchingPaymentAccout)
    (senderPaymentAccount as BraintreePaymentAccount).cardNonce?.let { inputParams["nonce"] = it }
    subscribe(ApiClient.service.payWithCreditCardViaBraintree(inputParams),
      object : ApiSubscriber<ResponseBody>(this@PaymentActivity) {
        override fun onSuccess(result: ResponseBody) {
          // Success closes the screen without setting a result.
          finish()
        }

        @Throws(IOException::class)
        override fun onFailure(code: Int, errorKeys: List<String>, errorData: Map<String, Any>?) {
          super.onFailure(code, errorKeys, errorData)
          if (code == 400 ) {
            showAlert(App.instance.getString(R.string.payment_cannot_accept, requestAttachment?.user?.shortName))
          }
          hideProgressBar()
          payButtonClicked = false
          Log.e(TAG, "response on failure:  ")
        }
      })
  }

  /**
   * Builds the request body shared by the JWT and Braintree calls. Each key is left out when its
   * source is null, except message_id, which is 0 when no message was passed. Example: paying 150
   * on a request with a matching merchant sends amount, currency_code if the sender has one,
   * target_account_id, source_account_id, message_id, product_id and anonymous.
   */
  private fun getInputParameters(amount: Float, matchingMerchantPaymentAccount: BasePaymentAccount?): HashMap<String, Any> {
    val inputParams = HashMap<String, Any>()
    inputParams["amount"] = amount

    senderPaymentAccount?.currency?.let { inputParams["currency_code"] = it }
    matchingMerchantPaymentAccount?.let { inputParams["target_account_id"] = it.id }
    senderPaymentAccount?.let { inputParams["source_account_id"] = it.id }
    messageServerId?.let { inputParams["message_id"] = it }
    requestAttachment?.let { inputParams["product_id"] = it.productId }
    // The switch is hidden in transfer mode but is read anyway; the !! relies on onCreate having
    // found it.
    inputParams["anonymous"] = anonimitySwitch!!.isChecked
    return inputParams
  }

  /**
   * Returns the last merchant account whose service equals the sender's, not the first. Example:
   * merchants [A, B] that both use the sender's service give B. In card mode every account
   * matches, so the last one is returned whatever its service, and with no request the result is
   * null.
   */
  private fun getMatchingPaymentAccount(): BasePaymentAccount? {
    var matchingMerchantPaymentAccount: BasePaymentAccount? = null
    requestAttachment?.merchantAccounts?.forEach {
      if (it.paymentService == senderPaymentAccount?.paymentService || payViaMobilnikCreditCard) {
        matchingMerchantPaymentAccount = it
      }
    }
    return matchingMerchantPaymentAccount
  }

  private fun paymentRequestFailedWithError(message: JSONObject?) {
    hideProgressBar()
    payButtonClicked = false
    // A null error object clears the state but shows no alert.
    showAlert(message?.getString("message") ?: return)
  }

  private fun showAlert(message: String) {
    AlertDialogFragment.newAlertMessage(message).show(supportFragmentManager, "alert_message")
  }


  /**
   * Flashes a press ripple by setting the pressed and enabled states, then an empty state 200 ms
   * later. Before Lollipop, or with a non-ripple background, nothing happens.
   */
  protected fun forceRippleAnimation(view: View) {
    val background = view.background
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && background is RippleDrawable) {
      val state = IntArray(2)
      state[0] = android.R.attr.state_pressed
      state[1] = android.R.attr.state_enabled
      background.state = state
      Handler().postDelayed({
        background.state = IntArray(0)
      }, 200)
    }
  }

  companion object {

    /**
     * Extra keys shared by the launchers below, onCreate, and callers that read the results.
     */
    const val keyPaymentRequestAttachment = "payment_request_attachment"
    const val keyUser = "membership"
    const val keyChannelId = "channelId"

    val keyP2PPaymentAttachment = "p2p_payment_attachemnt"
    val keyPaymentInstructionText = "payment_instruction_text"

    const val keyMessageId = "message_id"

    /**
     * MODE_PAYMENT_REQUEST is 0, so the default value of mode selects it.
     */
    const val MODE_P2P_MONEY_TRANSFER = 1
    const val MODE_PAYMENT_REQUEST = 0

    /**
     * Action type given to the no-account dialog and checked in the Listener methods.
     */
    const val ACTION_SEND_P2P_PAYMENT_INSTRUCTION = 1

    /**
     * Builds the intent for a transfer. Because it carries only a user and a channel and no
     * attachment, onCreate picks transfer mode.
     */
    fun getStartIntent(context: Context, beneficiaryUser: User, channelId: Long): Intent {
      val intent = Intent(context, PaymentActivity::class.java)
      intent.putExtra(keyUser, beneficiaryUser.toJsonString())
      intent.putExtra(keyChannelId, channelId)
      return intent
    }

    /**
     * Launches payment of a request message with startActivity, so no result comes back on this
     * path. The cast assumes the message carries a payment request attachment.
     */
    fun start(context: Context, contentMessage: ContentMessage) {
      val intent = Intent(context, PaymentActivity::class.java)
      intent.putExtra(keyMessageId, contentMessage.serverId)
      val paymentRequest = contentMessage.getAttachment(AttachmentType.PAYMENT_REQUEST) as PaymentRequestAttachment
      intent.putExtra(keyPaymentRequestAttachment, paymentRequest.toJsonString())
      // Without a Mobilnik wallet of one's own, a request to a Mobilnik merchant is paid by bank card through Mobilnik.
      intent.putExtra(Constants.KEY_VIA_MOBILNIK_CREDIT_CARD, paymentRequest.merchantAccounts.any { it.paymentService == MobilnikPaymentAccount.type } &&
        AppSession.user?.paymentAccounts?.any { it.accountType == BasePaymentAccount.Type.REGULAR && it.paymentService == MobilnikPaymentAccount.type } != true)
      context.startActivity(intent)
    }
  }

}
