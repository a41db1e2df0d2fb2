// Stand-in for 3DSView's D3SDialog (3-D Secure card authentication, a billing service not rebuilt here):
// like a bank that declines, it reports every authentication as failed.
package eu.livotov.labs.android.d3s;

import android.app.Activity;

import java.util.Hashtable;

public class D3SDialog {

    public interface D3SDialogListener {
        void onAuthorizationCompleted(String response, String transactionId);

        void onAuthorizationCompleted(Hashtable<String, String> responses);

        void onAuthorizationFailed(int authEvent, String response, String description);
    }

    private final D3SDialogListener listener;

    private D3SDialog(D3SDialogListener listener) {
        this.listener = listener;
    }

    public static D3SDialog newInstance(String acsUrl, String md, String paReq, String termUrl,
                                        String okUrl, String failUrl, D3SDialogListener listener) {
        return new D3SDialog(listener);
    }

    public void showDialogAndAuthenticate(Activity activity) {
        listener.onAuthorizationFailed(0, "declined", "3-D Secure authentication declined");
    }
}
