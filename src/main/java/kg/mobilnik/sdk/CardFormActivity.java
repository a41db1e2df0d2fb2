/*
 * Two-step card payment screen started with "sum" and "payment_id" extras: step one collects
 * number, expiry and CVV, typed or filled by a card.io scan, and step two shows the amount and a
 * pay button. Pay builds a CreditCard from the cardNumber field and the expiry text and posts it
 * to acquiring.pay_order. A response with "3durl" opens a 3-D Secure dialog whose callbacks post a
 * commit request; any other successful response finishes at once. Each finish goes through goDone
 * (RESULT_OK) or goError (RESULT_CANCELED with a "message" extra). acquiringId is set only in the
 * 3-D Secure branch of pay and is read later by the Hashtable commit callback.
 */
package kg.mobilnik.sdk;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import eu.livotov.labs.android.d3s.D3SDialog;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.util.Hashtable;

import kg.mobilnik.sdk.extensions.ExpirationDateInputTextWatcher;
import kg.mobilnik.sdk.extensions.FourDigitCardFormatWatcher;

import org.json.JSONObject;

public class CardFormActivity extends AppCompatActivity implements D3SDialog.D3SDialogListener {

    /**
     * onActivityResult uses this code to tell the scanner's result apart from any other.
     */
    public static final int SCAN_REQUEST_CODE = 200;
    private static final String TAG = "CardFormActivity";
    /**
     * Only one of the two step layouts is visible at a time; onCreate shows step one and the Done
     * button swaps to step two.
     */
    private ConstraintLayout step1CardFormLayout;
    private ConstraintLayout step2CardPaymentLayout;
    /**
     * The digits of a typed number, or the full number from the scanner while the input shows only
     * the redacted one. submitCardDetails reads this field, not the input text.
     */
    private String cardNumber = "";

    private EditText step1CardNumberInput;
    private EditText step1ExpirationInput;
    private EditText step1CvvInput;

    private Button step1DoneButton;
    private Button step2PayButton;

    private TextView step2SumTextView;
    /**
     * Taken from the "sum" extra; shown in step two and sent unchanged as "amount" in pay.
     */
    private String moneyAmount;

