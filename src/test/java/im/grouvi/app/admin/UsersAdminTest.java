/*
 * Tests the admin's user screens (all users, reported, blocked and recommended users) by clicking
 * through them against a server started for each test. Each screen is reached through open, which
 * clicks a row of SettingsManageUsersActivity and follows the activity it starts. The menu helper
 * opens a row's sheet and picks an action by its label. The checks wait for the status, verified
 * or defined field of a seeded user map to change, or read what activity or intent was started
 * last. One test reads the list adapter directly to check paging.
 */
package im.grouvi.app.admin;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import standin.Rows;
import standin.StandInServer;

import im.grouvi.app.AppTest;
import im.grouvi.app.R;
import im.grouvi.app.Screens;
import im.grouvi.app.SignIn;
import im.grouvi.app.modules.settings.blockedUsers.BlockedUsersActivity;
import im.grouvi.app.modules.settings.manageUsers.ManageUsersActivity;
import im.grouvi.app.modules.settings.manageUsers.ManageUsersAdapter;
import im.grouvi.app.modules.settings.manageUsers.ManageUsersModule;
import im.grouvi.app.modules.settings.reportedUsers.ReportedUsersActivity;
import im.grouvi.app.modules.settings.showReports.ShowReportsActivity;
import im.grouvi.app.ui.activities.ManageAppContactsActivity;
import im.grouvi.app.ui.activities.ProfileActivity;
import im.grouvi.app.ui.activities.SettingsManageUsersActivity;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The users row of the admin's settings: all users, reported, blocked and recommended users. */
public class UsersAdminTest extends AppTest {

    @Test
    public void anAdminBlocksVerifiesAndFindsUsers() throws Exception {
        StandInServer server = StandInServer.start();
        Admins.signIn(server, "admin");
        Map<String, Object> bob = Admins.user(server, "Bob", "996700200202");
        Activity users = open(R.id.setting_manage_users);
        assertTrue(users instanceof ManageUsersActivity);

        // Blocking, verifying and viewing all go through the same sheet; the first two are checked
        // in Bob's stored row, which changes only after the server answers.
        menu(users, "Bob", R.string.settings_admin_users_manage_users_bottom_sheet_block);
        Screens.await(() -> "admin_blocked".equals(bob.get("status")));
        menu(users, "Bob", R.string.settings_admin_users_manage_users_bottom_sheet_verify);
        Screens.await(() -> Boolean.TRUE.equals(bob.get("verified")));
        menu(users, "Bob", R.string.settings_admin_users_manage_users_bottom_sheet_view);
        assertEquals(ProfileActivity.class.getName(), Admins.started());

        users.onOptionsItemSelected(new RoboMenuItem(R.id.search_button));
        Activity search = Screens.follow(users);
        Screens.search(search, "bob");
        // Unblocking from the search results sets the status back to active.
        menu(search, "Bob", R.string.settings_admin_users_manage_users_bottom_sheet_unblock);
        Screens.await(() -> "active".equals(bob.get("status")));
    }

    @Test
    public void theUsersListPagesThroughTheRegisteredUsersOnce() throws Exception {
        StandInServer server = StandInServer.start();
        Admins.signIn(server, "admin");
        // Loop values 10 through 31 make 22 users, User10 to User31; starting at 10 keeps every
        // suffix two digits long, so each phone number has the same length and differs only in its
        // last two digits.
        for (int i = 10; i < 32; i++) {
            Admins.user(server, "User" + i, "9967002002" + i);
        }
        // A deleted and an unregistered user are seeded so the list can be checked to leave them
        // out.
        Admins.user(server, "Gone", "996700200300").put("is_deleted", true);
        Admins.user(server, "Ghost", "996700200301").put("unregistered", true);
        Activity users = open(R.id.setting_manage_users);

        // The first page of 20 is laid out to its end, which asks for the second.
        Admins.row(users, "User31");
        RecyclerView rows = users.findViewById(R.id.recycler_view);
        // The adapter is read directly, because the rows on screen may not hold every loaded item.
        ManageUsersAdapter list = (ManageUsersAdapter) rows.getAdapter();
        // The spinner goes off once the second page has been handled, so the items are complete
        // only after this wait.
        Screens.await(() -> !list.getShowLoadingSpinner());
        // Olga and the 22 users, each once, without the deleted and the unregistered one.
        List<String> names = list.getItems().stream().map(ManageUsersModule.UserItem::getFullName)
                .collect(Collectors.toList());
        // 23 is the signed-in admin plus the 22 users; a distinct count equal to the list size
        // shows that no user from the first page came back on the second.
        assertEquals(23, names.stream().distinct().count());
        assertEquals(23, names.size());
        assertFalse(names.contains("Gone Doe") || names.contains("Ghost Doe"));
    }

