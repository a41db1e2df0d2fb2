/*
 * Starts the app from a link while credentials are saved but no user has been synced; that state
 * comes from a first sync that fails while AuthRoutes.syncDown is set. LauncherActivity hands over
 * to AppSyncActivity, which shows the server-down text and a Retry button. Once sync is allowed
 * again, Retry finishes the screen and starts MainActivity with the launch link under key_uri, the
 * session user set and the seeded message stored locally.
 */
package im.grouvi.app.auth;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import standin.AuthRoutes;
import standin.Rows;
import standin.StandInServer;

import im.grouvi.app.AppSession;
import im.grouvi.app.AppTest;
import im.grouvi.app.R;
import im.grouvi.app.Screens;
import im.grouvi.app.SignIn;
import im.grouvi.app.core.MessagesManager;
import im.grouvi.app.ui.activities.AppSyncActivity;
import im.grouvi.app.ui.activities.LauncherActivity;
import im.grouvi.app.ui.activities.MainActivity;

import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Saved credentials without a synced user start at AppSyncActivity, which keeps the launch link for MainActivity;
 * a failed sync shows its error and a Retry that works.
 */
public class StartWithSavedCredentialsTest extends AppTest {

    @Test
    public void syncsSavedCredentialsAndRetriesAFailedSync() throws Exception {
        StandInServer server = StandInServer.start();
        Map<String, Object> user = Rows.user(server.store, "Aida", null, "12015550123", null);
        // A message seeded before sign-in lets the test check afterwards that the retried sync
        // pulled messages down.
        String uuid = (String) Rows.message(server.store, Rows.COMMENTS_GROUP_ID, (Long) user.get("id"), null, "Hi").get("uuid");
        // syncDown is static. The finally resets it so that a failed assertion cannot leave sync
        // failing for the tests that follow.
        AuthRoutes.syncDown = true;
        try {
            // The device is made, then the first sync fails: the credentials stay saved, the user doesn't.
            assertTrue(SignIn.login(server, user) instanceof Throwable);
            String link = "https://messenger.test/g/2";
            // LauncherActivity gets an ACTION_VIEW intent carrying the link, and the screen it
            // moves on to is the one checked.
            Activity screen = Screens.follow(Screens.start(LauncherActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))));
            assertTrue(screen instanceof AppSyncActivity);
            View retry = screen.findViewById(R.id.retry_button);
            // Retry becomes visible only after the failed sync has come back, so the test polls
            // for it.
            Screens.await(() -> retry.getVisibility() == View.VISIBLE);
            assertEquals(screen.getString(R.string.server_down),
                    ((TextView) screen.findViewById(R.id.description_text_view)).getText().toString());

            // Sync is allowed again before the click, so this Retry is the one that succeeds.
            AuthRoutes.syncDown = false;
            retry.performClick();
            Screens.await(() -> screen.isFinishing());
            Intent main = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
            // The link must arrive unchanged in MainActivity's key_uri extra.
            assertEquals(link, main.getStringExtra("key_uri"));
            assertEquals(user.get("id"), AppSession.INSTANCE.getUser().getId());
            // Exactly one local message with the seeded uuid shows that the sync brought the
            // message in.
            assertEquals(1, MessagesManager.INSTANCE.getByUuids(new String[] {uuid}).toBlocking().single().size());
        } finally {
            AuthRoutes.syncDown = false;
        }
    }
}
