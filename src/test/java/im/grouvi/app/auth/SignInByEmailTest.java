/*
 * Signs in by e-mail through SendEmailActivity and ShortCodeVerificationActivity. First the server
 * refuses the code request: its message shows in the error_alert dialog and the progress bar is
 * hidden. Then a second request goes through, and the code the server issued is entered. The test
 * ends once the code screen finishes and the socket is connected, and the signed-in user is the
 * seeded one.
 */
package im.grouvi.app.auth;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import standin.AuthRoutes;
import standin.Rows;
import standin.StandInServer;

import im.grouvi.app.AppSession;
import im.grouvi.app.AppTest;
import im.grouvi.app.R;
import im.grouvi.app.Screens;
import im.grouvi.app.core.mqtt.SocketManager;
import im.grouvi.app.ui.activities.SendEmailActivity;
import im.grouvi.app.ui.activities.ShortCodeVerificationActivity;

import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign in by e-mail; a refused code request shows its message and hides the progress bar. */
public class SignInByEmailTest extends AppTest {

    @Test
    public void signsInByEmail() throws Exception {
        StandInServer server = StandInServer.start();
        Map<String, Object> user = Rows.user(server.store, "Aida", null, null, "aida@messenger.test");
        Activity emailScreen = Screens.start(SendEmailActivity.class, new Intent());
        ((EditText) emailScreen.findViewById(R.id.email_edit_text)).setText("aida@messenger.test");
        View progress = emailScreen.findViewById(R.id.toolbar_progress_bar);

        // With zero codes allowed per hour the server refuses the request; finally restores the
        // limit of 5, so the second request below goes through even if the checks fail.
        AuthRoutes.codesPerHour = 0;
        try {
            emailScreen.findViewById(R.id.next_btn).performClick();
            assertTrue(AuthScreens.dialogTexts(emailScreen, "error_alert").contains(emailScreen.getString(R.string.code_resend_blocked)));
            // The progress bar must be gone after the refusal, not left spinning.
            assertEquals(View.GONE, progress.getVisibility());
        } finally {
            AuthRoutes.codesPerHour = 5;
        }

        emailScreen.findViewById(R.id.next_btn).performClick();
        Screens.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Activity codeScreen = Screens.follow(emailScreen);
        assertTrue(codeScreen instanceof ShortCodeVerificationActivity);
        ((EditText) codeScreen.findViewById(R.id.short_code_edit_text)).setText(server.signIn.code("aida@messenger.test"));
        // Both conditions are awaited together, since the code screen finishes before the socket
        // finishes connecting.
        Screens.await(() -> codeScreen.isFinishing() && SocketManager.INSTANCE.isConnected());
        assertEquals(user.get("id"), AppSession.INSTANCE.getUser().getId());
    }
}
