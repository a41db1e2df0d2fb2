/*
 * Tests how an admin adds authorized users: by hand through AddUserActivity, from the device
 * address book, and with a last name rejected as too long. addByHand opens the add-by-hand row of
 * SettingsAddUserActivity, fills the form, presses ok and returns the form screen without waiting,
 * so each test then waits for the stored user, the next screen, a dialog or a field error. Adding
 * a number that already belongs to a user brings up a dialog offering that user's profile.
 */
package im.grouvi.app.admin;

import android.Manifest;
import android.app.Activity;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import standin.StandInServer;

import im.grouvi.app.AppTest;
import im.grouvi.app.R;
import im.grouvi.app.Screens;
import im.grouvi.app.profile.InviteAndSimilarAppsTest;
import im.grouvi.app.ui.activities.AddUserActivity;
import im.grouvi.app.ui.activities.ProfileActivity;
import im.grouvi.app.ui.activities.SettingsAddUserActivity;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AuthorizedUsersTest extends AppTest {

    @Test
    public void anAdminAddsAUserByHandEditsHimAndIsOfferedTheProfileOfATakenNumber() throws Exception {
        StandInServer server = StandInServer.start();
        Admins.signIn(server, "admin");
        // This number is the one the second hand-add reuses: dial code "+996" and number
        // "700200202" join to 996700200202.
        Admins.user(server, "Bob", "996700200202");
        SettingsAddUserActivity list = Admins.open(SettingsAddUserActivity.class);

        Activity add = addByHand(list, "Uma", "700300300");
        // The form finishes once the save has gone through, so the user row exists in the store
        // after this.
        Screens.await(add::isFinishing);
        Map<String, Object> uma = server.store.first("users", u -> "Uma".equals(u.get("first_name")));
        // A user created by hand, rather than by signing in, is stored as unregistered.
        assertEquals(true, uma.get("unregistered"));
        Admins.row(list, "Uma").findViewById(R.id.action_button).performClick();
        // The row's action button starts the edit screen, which follow then starts.
        Activity edit = Screens.follow(list);
        ((EditText) edit.findViewById(R.id.last_name_edit_text)).setText("Umarova");
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.ok_button));
        // Polls the same row map that was read above, until the edit request has reached the
        // store.
        Screens.await(() -> "Umarova".equals(uma.get("last_name")));

        // Remembers the latest dialog, so the wait below needs a new one rather than any earlier
        // dialog.
        Object before = ShadowDialog.getLatestDialog();
        Activity taken = addByHand(list, "Robert", "700200202");
        // The new dialog must also be an AlertDialog; any other new dialog keeps the wait going.
        Screens.await(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(ProfileActivity.class.getName(), Admins.started());
        // Choosing the profile leaves the add form open instead of finishing it.
        assertTrue(!taken.isFinishing());
    }

    @Test
    public void anAdminAddsAUserFromTheAddressBook() throws Exception {
        StandInServer server = StandInServer.start();
        Admins.signIn(server, "admin");
        // Serves the address book from InviteAndSimilarAppsTest under the contacts authority, and
        // the granted permission lets the contacts screen read it.
        Robolectric.setupContentProvider(InviteAndSimilarAppsTest.AddressBook.class, "com.android.contacts");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        SettingsAddUserActivity list = Admins.open(SettingsAddUserActivity.class);

        Admins.row(list, list.getString(R.string.settings_admin_add_user_add_from_phone_title))
                .findViewById(R.id.setting_add_from_address_book).performClick();
        Activity contacts = Screens.follow(list);
        Screens.row(contacts.findViewById(R.id.recycle_view), "Carol").findViewById(R.id.item_wrapper).performClick();
        // Robolectric delivers no activity result by itself, so the contacts screen's result code
        // and intent are passed back to the list for the intent it started for result.
        shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivityForResult().intent,
                shadowOf(contacts).getResultCode(), shadowOf(contacts).getResultIntent());
        // With the contact picked, the list starts the add form filled from that contact.
        Activity add = Screens.follow(list);

        assertEquals("Carol", ((EditText) add.findViewById(R.id.first_name_edit_text)).getText().toString());
    }

    @Test
    public void aTooLongLastNameIsCalledTooLong() throws Exception {
        StandInServer server = StandInServer.start();
        Admins.signIn(server, "admin");
        // A 26-letter last name is enough for the form to reject it; no save is waited for.
        Activity add = addByHand(Admins.open(SettingsAddUserActivity.class), "Uma", "700300300", "Abcdefghijklmnopqrstuvwxyz");

        // The error is read from the TextInputLayout, where the form shows it under the field.
        assertEquals(add.getString(R.string.profile_edit_profile_surname_too_long),
                ((TextInputLayout) add.findViewById(R.id.last_name_layout)).getError().toString());
    }

    /** The add-by-hand screen, filled in (last name optional) and saved. */
    private static Activity addByHand(Activity list, String firstName, String number, String... lastName) {
        Admins.row(list, list.getString(R.string.settings_admin_add_user_add_manually_title))
                .findViewById(R.id.setting_add_manually).performClick();
        Activity add = Screens.follow(list);
        // Fails at once if the row opened some other screen.
        assertTrue(add instanceof AddUserActivity);
        ((EditText) add.findViewById(R.id.first_name_edit_text)).setText(firstName);
        ((EditText) add.findViewById(R.id.last_name_edit_text)).setText(lastName.length > 0 ? lastName[0] : "");
        ((EditText) add.findViewById(R.id.description_edit_text)).setText("Writes for us");
        EditText dialCode = add.findViewById(R.id.dial_code_edit_text);
        // Waits until the form has filled in its own dial code, so that fill cannot later
        // overwrite the test's value.
        Screens.await(() -> dialCode.length() > 0);
        dialCode.setText("+996");
        ((EditText) add.findViewById(R.id.phone_number_edit_text)).setText(number);
        // Returns right after pressing ok; callers wait for the outcome they expect.
        add.onOptionsItemSelected(new RoboMenuItem(R.id.ok_button));
        return add;
    }
}
