/*
 * Tests the app settings screen for the owner and for an admin. Reports seeded in the store show
 * as count badges on the users and groups rows, the admins row appears only for the owner, and its
 * rows open the comments group chat and the monetization screen.
 */
package im.grouvi.app.admin;

import android.content.Intent;
import android.view.View;

import standin.StandInServer;

import im.grouvi.app.AppTest;
import im.grouvi.app.GsonFactory;
import im.grouvi.app.R;
import im.grouvi.app.Screens;
import im.grouvi.app.entity.GroupChannel;
import im.grouvi.app.ui.activities.GroupChatActivity;
import im.grouvi.app.ui.activities.SettingsAppSettingsActivity;

import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AppSettingsTest extends AppTest {

    @Test
    public void theOwnerSeesHisRowsAndTheReportBadgesAndOpensTheCommentsGroup() throws Exception {
        StandInServer server = StandInServer.start();
        Map<String, Object> me = Admins.signIn(server, "owner");
        Map<String, Object> bob = Admins.user(server, "Bob", "996700200200");
        // The group report exists before the screen opens and the user report only after, so the
        // users badge has to pick up a count added after the screen was created.
        Admins.report(server, "group_reports", Admins.group(server, bob, "Spam"), me);
        SettingsAppSettingsActivity screen = Admins.open(SettingsAppSettingsActivity.class);
        Admins.report(server, "user_reports", bob, me);

        // List.contains compares whole strings, so one visible text of the row must be exactly
        // "1".
        Screens.await(() -> Screens.texts(screen.findViewById(R.id.setting_manage_users)).contains("1"));
        assertTrue(Screens.texts(screen.findViewById(R.id.setting_manage_groups)).contains("1"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.setting_app_admins).getVisibility());
        screen.findViewById(R.id.setting_manage_comments_group).performClick();
        // The chat intent is taken off the queue here, so the follow below starts the monetization
        // screen rather than the chat.
        Intent chat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(GroupChatActivity.class.getName(), chat.getComponent().getClassName());
        // The channel extra is a JSON string, parsed back with the app's own Gson so field names
        // match how the app wrote it.
        assertEquals(2, GsonFactory.INSTANCE.getGson().fromJson(chat.getStringExtra("channel"), GroupChannel.class).getId());
        screen.findViewById(R.id.setting_monetization).performClick();
        assertTrue(Screens.texts(Screens.follow(screen).getWindow().getDecorView())
                .contains(screen.getString(R.string.settings_admin_monetazation_title)));
    }

    @Test
    public void anAdminHasNoAdminsRow() throws Exception {
        StandInServer server = StandInServer.start();
        Admins.signIn(server, "admin");
        SettingsAppSettingsActivity screen = Admins.open(SettingsAppSettingsActivity.class);

        // An admin gets the access row but not the admins row, which only the owner's screen
        // shows.
        assertEquals(View.GONE, screen.findViewById(R.id.setting_app_admins).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.setting_app_access).getVisibility());
    }
}
