/*
 * Drives phone sign-in through the real screens in Robolectric against a freshly started
 * StandInServer. The number screen fills its dial code from the SIM country, rejects a number that
 * is too short, and starts the code screen for a valid one. On that screen a wrong code, then an
 * expired code, then a resent code are typed in turn, and only the last one signs the user in and
 * connects the socket. The second test sets no SIM country and waits for the dial code to settle
 * on +996, then clears the country that Preferences kept.
 */
package im.grouvi.app.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.telephony.TelephonyManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import standin.AuthRoutes;
import standin.Rows;
import standin.StandInServer;

import im.grouvi.app.AppSession;
import im.grouvi.app.AppTest;
import im.grouvi.app.R;
import im.grouvi.app.Screens;
import im.grouvi.app.core.Preferences;
import im.grouvi.app.core.mqtt.SocketManager;
import im.grouvi.app.ui.activities.SendPhoneNumberActivity;
import im.grouvi.app.ui.activities.ShortCodeVerificationActivity;

import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign in by phone through the screens; a bad number, a wrong and an expired code show their messages. */
public class SignInByPhoneTest extends AppTest {

    @Test
    public void signsInByPhone() throws Exception {
        StandInServer server = StandInServer.start();
        // Aida's row holds the full number 12015550123, which is dial code 1 followed by the ten
        // digits typed below. The server's sign-in code is later looked up under this same string.
        Map<String, Object> user = Rows.user(server.store, "Aida", null, "12015550123", null);
        Context app = RuntimeEnvironment.getApplication();
        // The wait below depends on this: with the SIM country set to "us", the dial-code field is
        // expected to fill with +1.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("us");

        Activity numberScreen = Screens.start(SendPhoneNumberActivity.class, new Intent());
        EditText dialCode = numberScreen.findViewById(R.id.dial_code_edit_text);
        // The dial code is filled asynchronously, so the test polls for it instead of reading it
        // once.
        Screens.await(() -> dialCode.getText().toString().equals("+1"));
        EditText number = numberScreen.findViewById(R.id.phone_number_edit_text);
        // Five digits is too short, so pressing Done sets the invalid-number error on the layout
        // at once and starts no screen.
        number.setText("20155");
        number.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(app.getString(R.string.login_mobile_invalid_number),
                ((TextInputLayout) numberScreen.findViewById(R.id.phone_number_layout)).getError().toString());
        number.setText("2015550123");
        number.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Once the ten-digit number is accepted, the test waits until an activity has been queued
        // to start, and only then moves on to it.
        Screens.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);

        Activity codeScreen = Screens.follow(numberScreen);
        assertTrue(codeScreen instanceof ShortCodeVerificationActivity);
        EditText code = codeScreen.findViewById(R.id.short_code_edit_text);
        TextInputLayout codeLayout = codeScreen.findViewById(R.id.short_code_layout);
        // The code the server issued for the number is read so that a different one can be typed.
        // If the real code is 0000 the test types 0001, otherwise 0000, so the wrong guess can
        // never match.
        String sent = server.signIn.code("12015550123");
        code.setText(sent.equals("0000") ? "0001" : "0000");
        // Typing alone submits the code. The error arrives only after the server answers, hence
        // the wait.
        Screens.await(() -> codeLayout.getError() != null);
        assertEquals(app.getString(R.string.login_incorrect_code), codeLayout.getError().toString());

        // A negative lifetime makes the current code count as expired at once. The finally
        // restores 10 * 60 * 1000 = 600000 ms because the field is static and would otherwise
        // carry over into later tests.
        AuthRoutes.codeLifetimeMillis = -1;
        try {
            code.setText(sent);
            // The expired-code warning shows in the dialog tagged error_alert, not on the input
            // layout as the wrong-code error did.
            assertTrue(AuthScreens.dialogTexts(codeScreen, "error_alert")
                    .contains(app.getString(R.string.login_mobile_code_verification_code_expired_warning)));
        } finally {
            AuthRoutes.codeLifetimeMillis = 10 * 60 * 1000;
        }
        codeScreen.findViewById(R.id.resend_button).performClick();
        // Resend has to issue a new code, so the test waits until the server's code for the number
        // differs from the expired one in sent.
        Screens.await(() -> !sent.equals(server.signIn.code("12015550123")));
        assertTrue(AuthScreens.dialogTexts(codeScreen, "error_alert").contains(app.getString(R.string.login_mobile_resend_code_alert)));
        // The fresh code is read from the server again, since sent still holds the expired one.
        code.setText(server.signIn.code("12015550123"));
        // Sign-in counts as finished when the code screen is finishing and the socket manager
        // reports a connection.
        Screens.await(() -> codeScreen.isFinishing() && SocketManager.INSTANCE.isConnected());
        // The session must hold the seeded user, and the broker must see the device id the session
        // registered.
        assertEquals(user.get("id"), AppSession.INSTANCE.getUser().getId());
        assertTrue(server.broker.isConnected(AppSession.INSTANCE.getDeviceId()));
    }

    @Test
    public void withoutASimTheCountryIsTheOneTheServerPlacesTheCallerIn() throws Exception {
        StandInServer.start();
        EditText dialCode = Screens.start(SendPhoneNumberActivity.class, new Intent())
                .findViewById(R.id.dial_code_edit_text);
        try {
            Screens.await(() -> dialCode.getText().toString().equals("+996"));
        } finally {
            // The app keeps the country it found in preferences that outlive this test's App.
            Preferences.INSTANCE.setIsoCode(null);
        }
    }
}
