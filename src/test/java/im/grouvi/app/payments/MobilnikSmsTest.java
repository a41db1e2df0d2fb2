/*
 * Runs the Mobilnik payment screen end to end against the StandInServer, with the one-time code
 * delivered by SMS. The test gets a payment token through the app's API client and types Ann's
 * number. It then sends the code as a synthetic SMS_RECEIVED broadcast, built by the sms helper as
 * a raw 3GPP PDU, instead of typing it. It checks that the screen finishes with the success result
 * and that the store records the payment as paid.
 */
package im.grouvi.app.payments;

import android.content.Intent;
import android.provider.Telephony;
import android.widget.EditText;

import standin.MobilnikRoutes;
import standin.Rows;
import standin.StandInServer;
import standin.Store;

import im.grouvi.app.AppTest;
import im.grouvi.app.R;
import im.grouvi.app.Screens;
import im.grouvi.app.SignIn;
import im.grouvi.app.backend.ApiClient;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import kg.mobilnik.sdk.Acquiring;
import kg.mobilnik.sdk.MobilnikActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static im.grouvi.app.payments.Payments.id;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** MobilnikActivity's phone and SMS mode: the code arrives by SMS and is filled in and sent by itself. */
public class MobilnikSmsTest extends AppTest {

    /** An incoming SMS (3GPP SMS-DELIVER, UCS-2 text) from the number. */
    private static byte[] sms(String from, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // The PDU opens with a zero-length service-centre field, then the SMS-DELIVER first octet,
        // the sender's digit count and 0x91 for an international number.
        pdu.write(0x00);
        pdu.write(0x04);
        pdu.write(from.length());
        pdu.write(0x91);
        // Address digits are packed two to a byte with the nibbles swapped, and an odd count is
        // padded with F: "9960" becomes 0x99, 0x06, and "123" would become 0x21, 0xF3.
        String digits = from.length() % 2 == 0 ? from : from + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        // Protocol identifier, data coding scheme 0x08 for UCS-2, then a fixed seven-byte
        // service-centre timestamp.
        pdu.writeBytes(new byte[] {0x00, 0x08, 0x62, 0x21, 0x71, (byte) 0x80, 0x00, 0x00, 0x00});
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        // For UCS-2 the user-data length counts octets, two per character, so the prefix "Mobilnik
        // code: " alone adds 30.
        pdu.write(body.length);
        pdu.writeBytes(body);
        return pdu.toByteArray();
    }

    @Test
    public void theSmsCodePaysFromTheWallet() throws Exception {
        StandInServer server = Payments.start();
        // Set after Payments.start, which resets the flag to false.
        MobilnikRoutes.paid = true;
        Map<String, Object> bob = Rows.user(server.store, "Bob", null, Payments.BOB, null);
        Map<String, Object> merchant = Payments.merchant(server, bob, "mobilnik", "key-1");
        SignIn.newUser(server, "Ann", Payments.ANN);
        // The token is for 150 to Bob's merchant account, not anonymous; the test blocks on the
        // service's first emission.
        String jwt = ApiClient.INSTANCE.getService().jwtMessageWithParams(Store.row("amount", 150,
                "target_account_id", id(merchant), "anonymous", false)).toBlocking().first().getToken();

        MobilnikActivity mobilnik = Screens.start(MobilnikActivity.class, new Intent().putExtra("jwt", jwt).putExtra("sum", "150"));
        Screens.await(() -> mobilnik.findViewById(R.id.content_login).isShown());
        ((EditText) mobilnik.findViewById(R.id.phoneNumber)).setText(Payments.ANN);
        // Called directly with no view, as the login button would call it; the screen then shows
        // the SMS layout awaited next.
        mobilnik.login(null);
        Screens.await(() -> mobilnik.findViewById(R.id.smsLayout).isShown());
        Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("format", "3gpp")
                .putExtra("pdus", new Object[] {sms("9960", "Mobilnik code: " + MobilnikRoutes.code(server.store, Payments.ANN))});
        // The intent carries the PDU under "pdus" with format "3gpp", the extras Android's SMS
        // parsing reads; idling the main looper delivers the broadcast.
        RuntimeEnvironment.getApplication().sendBroadcast(sms);
        ShadowLooper.idleMainLooper();

        // No code is typed, so finishing with MOBILNIK_SUCCESS shows the screen took the code from
        // the SMS and sent it itself.
        Screens.await(mobilnik::isFinishing);
        assertEquals(Acquiring.MOBILNIK_SUCCESS, shadowOf(mobilnik).getResultCode());
        assertEquals("paid", server.store.all("payments").get(0).get("status"));
    }
}
