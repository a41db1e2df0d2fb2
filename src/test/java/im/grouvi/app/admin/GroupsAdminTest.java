/*
 * Drives the admin's three group screens (all groups, reported groups and recommended groups)
 * through their views against a server started for each test, then checks what the server stored.
 * Each test seeds users, groups and reports as maps. It opens a screen through open, which clicks
 * a row of SettingsManageGroupsActivity and follows the activity that click starts, and then
 * clicks rows, menus and dialogs. Results are read either from the class name of the activity last
 * started or by waiting until a field of a seeded map changes, so those maps serve as the server's
 * live rows.
 */
package im.grouvi.app.admin;

import android.app.Activity;
import android.support.v7.app.AlertDialog;

import standin.StandInServer;

import im.grouvi.app.AppTest;
import im.grouvi.app.R;
import im.grouvi.app.Screens;
import im.grouvi.app.SignIn;
import im.grouvi.app.modules.settings.manageGroups.ManageGroupsActivity;
import im.grouvi.app.modules.settings.reportedGroups.ReportedGroupsActivity;
import im.grouvi.app.ui.activities.GroupChatActivity;
import im.grouvi.app.ui.activities.ManageAppGroupsActivity;
import im.grouvi.app.ui.activities.ProfileActivity;
import im.grouvi.app.ui.activities.SettingsManageGroupsActivity;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The groups row of the admin's settings: all groups, reported groups and recommended groups. */
public class GroupsAdminTest extends AppTest {

    @Test
    public void anAdminOpensSearchesAndDeletesGroups() throws Exception {
        // The groups are seeded before the screen opens, so its first load already lists them.
        StandInServer server = StandInServer.start();
        Admins.signIn(server, "admin");
        Map<String, Object> bob = Admins.user(server, "Bob", "996700200202");
        Admins.group(server, bob, "Hikers");
        Map<String, Object> spam = Admins.group(server, bob, "Spam club");
        Activity groups = open(R.id.setting_manage_groups);
        assertTrue(groups instanceof ManageGroupsActivity);

        // Clicking the row itself opens the group's chat; Admins.started gives the class name of
        // the activity last started, and the test waits until that is the chat.
        Admins.row(groups, "Hikers").findViewById(R.id.item_wrapper).performClick();
        Screens.await(() -> GroupChatActivity.class.getName().equals(Admins.started()));
        // The row's image button opens a menu whose delete item is picked by its label text; the
        // change reaches the seeded map only after the server handles it, hence the wait on
        // is_deleted.
        Admins.row(groups, "Spam club").findViewById(R.id.image_button).performClick();
        Admins.choose(groups, groups.getString(R.string.chat_context_menu_delete));
        Screens.await(() -> Boolean.TRUE.equals(spam.get("is_deleted")));

        // Search is a separate screen reached from the options menu; finding the Hikers row from
        // the query hik is the whole check, since the returned view is not used.
        groups.onOptionsItemSelected(new RoboMenuItem(R.id.search_button));
        Activity search = Screens.follow(groups);
        Screens.search(search, "hik");
        Admins.row(search, "Hikers");
    }

    @Test
    public void anAdminSeesTheReportersDismissesReportsAndDeletesAGroupForAReason() throws Exception {
        StandInServer server = StandInServer.start();
        Map<String, Object> me = Admins.signIn(server, "admin");
        Map<String, Object> bob = Admins.user(server, "Bob", "996700200202");
        Map<String, Object> ann = Admins.user(server, "Ann", "996700200201");
        // Spam club is reported by the signed-in admin and Junk by Ann, so the reporters screen
        // for Junk has Ann to click.
        Admins.report(server, "group_reports", Admins.group(server, bob, "Spam club"), me);
        Map<String, Object> junk = Admins.group(server, bob, "Junk");
        Admins.report(server, "group_reports", junk, ann);
        Activity reported = open(R.id.setting_manage_reported_groups);
        assertTrue(reported instanceof ReportedGroupsActivity);

        // Dismissing the reports of Spam club takes it off the reported list.
        menu(reported, "Spam club", R.string.settings_admin_delete_reports);
        Screens.await(() -> !Screens.texts(reported.findViewById(R.id.recycler_view)).contains("Spam club"));
        menu(reported, "Junk", R.string.settings_admin_show_reporters);
        Activity reporters = Screens.follow(reported);
        Admins.row(reporters, "Ann").findViewById(R.id.item_wrapper).performClick();
        assertEquals(ProfileActivity.class.getName(), Admins.started());

        // Deleting a reported group first asks for a reason; the list item at position 1 is
        // clicked and confirmed, and the server stores it as adult_content.
        menu(reported, "Junk", R.string.settings_admin_groups_delete_reported_group);
        AlertDialog reasons = (AlertDialog) ShadowDialog.getLatestDialog();
        reasons.getListView().performItemClick(null, 1, 1);
        reasons.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.await(() -> "adult_content".equals(junk.get("delete_reason")));
        assertEquals(true, junk.get("is_deleted"));
        // The admin's only report was on Spam club, whose reports were dismissed, so the counter
        // drops to zero; it is written 0L because the stored value is a Long, and an int 0 would
        // box to an Integer that never equals it.
        assertEquals(0L, me.get("reported_groups_count"));
    }

    @Test
    public void theOwnerRecommendsHisGroupAndFindsOthers() throws Exception {
        StandInServer server = StandInServer.start();
        // The owner is made with Admins.me and signed in with SignIn.as only after his own group
        // exists.
        Map<String, Object> me = Admins.me(server, "owner");
        Map<String, Object> bob = Admins.user(server, "Bob", "996700200202");
        // Hikers is marked defined beforehand, and the recommended screen lists it.
        Admins.group(server, bob, "Hikers").put("defined", true);
        Admins.group(server, bob, "Spam club");
        Map<String, Object> mine = Admins.group(server, me, "Readers");
        SignIn.as(server, me);
        Activity groups = open(R.id.setting_recommended_groups);
        assertTrue(groups instanceof ManageAppGroupsActivity);

        Admins.row(groups, "Hikers");
        // Advances the main looper's clock by 600 ms, so work posted with a delay in that span
        // runs before the next click.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        // The image button on the owner's own group marks it recommended, which shows as defined
        // turning true in the stored group.
        Admins.row(groups, "Readers").findViewById(R.id.image_button).performClick();
        Screens.await(() -> Boolean.TRUE.equals(mine.get("defined")));
        Screens.search(groups, "spam");
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        Admins.row(groups, "Spam club").findViewById(R.id.channel_wrapper).performClick();
        Screens.await(() -> GroupChatActivity.class.getName().equals(Admins.started()));
    }

    /** The screen that the row of the groups settings opens. */
    private static Activity open(int row) {
        SettingsManageGroupsActivity settings = Admins.open(SettingsManageGroupsActivity.class);
        settings.findViewById(row).performClick();
        return Screens.follow(settings);
    }

    /**
     * Clicks the row's menu button, then picks the item whose label is the text of the given
     * string resource.
     */
    private static void menu(Activity screen, String group, int item) {
        Admins.row(screen, group).findViewById(R.id.menu_button).performClick();
        Admins.choose(screen, screen.getString(item));
    }
}
