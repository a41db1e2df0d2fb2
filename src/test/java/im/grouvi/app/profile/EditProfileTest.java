/*
 * Edits the signed-in user's profile through EditProfileActivity, reached from the settings
 * screen, and checks each change in the StandInServer user map. A name change must wait for a
 * confirm dialog, while a lone description saves at once. An avatar alone is uploaded, and
 * deleting the account deletes the user and logs out. A contact phone is set after picking another
 * country, then deleted.
 */
package im.grouvi.app.profile;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import standin.StandInServer;

import im.grouvi.app.AppSession;
import im.grouvi.app.AppTest;
import im.grouvi.app.R;
import im.grouvi.app.Screens;
import im.grouvi.app.SignIn;
import im.grouvi.app.ui.activities.EditContactPhoneActivity;
import im.grouvi.app.ui.activities.EditProfileActivity;
import im.grouvi.app.ui.activities.MainActivity;
import im.grouvi.app.ui.activities.SelectCountryActivity;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EditProfileTest extends AppTest {

    /**
     * This fails with an assertion if tapping the edit profile row opens anything other than
     * EditProfileActivity.
     */
    private static EditProfileActivity editProfile() {
        Activity screen = Settings.tap(Settings.open(), R.id.edit_profile_wrapper);
        assertTrue(screen instanceof EditProfileActivity);
        return (EditProfileActivity) screen;
    }

    @Test
    public void nameChangeAsksThenSavesAndDescriptionAloneSavesAtOnce() throws Exception {
        StandInServer server = StandInServer.start();
        Map<String, Object> ann = SignIn.newUser(server, "Ann", "996700111111");

        EditProfileActivity screen = editProfile();
        ((EditText) screen.findViewById(R.id.first_name_edit_text)).setText("Anna");
        ((EditText) screen.findViewById(R.id.last_name_edit_text)).setText("Lee");
        shadowOf(screen).clickMenuItem(R.id.ok_button);
        // Right after OK the stored name is still the old one, so the save waits for the dialog's
        // answer.
        assertEquals("Ann", ann.get("first_name"));
        Settings.answer(DialogInterface.BUTTON_POSITIVE);
        Screens.await(() -> "Anna".equals(ann.get("first_name")) && screen.isFinishing());
        assertEquals("Lee", ann.get("last_name"));
        // The session's user object must pick up the new name too, not only the server row.
        Screens.await(() -> "Anna".equals(AppSession.INSTANCE.getUser().getFirstName()));

        EditProfileActivity again = editProfile();
        ((EditText) again.findViewById(R.id.description_edit_text)).setText("Hiking");
        // Only the description changed, so OK saves with no dialog, and no Settings.answer is
        // needed.
        shadowOf(again).clickMenuItem(R.id.ok_button);
        Screens.await(() -> "Hiking".equals(ann.get("description")) && again.isFinishing());
    }

    @Test
    public void avatarAloneIsUploadedAndSaved() throws Exception {
        StandInServer server = StandInServer.start();
        Map<String, Object> ann = SignIn.newUser(server, "Ann", "996700111111");

        EditProfileActivity screen = editProfile();
        // onMediaSelect is called directly with the picture from Settings, without going through a
        // picker.
        screen.onMediaSelect(Settings.picture());
        shadowOf(screen).clickMenuItem(R.id.ok_button);
        // Both the thumb and the full avatar must be URLs under BASE_URL plus "media/", so both
        // uploads must finish.
        Screens.await(() -> String.valueOf(ann.get("avatar_thumb")).startsWith(StandInServer.BASE_URL + "media/")
                && String.valueOf(ann.get("avatar")).startsWith(StandInServer.BASE_URL + "media/"));
        // The name must stay as it was when only the avatar is saved.
        assertEquals("Ann", ann.get("first_name"));
    }

    @Test
    public void deleteAccountDeletesTheUserAndLogsOut() throws Exception {
        StandInServer server = StandInServer.start();
        Map<String, Object> ann = SignIn.newUser(server, "Ann", "996700111111");

        EditProfileActivity screen = editProfile();
        screen.findViewById(R.id.delete_account_button).performClick();
        Settings.answer(DialogInterface.BUTTON_POSITIVE);
        Screens.await(() -> Boolean.TRUE.equals(ann.get("is_deleted")) && !AppSession.INSTANCE.isLoggedIn());
        assertTrue(Screens.follow(screen) instanceof MainActivity);
    }

    @Test
    public void contactPhoneIsSetThenDeleted() throws Exception {
        StandInServer server = StandInServer.start();
        Map<String, Object> ann = SignIn.newUser(server, "Ann", "996700111111");

        EditProfileActivity profile = editProfile();
        // The stand-in's user has a phone (its sign-in number), so no note is shown before the editor.
        EditContactPhoneActivity phone = (EditContactPhoneActivity) Settings.tap(profile, R.id.phone_number_wrapper);
        // The field holds the sign-in number without its first three digits.
        assertEquals("700111111", ((EditText) phone.findViewById(R.id.phone_number_edit_text)).getText().toString());
        SelectCountryActivity countries = (SelectCountryActivity) Settings.tap(phone, R.id.country_wrapper);
        ((EditText) countries.findViewById(R.id.country_search_editText)).setText("kazakh");
        // Idling the main looper lets the search filter run before the list is clicked.
        ShadowLooper.idleMainLooper();
        ListView list = countries.findViewById(R.id.country_select_listView);
        // Position 0 is the first result for "kazakh", and choosing it must set the dial code to
        // +7.
        list.performItemClick(null, 0, 0);
        // Settings.returnResult passes the country screen's result back to the phone editor.
        Settings.returnResult(phone, countries);
        assertEquals("+7", ((EditText) phone.findViewById(R.id.dial_code_edit_text)).getText().toString());
        ((EditText) phone.findViewById(R.id.phone_number_edit_text)).setText("7012345678");
        shadowOf(phone).clickMenuItem(R.id.ok_button);
        // The stored phone is the dial code digits followed by the number, with no plus: 7 and
        // 7012345678 give 77012345678.
        Screens.await(() -> "77012345678".equals(ann.get("phone")) && phone.isFinishing());
        Settings.returnResult(profile, phone);
        // The profile shows the stored number with a leading plus.
        assertEquals("+77012345678", ((TextView) profile.findViewById(R.id.phone_number_text_view)).getText().toString());

        // The second editor is started straight from its companion getIntent with the saved
        // number, not by tapping the profile row again.
        EditContactPhoneActivity again = Screens.start(EditContactPhoneActivity.class,
                EditContactPhoneActivity.Companion.getIntent(profile, "77012345678"));
        again.findViewById(R.id.delete_wrapper).performClick();
        Screens.await(() -> "".equals(ann.get("phone")) && again.isFinishing());
        // Deleting stores an empty phone and also returns an empty phoneNumber extra in the result
        // intent.
        assertEquals("", shadowOf(again).getResultIntent().getStringExtra("phoneNumber"));
    }
}
