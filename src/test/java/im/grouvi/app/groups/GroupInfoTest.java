/*
 * Exercises GroupInfoActivity for three viewers. Ann as owner sees Bob's row, the description with
 * its link and a two-member count, then opens Bob's profile; the screen must close once her
 * membership is deleted through the API. A viewer with no membership must not see member-only menu
 * actions. As admin of Bob's anonymous group, Ann changes her fake name, drops her admin rights,
 * reports the group with the first reason and leaves, and each step is checked on the server's
 * rows.
 */
package im.grouvi.app.groups;

import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.EditText;

import standin.StandInServer;
import standin.Store;

import im.grouvi.app.AppTest;
import im.grouvi.app.R;
import im.grouvi.app.Screens;
import im.grouvi.app.ui.activities.GroupInfoActivity;
import im.grouvi.app.ui.activities.ProfileActivity;

import java.util.Map;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class GroupInfoTest extends AppTest {

    @Test
    public void showsTheGroupAndItsMembersAndClosesWhenTheMembershipEnds() throws Exception {
        StandInServer server = StandInServer.start();
        Map<String, Object> me = Groups.me(server);
        Map<String, Object> group = Groups.create(server, me, "Hikers", "_public");
        // Bob joins as a member, so the owner and Bob make the count of 2 checked below.
        Groups.member(server, group, Groups.user(server, "Bob"), "member");
        Groups.call(server, me, "PUT", "groups/" + group.get("id"), Store.row("description", "Maps at https://example.com"));
        Map<String, Object> membership = Groups.membership(server, group, me);
        GroupInfoActivity screen = Groups.open(GroupInfoActivity.class, group, membership);

        RecyclerView list = screen.findViewById(R.id.recycler_view);
        // Groups.click climbs from the "Bob" text to its nearest clickable parent, because the
        // text view itself may not handle the click.
        Groups.click(Screens.row(list, "Bob"), "Bob");
        Screens.row(list, "Maps at https://example.com");
        // getQuantityString with 2 and 2 picks the plural form for two and formats 2 into it.
        Screens.row(list, screen.getResources().getQuantityString(R.plurals.group_channel_n_members, 2, 2));
        assertEquals(ProfileActivity.class.getName(),
                shadowOf(screen.getApplication()).getNextStartedActivity().getComponent().getClassName());

        // The membership is deleted through the API as Ann, not through the screen, so the screen
        // must notice on its own that it ended.
        Groups.call(server, me, "DELETE", "memberships/" + membership.get("id"), null);
        Screens.await(screen::isFinishing);
    }

    @Test
    public void aNonMemberSeesNoMemberActions() {
        // No server is started and the membership is null, so the screen opens as it would for a
        // non-member.
        GroupInfoActivity screen = Groups.open(GroupInfoActivity.class, Store.row("type", "Group", "id", 9, "title",
                "Hikers", "privacy", "_anonymous"), null);
        Menu menu = new RoboMenu(screen);
        // Both menu callbacks run on a RoboMenu in the framework's order, create then prepare,
        // before visibility is read.
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.menu_action_blocked_users).isVisible());
        assertFalse(menu.findItem(R.id.menu_action_change_fake_name).isVisible());
    }

    @Test
    public void anAdminChangesHisFakeNameDropsHisRightsReportsTheGroupAndLeavesIt() throws Exception {
        StandInServer server = StandInServer.start();
        Map<String, Object> me = Groups.me(server);
        // Bob owns this group, so Ann joins below as admin and can drop those rights.
        Map<String, Object> group = Groups.create(server, Groups.user(server, "Bob"), "Owls", "_anonymous");
        Map<String, Object> membership = Groups.member(server, group, me, "admin");
        // The fake name is set on the membership row before the screen opens, so the rename starts
        // from an existing name.
        membership.put("username", "Barn owl");
        GroupInfoActivity screen = Groups.open(GroupInfoActivity.class, group, membership);

        // Menu actions are fed straight to onOptionsItemSelected as RoboMenuItem ids.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_action_change_fake_name));
        AlertDialog nameDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) nameDialog.findViewById(R.id.edit_text_fake_username)).setText("Snowy owl");
        nameDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.await(() -> "Snowy owl".equals(membership.get("username")));

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_action_drop_admin_rights));
        // Groups.dialog runs pending fragment transactions first, then finds the confirmation
        // dialog fragment by its tag.
        Groups.dialog(screen, "action_drop_admin_rights").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.await(() -> "member".equals(membership.get("role")));

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_action_report_group));
        AlertDialog reasons = Groups.dialog(screen, "report_reason");
        // Picks the first reason in the list before confirming.
        shadowOf(reasons.getListView()).performItemClick(0);
        reasons.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Passes once any group_reports row exists.
        Screens.await(() -> !server.store.all("group_reports").isEmpty());

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_action_leave));
        Groups.dialog(screen, "action_leave_group").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.await(screen::isFinishing);
        assertEquals("no_role", membership.get("role"));
    }
}
