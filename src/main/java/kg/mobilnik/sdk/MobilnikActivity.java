/*
 * Entry screen that creates an order from a "jwt" extra, then routes on the "by_card" extra. Card
 * payments go to CardFormActivity; phone payments show a phone form, request an SMS code with
 * sendOtp and pay with payWithMobilnik. Each path ends in sendResult with one of Acquiring's codes
 * and an "error" extra. While alive, the activity is bound to SMSReceiver, so an incoming code can
 * be filled in and submitted automatically. login, back and OnSmsReceived all branch on whether
 * smsLayout is visible, and the async callbacks share payment_id, phone and isCard.
 */
package kg.mobilnik.sdk;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.Collections;

import org.json.JSONObject;

public class MobilnikActivity extends AppCompatActivity implements SMSReceiver.SmsReceiveListener {
    private SwipeRefreshLayout mSwipeRefreshLayout;

    private static final String TAG = "MobilnikActivity";
    private String sum;
    private String phone;
    private String otp;
    private String payment_id;
    private boolean isCard;
    /**
     * Matched in onActivityResult to recognise the card form's result.
     */
    final int CREDIT_CARD_REQUEST_CODE = 123;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobilnik);

        sum = getIntent().getStringExtra("sum");
        String jwt = getIntent().getStringExtra("jwt");
        // Without a jwt no request is made and neither payment path starts.
        if (!TextUtils.isEmpty(jwt)) {
            createOrder(jwt);
        }

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        SMSReceiver.bindListener(this);
    }

    @Override
    protected void onDestroy() {
        SMSReceiver.bindListener(null);
        super.onDestroy();
    }

    private void createOrder(String jwt) {
        Acquiring.getInstance(this).createOrder(jwt, new Then() {
            @Override
            public boolean run(JSONObject data) {
                // Read before branching, since both paths pass payment_id on.
                payment_id = (String) Utils.safeGet(data, "payment_id", null);

                // by_card is read only once the order exists, so isCard is false until then.
                isCard = getIntent().getBooleanExtra("by_card", false);

                if (isCard) {
                    payCard();
                } else {
                    payMobilnik();
                }

                return false;
            }
        }, this.error);
    }

    public void payMobilnik() {
        this.findViewById(R.id.content_login).setVisibility(View.VISIBLE);
        EditText num = ((EditText)findViewById(R.id.phoneNumber));
        num.setText("");
    }

    /**
     * Two phases keyed on smsLayout: first the phone number, with at least 9 characters (for
     * example "555123456"), goes to sendOtp; then a non-empty code goes to payWithMobilnik.
     */
    public void login(View v) {

        if (findViewById(R.id.smsLayout).getVisibility() == View.VISIBLE) {
            otp = ((EditText)findViewById(R.id.smsCode)).getText().toString();
            if (otp.length() > 0) {
                Acquiring.getInstance(this).payWithMobilnik(payment_id, phone, otp, success, smsError);
                showBusy();
            } else {
                toast("Введите код из СМС, высланный на указанный номер");
            }
        } else {
            phone = ((EditText)findViewById(R.id.phoneNumber)).getText().toString();
            if (phone.length() >= 9) {
                Acquiring.getInstance(this).sendOtp(payment_id, phone, false, otpSuccess, otpError);
                showBusy();
            } else {
                toast("Номер телефона должен состоять как минимум из 9 цифр");
            }
        }

    }

    @Override
    public boolean OnSmsReceived(String sms) {
        // Only a message longer than 8 characters, on the phone path with the code form showing,
        // is used; its last 7 characters become the code, and login(null) submits it as if the
        // button were pressed.
        if (sms.length() > 8 && !isCard && findViewById(R.id.smsLayout).getVisibility() == View.VISIBLE) {
            otp = sms.substring(sms.length()-7);
            ((EditText)findViewById(R.id.smsCode)).setText(otp);
            login(null);
        }
        return true;
    }

    /**
     * On success the phone form is swapped for an empty code form and the button is relabelled for
     * payment.
     */
    Then otpSuccess = new Then() {
        @Override
        public boolean run(JSONObject data) {
            findViewById(R.id.phoneLayout).setVisibility(View.GONE);
            findViewById(R.id.smsLayout).setVisibility(View.VISIBLE);
            ((EditText)findViewById(R.id.smsCode)).setText("");

            Button btn = (Button)findViewById(R.id.loginBtn);
            btn.setText("Оплатить");

            hideBusy();
            return true;
        }
    };

    Then otpError = new Then() {
        @Override
        public boolean run(JSONObject data) {
            hideBusy();
            try{
                toast(data.getString("message"));
            } catch (Exception error) {
                toast("" + error.getLocalizedMessage());
            }
            return false;
        }
    };

    /**
     * Both error handlers only toast and leave the current form in place, so the user can retry.
     */
    Then smsError = new Then() {
        @Override
        public boolean run(JSONObject data) {
            hideBusy();
            try{
                toast(data.getString("message"));
            } catch (Exception error) {
                toast("" + error.getLocalizedMessage());
            }
            return false;
        }
    };

    Then success = new Then() {
        @Override
        public boolean run(JSONObject data) {
            hideBusy();
            sendResult(Acquiring.MOBILNIK_SUCCESS, null);
            return true;
        }
    };

    /**
     * Falls back to "extra" when "message" is empty. getString throws when a key is missing, and
     * the exception text then becomes the message.
     */
    Then error = new Then() {
        @Override
        public boolean run(JSONObject data) {
            hideBusy();
            try {
                String message = data.getString("message");
                if (message == null || message.length() == 0) {
                    message = data.getString("extra");
                }
                sendResult(Acquiring.MOBILNIK_ERROR, message);
            } catch (Exception e) {
                sendResult(Acquiring.MOBILNIK_ERROR, "" + e.getLocalizedMessage());
            }
            return false;
        }
    };
    
    public void payCard() {
        if (!TextUtils.isEmpty(sum)) {
            Intent intent = new Intent(this, CardFormActivity.class);
            intent.putExtra("sum", sum);
            intent.putExtra("payment_id", payment_id);
            startActivityForResult(intent, CREDIT_CARD_REQUEST_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A RESULT_CANCELED with the form's "message" ends with MOBILNIK_ERROR; one without data is
        // the user's cancel and ends as back() does. Other result codes are ignored.
        if (requestCode == CREDIT_CARD_REQUEST_CODE && resultCode == RESULT_OK) {

            success.run(null);
        } else if (resultCode == RESULT_CANCELED && data == null) {
            sendResult(Acquiring.MOBILNIK_CANCELED, null);
        } else if (resultCode == RESULT_CANCELED) {
            // The form's message is wrapped as {"message": ...} so the same error handler builds
            // the result.
            error.run(new JSONObject(Collections.singletonMap("message", data.getStringExtra("message"))));
        }
    }

    /**
     * The "error" extra is always set, and it is null for success and cancel.
     */
    private void sendResult(int resultCode, String message) {
        Intent intent = new Intent();
        intent.putExtra("error", message);
        setResult(resultCode, intent);
        finish();
    }

    /**
     * From the code form it steps back to the phone form; on the card path, or from the phone
     * form, it ends the activity as canceled.
     */
    public void back(View v) {
        if (isCard || findViewById(R.id.smsLayout).getVisibility() != View.VISIBLE) {
            sendResult(Acquiring.MOBILNIK_CANCELED, null);
        } else {
            findViewById(R.id.smsLayout).setVisibility(View.GONE);
            findViewById(R.id.phoneLayout).setVisibility(View.VISIBLE);
        }
    }

    private void toast(String msg) {
        Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 0);
        toast.show();
    }


    @Override
    public void onBackPressed() {
        // The system back key takes the same route as the on-screen back button.
        back(null);
    }


    public void showBusy(){
        // The null check lets these run even if the refresh layout was not found.
        if(mSwipeRefreshLayout != null)
            mSwipeRefreshLayout.setRefreshing(true);
    }

    public void hideBusy(){
        if(mSwipeRefreshLayout != null)
            mSwipeRefreshLayout.setRefreshing(false);
    }

}