    private View step3LineView;
    private View step3SmsCodeInfo;
    /**
     * Package-private and untyped; it holds whatever the pay response has at acquiring.id and is
     * sent back as "acquiring_id" on commit.
     */
    Object acquiringId;
    private String paymentId;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_form);

        step1CardFormLayout = findViewById(R.id.card_form_layout);
        step2CardPaymentLayout = findViewById(R.id.card_payment_layout);

        step1CardNumberInput = findViewById(R.id.card_number_input);
        // The digit-stripping watcher added later in setInputListeners runs on the same edits, so
        // cardNumber holds only digits whatever separators this watcher puts in the text.
        step1CardNumberInput.addTextChangedListener(new FourDigitCardFormatWatcher());

        step1ExpirationInput = findViewById(R.id.expiration_input);
        step1ExpirationInput.addTextChangedListener(new ExpirationDateInputTextWatcher(step1ExpirationInput));

        step1CvvInput = findViewById(R.id.cvv_input);

        step1DoneButton = findViewById(R.id.done_button);
        step2PayButton = findViewById(R.id.pay_button);

        step2SumTextView = findViewById(R.id.amount_sum);
        moneyAmount = getIntent().getStringExtra("sum");
        paymentId = getIntent().getStringExtra("payment_id");

        String amountInSoms = getString(R.string.amount_of_money_in_som, moneyAmount);

        step2SumTextView.setText(amountInSoms);

        step3LineView = findViewById(R.id.line);
        step3SmsCodeInfo = findViewById(R.id.sms_code_info);

        FrameLayout step1ScanCardButton = findViewById(R.id.scan_button_wrapper);

        step1ScanCardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCardScanner();
            }
        });

        Button cancelButton = findViewById(R.id.cancel_button);

        // The screen always opens on step one with step two hidden.
        step1CardFormLayout.setVisibility(View.VISIBLE);
        step2CardPaymentLayout.setVisibility(View.GONE);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Finishing without setResult returns RESULT_CANCELED with no data, which
                // MobilnikActivity treats as the user's cancel.
                finish();
            }
        });

        // Stays disabled until the watchers see all three inputs non-empty.
        step1DoneButton.setEnabled(false);
        step1DoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e(TAG, "done clicked");
                hideSoftKeyboard();
                // The keyboard is hidden before the swap so it does not stay over the step-two
                // layout.
                step1CardFormLayout.setVisibility(View.GONE);
                step2CardPaymentLayout.setVisibility(View.VISIBLE);
            }
        });

        step2PayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e(TAG, "payButton clicked");

                // Hiding the pay button means it cannot be tapped again while the request is
                // pending; the step-three views show the SMS code notice instead.
                step2PayButton.setVisibility(View.GONE);
                step2SumTextView.setVisibility(View.GONE);

                step3LineView.setVisibility(View.VISIBLE);
                step3SmsCodeInfo.setVisibility(View.VISIBLE);


                submitCardDetails();
            }
        });

        setInputListeners();
    }

    private void toggleDoneButton(boolean enabled) {

        step1DoneButton.setEnabled(enabled);
    }

    /**
     * Asks card.io to read the expiry, to require expiry and CVV, and to still allow manual entry;
     * the result comes back in onActivityResult under SCAN_REQUEST_CODE.
     */
    public void openCardScanner() {
        Intent scanIntent = new Intent(this, CardIOActivity.class);

        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_SCAN_EXPIRY, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_RETURN_CARD_IMAGE, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_CAPTURED_CARD_IMAGE, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_USE_PAYPAL_ACTIONBAR_ICON, false);
        scanIntent.putExtra(CardIOActivity.EXTRA_HIDE_CARDIO_LOGO, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_KEEP_APPLICATION_THEME, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_SUPPRESS_MANUAL_ENTRY, false);

        startActivityForResult(scanIntent, SCAN_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is not checked; the presence of EXTRA_SCAN_RESULT in data alone decides
        // whether a scan is applied.
        if(requestCode == SCAN_REQUEST_CODE){

            if(data != null && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)){
                CreditCard scanResult = data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);
                // setText runs the card-number watcher at once, which would leave cardNumber
                // holding only the redacted digits, so the full number has to be stored after it.
                step1CardNumberInput.setText(scanResult.getRedactedCardNumber());
                // Month is not zero-padded and the year has four digits, for example "7/2025",
                // which submitCardDetails parses as month 7, year 2025.
                step1ExpirationInput.setText(scanResult.expiryMonth + "/" + scanResult.expiryYear);
                this.cardNumber = scanResult.cardNumber;

                // With no scanned CVV the field keeps its text, and Done stays disabled until the
                // user types one.
                if(!TextUtils.isEmpty(scanResult.cvv)){
                    step1CvvInput.setText(scanResult.cvv);
                }
            }

        }
    }

    /**
     * Checks presence only: any non-empty text passes, whatever its length or format.
     */
    private boolean isAllCardDetailsEntered() {
        return !TextUtils.isEmpty(step1CardNumberInput.getText()) &&
                !TextUtils.isEmpty(step1ExpirationInput.getText()) &&
                !TextUtils.isEmpty(step1CvvInput.getText());
    }

    /**
     * Expects "MM/YY" or "MM/YYYY": "07/25" gives month 7 and year 2025. Text without "/" or with
     * a non-numeric part ends in goError. With an empty
     * expiry nothing is sent.
     */
    private void submitCardDetails(){

        String expirationDate = step1ExpirationInput.getText().toString();

        if(!TextUtils.isEmpty(expirationDate)) {
            String[] expirationValues = expirationDate.split("/");
            int month;
            int year;
            try {
                // Text such as "0725" has no second part, and this index raises the exception that
                // is caught below.
                String yearString = expirationValues[1];

                // two-digit years are expanded to 20xx
                if(yearString.length() == 2) {
                    yearString = "20" + yearString;
                }

                // Integer.valueOf accepts the leading zero, so "07" gives 7; a part like "7a"
                // throws and ends in goError.
                month = Integer.valueOf(expirationValues[0]);
                year = Integer.valueOf(yearString);
            } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
                goError("Invalid expiration date");
                return;
            }
            String cvv = step1CvvInput.getText().toString();

            // The number comes from the cardNumber field, so a scanned card sends its full number,
            // not the redacted one on screen.
            CreditCard card = new CreditCard(cardNumber, month, year, cvv, null,null);
            JSONObject data = getCardDetailsInJson(card);
            pay(data);
        }

    }

    /**
     * Maps the card to the request's card object: type name, number, month via padLeft, year as an
     * int, and CVV.
     */
    private JSONObject getCardDetailsInJson(CreditCard creditCard) {
        JSONObject data = new JSONObject();

        // The type name is what card.io infers from the card number.
        Utils.safePut(data,"type", creditCard.getCardType().name);
        Utils.safePut(data, "card", creditCard.cardNumber);

        String expirationMonth = String.valueOf(creditCard.expiryMonth);

        Utils.safePut(data, "month", Utils.padLeft( expirationMonth, '0', 2));
        Utils.safePut(data, "year", creditCard.expiryYear);
        Utils.safePut(data, "cvv", creditCard.cvv);
        return data;
    }

    /**
     * Posts the card object with payment_id and amount; succeeded() decides between success and
     * error, and "3durl" chooses between finishing and 3-D Secure.
     */
    public void pay(JSONObject card_data){

        JSONObject args = new JSONObject();
        Utils.safePut(args, "card", card_data);
        Utils.safePut(args, "payment_id", paymentId);
        Utils.safePut(args,"amount", moneyAmount);

        new RequestService()
            .post("open/acquiring.pay_order/", args)
            .then(new Then() {
                @Override
                public boolean run(JSONObject data) {

                    if (succeeded(data)) {

                        if (data.has("3durl")) {

                            // Kept for the later commit call, which sends it back as acquiring_id.
                            JSONObject acquiring = (JSONObject) Utils.safeGet(data, "acquiring", null);
                            acquiringId = Utils.safeGet(acquiring,"id",null);

                            JSONObject params3d = (JSONObject) Utils.safeGet(data, "3dparams", null);

                            // The URL and the MD, PaReq, TermUrl, OkUrl and FailUrl values from
                            // "3dparams" go to the dialog, and this activity receives its outcome
                            // through the listener methods below.
                            D3SDialog.newInstance(
                                    (String) Utils.safeGet(data, "3durl", null),
                                    (String) Utils.safeGet(params3d,"MD", null),
                                    (String) Utils.safeGet(params3d,"PaReq", null),
                                    (String) Utils.safeGet(params3d,"TermUrl", null),
                                    (String) Utils.safeGet(params3d,"OkUrl", null),
                                    (String) Utils.safeGet(params3d,"FailUrl", null),
                                    CardFormActivity.this
                            ).showDialogAndAuthenticate(CardFormActivity.this);

                        } else {
                            goDone(data);
                        }
                    } else {
                        goError(data);
                    }
                    return true;
                }
            })
            .error(new Then() {
                @Override
                public boolean run(JSONObject e) {
                    goError(e);
                    return false;
                }
            });
    }

    /**
     * Wraps the text as {"message": text} so both overloads end in the same setResult and finish.
     */
    private void goError(String message) {
        JSONObject obj = new JSONObject();
        Utils.safePut(obj, "message", message);
        goError(obj);
    }

    /**
     * Each of the three watchers recomputes isAllCardDetailsEntered after every edit, so Done
     * follows the state of all fields, not just the one edited.
     */
    private void setInputListeners() {
        step1CardNumberInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // A scan sets cardNumber after it has set the text.
                cardNumber = s.toString().replaceAll("\\D", "");
                toggleDoneButton(isAllCardDetailsEntered());
            }
        });

        step1ExpirationInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                toggleDoneButton(isAllCardDetailsEntered());
            }
        });

        step1CvvInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                toggleDoneButton(isAllCardDetailsEntered());
            }
        });

    }

    /**
     * Uses the focused view's window token; with no focused view nothing happens, and any
     * exception is swallowed.
     */
    public void hideSoftKeyboard() {
        Log.e(TAG, "hideSoftKeyboard: " );
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(CardFormActivity.INPUT_METHOD_SERVICE);
            View currentView = getCurrentFocus();

            if (currentView != null)
                inputMethodManager.hideSoftInputFromWindow(currentView.getWindowToken(), 0);
        } catch (Exception ignored) {}
    }

    @Override
    public void onAuthorizationCompleted(String response, String transactionId) {
        // Commits by TransId to user/card.commit/. As after pay_order, a response that
        // succeeded finishes with goDone; any other with goError.
        JSONObject args = new JSONObject();
        // The transaction id from the dialog is the only field in this commit body.
        Utils.safePut(args, "TransId", transactionId);
        new RequestService().post("user/card.commit/", args).then(new Then() {
            @Override
            public boolean run(JSONObject data) {
                if (succeeded(data)) {
                    goDone(data);
                } else {
                    goError(data);
                }
                return true;
            }
        }).error(new Then() {
            @Override
            public boolean run(JSONObject e) {
                goError(e);
                return false;
            }
        });
    }

    /**
     * Copies every key and value the dialog returned into an "args" object and posts it with the
     * acquiringId saved in pay to open/card.commit/.
     */
    @Override
    public void onAuthorizationCompleted(Hashtable<String, String> responses) {

        JSONObject args = new JSONObject();
        Utils.safePut(args,"acquiring_id", acquiringId);

        JSONObject arguments = new JSONObject();

        for (String key : responses.keySet()) {
            Utils.safePut(arguments,key, responses.get(key));
        }

        Utils.safePut(args, "args", arguments);

        new RequestService()
                .post("open/card.commit/", args)
                .then(new Then() {
                    @Override
                    public boolean run(JSONObject data) {

                        if (succeeded(data)) {
                            goDone(data);
                        } else {
                            goError(data);
                        }
                        return false;
                    }
                })
                .error(new Then() {
                    @Override
                    public boolean run(JSONObject e) {
                        goError(e);
                        return false;
                    }
                });
    }

    @Override
    public void onAuthorizationFailed(int authEvent, String response, String description) {
        // The response text becomes the message passed back to the caller.
        goError(response);
    }

    /**
     * A missing status counts as success; {"status":1} succeeds, while {"status":0} and
     * {"status":2} fail.
     */
    private static boolean succeeded(JSONObject data) {
        return !data.has("status") || Utils.safeGet(data,"status", 0).equals(1);
    }

    /**
     * The caller sees RESULT_CANCELED, with the message of data in the "message" extra.
     */
    private void goError(JSONObject data){
        // optString gives "" when data has no "message", so the extra is present even then.
        setResult(RESULT_CANCELED, new Intent().putExtra("message", data.optString("message")));
        finish();
    }

    private void goDone(JSONObject data){
        // The response data is not passed back; the caller gets RESULT_OK with no Intent.
        setResult(RESULT_OK);
        finish();
    }
}
