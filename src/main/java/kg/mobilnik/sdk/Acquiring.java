/*
 * Wraps three payment API calls behind a lazily created singleton: creating an order from a JWT,
 * requesting a one-time code for a payment, and paying an order by phone. Each call builds a JSON
 * body with Utils.safePut. It then posts the body through a new RequestService, passing the
 * caller's Then callbacks on for the response and for the error.
 */
package kg.mobilnik.sdk;

import android.content.Context;

import org.json.JSONObject;

public class Acquiring {
    private static Acquiring instance = null;
    private Context context;

    public final static int MOBILNIK_SUCCESS = 1;
    // Not -1, which is Activity.RESULT_OK.
    public final static int MOBILNIK_ERROR = 2;
    public final static int MOBILNIK_CANCELED = 0;

    /**
     * Not synchronized. The first caller's application Context is the one kept, and ctx passed on later calls
     * is ignored.
     */
    public static Acquiring getInstance(Context ctx) {

        if(Acquiring.instance == null) Acquiring.instance = new Acquiring(ctx);
        return Acquiring.instance;
    }

    private Acquiring(Context ctx){
        // Writes the shared static API_URL_MOBILNIK from a string resource; Transfer's constructor
        // writes the same resource into it.
        Utils.API_URL_MOBILNIK = ctx.getApplicationContext().getResources().getString(R.string.api_url_mobilnik);
        context = ctx.getApplicationContext();
    }


    public void createOrder(String jwt, Then onSuccess, Then errorHandler){
        JSONObject args = new JSONObject();
        Utils.safePut(args, "jwt", jwt);
        new RequestService().post("open/acquiring.create_order/", args).then(onSuccess).error(errorHandler);

    }

    public void sendOtp(String payment_id, String phone, Boolean isSms, Then onSuccess, Then errorHandler) {

        JSONObject args = new JSONObject();
        Utils.safePut(args, "payment_id", payment_id);
        Utils.safePut(args, "phonenumber", phone);
        // The flag is sent as given; MobilnikActivity passes false here, while Transfer.sendOtp
        // sends true.
        Utils.safePut(args, "is_sms", isSms);
        new RequestService().post("open/user.send_otp/", args).then(onSuccess).error(errorHandler);

    }

    public void payWithMobilnik(String payment_id, String phone, String otp, Then onSuccess, Then errorHandler){

        JSONObject args = new JSONObject();
        Utils.safePut(args, "payment_id", payment_id);
        Utils.safePut(args, "phonenumber", phone);

        // A null otp leaves the "otp" key out of the body entirely rather than sending an empty
        // value.
        if (otp != null)
            Utils.safePut(args, "otp", otp);

        new RequestService().post("open/acquiring.pay_order/", args).then(onSuccess).error(errorHandler);

    }

}
