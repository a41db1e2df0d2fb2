// Stand-in for 3DSView's D3SDialog (3-D Secure card authentication, a billing service not rebuilt here):
// like a bank that declines, it reports every authentication as failed unless a test sets it approved.
package eu.livotov.labs.android.d3s;

import android.app.Activity;

import java.util.Hashtable;

public class D3SDialog {

    public interface D3SDialogListener {
        void onAuthorizationCompleted(String response, String transactionId);

        void onAuthorizationCompleted(Hashtable<String, String> responses);

        void onAuthorizationFailed(int authEvent, String response, String description);
    }

    /** Set by tests only: the bank approves, answering the MD with a PaRes. */
    public static boolean approved;

    private final D3SDialogListener listener;
    private final String md;

    private D3SDialog(String md, D3SDialogListener listener) {
        this.md = md;
        this.listener = listener;
    }

    public static D3SDialog newInstance(String acsUrl, String md, String paReq, String termUrl,
                                        String okUrl, String failUrl, D3SDialogListener listener) {
        return new D3SDialog(md, listener);
    }

    public void showDialogAndAuthenticate(Activity activity) {
        if (approved) {
            Hashtable<String, String> responses = new Hashtable<>();
            responses.put("MD", md);
            responses.put("PaRes", "approved");
            listener.onAuthorizationCompleted(responses);
        } else {
            listener.onAuthorizationFailed(0, "declined", "3-D Secure authentication declined");
        }
    }
}
