/*
 * Lazily created singleton for phone-to-phone transfers: sendOtp asks for an SMS code for the
 * sender's number. send then posts the sender's number with that code, the receiver's number, the
 * amount and a fixed currency id. Both build JSON bodies and hand the caller's callbacks to a new
 * RequestService. Construction sets Utils.API_URL_MOBILNIK as Acquiring's does.
 */
package kg.mobilnik.sdk;

import android.content.Context;

import org.json.JSONObject;

public class Transfer {
    private static Transfer instance = null;
    private Context context;

    public static Transfer getInstance(Context ctx) {

        if(Transfer.instance == null) Transfer.instance = new Transfer(ctx);
        return Transfer.instance;
    }

    private Transfer(Context ctx){
        Utils.API_URL_MOBILNIK = ctx.getApplicationContext().getResources().getString(R.string.api_url_mobilnik);
        // Unlike Acquiring, the context is stored as passed, not as its application context.
        context = ctx;
    }

    public void send(String mobilnikPhoneNumber, String smsCode, String phoneNumber, float amount, Then onSuccess, Then onError){
        JSONObject sender = new JSONObject();
        Utils.safePut(sender, "phonenumber", mobilnikPhoneNumber);
        Utils.safePut(sender, "otp", smsCode);

        JSONObject receiver = new JSONObject();
        Utils.safePut(receiver, "phonenumber", phoneNumber);

        JSONObject args = new JSONObject();
        Utils.safePut(args, "sender", sender);
        Utils.safePut(args, "receiver", receiver);
        Utils.safePut(args, "amount", amount);
        // The currency id is fixed here; callers cannot pick another.
        Utils.safePut(args, "currency_id", 417);

        new RequestService().post("open/transfer.order/", args).then(onSuccess).error(onError);
    }

    public void sendOtp(String phone, Then onSuccess, Then onError){
        JSONObject args = new JSONObject();
        Utils.safePut(args, "phonenumber", phone);
        // is_sms is always true for transfers, whereas MobilnikActivity sends false.
        Utils.safePut(args, "is_sms", true);
        new RequestService().post("open/user.send_otp/", args).then(onSuccess).error(onError);
    }
}
