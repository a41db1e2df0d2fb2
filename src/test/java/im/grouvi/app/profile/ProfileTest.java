package im.grouvi.app.profile;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import grouvi.standin.Rows;
import grouvi.standin.StandInServer;

import im.grouvi.app.AppTest;
import im.grouvi.app.R;
import im.grouvi.app.Screens;
import im.grouvi.app.SignIn;
import im.grouvi.app.ui.activities.AbstractChatActivity;
import im.grouvi.app.ui.activities.ProfileActivity;

import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends AppTest {

    private static ProfileActivity profile(long userId) {
        return Screens.start(ProfileActivity.class, new Intent().putExtra("user_id", userId));
    }

    @Test
    public void deletedOrUnknownUserOpensInvalidProfile() throws Exception {
        StandInServer server = StandInServer.start();
        SignIn.newUser(server, "Ann", "996700111111");
        Map<String, Object> bob = Rows.user(server.store, "Bob", null, "996700222222", null);
        bob.put("is_deleted", true);

        ProfileActivity deleted = profile((Long) bob.get("id"));
        Screens.await(() -> deleted.getSupportFragmentManager().findFragmentByTag("invalid_profile") != null);
        ProfileActivity unknown = profile(999);
        Screens.await(() -> unknown.getSupportFragmentManager().findFragmentByTag("invalid_profile") != null);
    }

    @Test
    public void reportUserSendsTheReasonAndShowsTheCheckMark() throws Exception {
        StandInServer server = StandInServer.start();
        SignIn.newUser(server, "Ann", "996700111111");
        long bob = (Long) Rows.user(server.store, "Bob", null, "996700222222", null).get("id");

        ProfileActivity screen = profile(bob);
        Screens.await(() -> Screens.texts(screen.getWindow().getDecorView()).contains("Bob"));
        shadowOf(screen).clickMenuItem(R.id.menu_action_report_user);
        Settings.pick(5);
        Settings.answer(DialogInterface.BUTTON_POSITIVE);
        Screens.await(() -> !server.store.all("user_reports").isEmpty());
        assertEquals("spam", server.store.all("user_reports").get(0).get("reason"));
        Screens.await(() -> ShadowToast.getLatestToast() != null);
    }
}
