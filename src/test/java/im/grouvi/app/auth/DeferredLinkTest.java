/*
 * A referral link opened before the app launches gives the inviter's id, which the app keeps in
 * Preferences, sends with the next new user's sign-in and then resets to 0.
 */
package im.grouvi.app.auth;

import standin.Rows;
import standin.StandInServer;

import im.grouvi.app.AppTest;
import im.grouvi.app.Screens;
import im.grouvi.app.SignIn;
import im.grouvi.app.core.Preferences;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** A referral link clicked before the install gives the inviter, sent after a later sign-in and then reset. */
public class DeferredLinkTest extends AppTest {

    @Test
    public void freshInstallTakesTheClickedReferralLinkAndSendsTheInviter() throws Exception {
        StandInServer server = StandInServer.start();
        Map<String, Object> inviter = Rows.user(server.store, "Bek", null, "12015550124", null);
        // Opens the server's referral path for the inviter's id, as a click before the install
        // would.
        HttpURLConnection click = (HttpURLConnection) new URL(StandInServer.BASE_URL + "r/" + inviter.get("id")).openConnection();
        assertEquals(200, click.getResponseCode());

        Screens.launch();
        // The getter's long is compared with the unboxed stored id.
        Screens.await(() -> Preferences.INSTANCE.getInviterId() == (Long) inviter.get("id"));

        Map<String, Object> user = SignIn.newUser(server, "Aida", "12015550123");
        Screens.await(() -> Preferences.INSTANCE.getInviterId() == 0);
        assertEquals(inviter.get("id"), user.get("inviter_id"));
    }
}
