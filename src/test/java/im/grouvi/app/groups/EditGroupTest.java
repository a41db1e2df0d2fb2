/*
 * Opens EditGroupActivity on a group Ann created, with her membership, and checks the results on
 * the server's channel and membership rows. Saving a two-letter name must show the minimum-length
 * warning formatted with 5. A valid name, a description and the age-restriction switch are then
 * saved and read back. Deleting confirms the alert and expects the group flagged deleted and Ann's
 * role set to no_role.
 */
package im.grouvi.app.groups;

import android.app.Dialog;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import standin.StandInServer;

import im.grouvi.app.AppTest;
import im.grouvi.app.R;
import im.grouvi.app.Screens;
import im.grouvi.app.ui.activities.EditGroupActivity;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;

public class EditGroupTest extends AppTest {

    @Test
    public void aShortNameShowsTheMinimumThenTheChangesAreSaved() throws Exception {
        StandInServer server = StandInServer.start();
        Map<String, Object> me = Groups.me(server);
        Map<String, Object> group = Groups.create(server, me, "Hikers", "_public");
        EditGroupActivity screen = Groups.open(EditGroupActivity.class, group, Groups.membership(server, group, me));

        EditText name = screen.findViewById(R.id.name_edit_text);
        // "Hi" has 2 characters, below the minimum of 5 that the warning is formatted with.
        name.setText("Hi");
        screen.findViewById(R.id.save_button).performClick();
        assertEquals(screen.getString(R.string.main_groups_create_group_empty_name_warning, 5),
                ((TextInputLayout) screen.findViewById(R.id.name_layout)).getError());

        name.setText("Hill walkers");
        ((EditText) screen.findViewById(R.id.description_edit_text)).setText("Weekend walks");
        // Groups.create makes the group with age_restricted false, so one click turns the switch
        // on.
        screen.findViewById(R.id.edit_group_age_restricted_switch).performClick();
        screen.findViewById(R.id.save_button).performClick();
        // The asserts read the same map that Groups.create got from server.store, so the server's
        // update is expected to show in it once the screen finishes.
        Screens.await(screen::isFinishing);
        assertEquals("Hill walkers", group.get("title"));
        assertEquals("Weekend walks", group.get("description"));
        assertEquals(true, group.get("age_restricted"));
    }

    @Test
    public void deleteRemovesTheGroupAndLeavesIt() throws Exception {
        StandInServer server = StandInServer.start();
        Map<String, Object> me = Groups.me(server);
        Map<String, Object> group = Groups.create(server, me, "Hikers", "_public");
        Map<String, Object> membership = Groups.membership(server, group, me);
        EditGroupActivity screen = Groups.open(EditGroupActivity.class, group, membership);

        screen.findViewById(R.id.delete_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.await(screen::isFinishing);
        assertEquals(true, group.get("is_deleted"));
        // Deleting must also end Ann's own membership, seen as role no_role.
        assertEquals("no_role", membership.get("role"));
    }
}
