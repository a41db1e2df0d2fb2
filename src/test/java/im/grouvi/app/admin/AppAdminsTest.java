/*
 * Tests the app-role screens against StandInServer. Each test starts the server, signs in with a
 * role, seeds users in its store, opens the screen directly and waits until the app's requests
 * change the stored rows. The owner demotes an admin and promotes a user found by search; an admin
 * switches access to authorized users only.
 */
package im.grouvi.app.admin;

import standin.Rows;
import standin.StandInServer;

import im.grouvi.app.AppTest;
import im.grouvi.app.R;
import im.grouvi.app.Screens;
import im.grouvi.app.modules.settings.manageAppAccess.ManageAppAccessActivity;
import im.grouvi.app.modules.settings.manageAppAdmins.ManageAppAdminsActivity;
import im.grouvi.app.ui.activities.ProfileActivity;
import im.grouvi.app.ui.activities.SettingsAddUserActivity;

import android.app.Activity;
import android.view.View;

import java.util.Map;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertEquals;

/** The owner's admins and the app's access. */
public class AppAdminsTest extends AppTest {

    @Test
    public void theOwnerDemotesAnAdminOpensHisProfileAndPromotesAUserHeFinds() throws Exception {
        StandInServer server = StandInServer.start();
        Admins.signIn(server, "owner");
        Map<String, Object> ann = Admins.user(server, "Ann", "996700200201");
        Rows.appRole(server.store, (Long) ann.get("id"), "admin");
        Map<String, Object> bob = Admins.user(server, "Bob", "996700200202");
        ManageAppAdminsActivity screen = Admins.open(ManageAppAdminsActivity.class);

        Admins.row(screen, "Ann").findViewById(R.id.action_button).performClick();
        // Waits until the row map reads member, so the demote request has been handled before the
        // row is clicked again.
        Screens.await(() -> "member".equals(ann.get("app_role")));
        Admins.row(screen, "Ann").findViewById(R.id.item_wrapper).performClick();
        // Admins.started pops the profile intent off the queue, so the follow below starts only
        // the search screen.
        assertEquals(ProfileActivity.class.getName(), Admins.started());

        // RoboMenuItem sends the search item straight to the handler, with no menu inflated.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.search_button));
        Activity search = Screens.follow(screen);
        // Two letters are too few to search and only show the hint; the three-letter query then
        // lists the matching user.
        Screens.search(search, "Bo");
        assertEquals(search.getString(R.string.enter_more_symbols), Admins.text(search, R.id.info_text));
        Screens.search(search, "Bob");
        Admins.row(search, "Bob").findViewById(R.id.action_button).performClick();
        Screens.await(() -> "admin".equals(bob.get("app_role")));
    }

    @Test
    public void anAdminLetsOnlyAuthorizedUsersInAndOpensTheirList() throws Exception {
        StandInServer server = StandInServer.start();
        Admins.signIn(server, "admin");
        ManageAppAccessActivity screen = Admins.open(ManageAppAccessActivity.class);

        String authorized = screen.getString(R.string.settings_admin_app_access_authorized);
        Admins.row(screen, authorized).findViewById(R.id.item_wrapper).performClick();
        // Checks the stored app row itself, then waits again for the screen's indicator, since the
        // store can change before the list redraws.
        Screens.await(() -> Boolean.TRUE.equals(server.store.get("apps", 1).get("only_authorized_users")));
        Screens.await(() -> Admins.row(screen, authorized).findViewById(R.id.current_indicator).getVisibility() == View.VISIBLE);
        screen.findViewById(R.id.setting_app_access_add_users).performClick();
        assertEquals(SettingsAddUserActivity.class.getName(), Admins.started());
    }
}