    @Test
    public void anAdminBlocksAReportedUserThenOpensTheNextOnesProfileAndReports() throws Exception {
        StandInServer server = StandInServer.start();
        Map<String, Object> me = Admins.signIn(server, "admin");
        Map<String, Object> bob = Admins.user(server, "Bob", "996700200202");
        Map<String, Object> carl = Admins.user(server, "Carl", "996700200203");
        // Bob is reported by the admin and Carl by Bob, so both start on the reported list.
        Admins.report(server, "user_reports", bob, me);
        Admins.report(server, "user_reports", carl, bob);
        Activity reported = open(R.id.setting_manage_reported);
        assertTrue(reported instanceof ReportedUsersActivity);

        Admins.row(reported, "Bob").findViewById(R.id.action_button).performClick();
        Admins.choose(reported, reported.getString(R.string.settings_admin_users_block_reported_users));
        Screens.await(() -> "admin_blocked".equals(bob.get("status")));
        // The list shows full names, so the seeded users appear as Bob Doe.
        Screens.await(() -> !Screens.texts(reported.findViewById(R.id.recycler_view)).contains("Bob Doe"));
        Admins.row(reported, "Carl").findViewById(R.id.item_wrapper).performClick();
        Intent profile = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // getLongExtra falls back to 0 when the extra is missing, so the assertion fails if no
        // user_id is passed; the expected id is boxed, so the stored id must be a Long.
        assertEquals(carl.get("id"), profile.getLongExtra("user_id", 0));
        Admins.row(reported, "Carl").findViewById(R.id.action_button).performClick();
        Admins.choose(reported, reported.getString(R.string.settings_admin_show_reporters));
        assertTrue(Screens.follow(reported) instanceof ShowReportsActivity);
    }

    @Test
    public void anAdminUnblocksABlockedUser() throws Exception {
        StandInServer server = StandInServer.start();
        Admins.signIn(server, "admin");
        Map<String, Object> bob = Admins.user(server, "Bob", "996700200202");
        // Bob's status is set before the screen opens, so the blocked list includes him from its
        // first load.
        bob.put("status", "admin_blocked");
        Activity blocked = open(R.id.setting_manage_blocked);
        assertTrue(blocked instanceof BlockedUsersActivity);

        Admins.row(blocked, "Bob").findViewById(R.id.item_wrapper).performClick();
        assertEquals(ProfileActivity.class.getName(), Admins.started());
        Admins.row(blocked, "Bob").findViewById(R.id.action_button).performClick();
        Admins.choose(blocked, blocked.getString(R.string.settings_admin_users_manage_users_bottom_sheet_unblock));
        Screens.await(() -> "active".equals(bob.get("status")));
    }

    @Test
    public void theOwnerRecommendsAContactAndSearchesInVain() throws Exception {
        StandInServer server = StandInServer.start();
        // Bob is already recommended; Carl gets an app_id and a direct chat with the owner, and
        // the contacts screen then lists him.
        Admins.user(server, "Bob", "996700200202").put("defined", true);
        Map<String, Object> carl = Admins.user(server, "Carl", "996700200203");
        carl.put("app_id", 1L);
        Map<String, Object> me = Admins.me(server, "owner");
        Rows.direct(server.store, (Long) me.get("id"), (Long) carl.get("id"));
        // Signing in happens after the chat exists, so the owner's first load has Carl as a
        // contact.
        SignIn.as(server, me);
        Activity contacts = open(R.id.setting_recommended_users);
        assertTrue(contacts instanceof ManageAppContactsActivity);

        Admins.row(contacts, "Bob");
        Admins.row(contacts, "Carl").findViewById(R.id.action_button).performClick();
        Screens.await(() -> Boolean.TRUE.equals(carl.get("defined")));
        Screens.search(contacts, "Nobody");
        // A search with no match shows the not-found text in the info view, and the test waits
        // until it does.
        Screens.await(() -> contacts.getString(R.string.main_contacts_search_not_found).equals(Admins.text(contacts, R.id.info_text)));
    }

    /** The screen that the row of the users settings opens. */
    private static Activity open(int row) {
        SettingsManageUsersActivity settings = Admins.open(SettingsManageUsersActivity.class);
        settings.findViewById(row).performClick();
        return Screens.follow(settings);
    }

    /**
     * Unlike the groups screens, a user's sheet opens from a click on the whole row.
     */
    private static void menu(Activity screen, String user, int item) {
        Admins.row(screen, user).findViewById(R.id.item_wrapper).performClick();
        Admins.choose(screen, screen.getString(item));
    }
}
