/*
 * Robolectric tests drive the Settings tab's invite-friends and similar-apps rows end to end
 * against a StandInServer that each test starts itself. The invite test signs Ann in, registers
 * Bob on the server and mounts AddressBook as the device's contacts. It then checks two paths:
 * picking a contact who is on the server opens a direct chat after a confirm dialog, while picking
 * one who is not leads to an sms: invite. The similar-apps test seeds 25 rows and checks that the
 * list fills in two loads and that a row opens its link. Both tests tap and answer dialogs through
 * the Settings helper and wait with Screens.await.
 */
package im.grouvi.app.profile;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import standin.Rows;
import standin.StandInServer;
import standin.Store;

import im.grouvi.app.AppTest;
import im.grouvi.app.R;
import im.grouvi.app.Screens;
import im.grouvi.app.SignIn;
import im.grouvi.app.ui.activities.DirectChatActivity;
import im.grouvi.app.ui.activities.SelectContactsActivity;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings' invite-friends and similar-apps rows. */
public class InviteAndSimilarAppsTest extends AppTest {

    /** The device's address book: Bob, who uses the app, and Carol, who doesn't. */
    public static class AddressBook extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Only the display-name and number columns are built, whatever projection, selection
            // or order the app asks for, so every query returns these same two rows in this order.
            MatrixCursor cursor = new MatrixCursor(new String[] {Phone.DISPLAY_NAME, Phone.NUMBER});
            cursor.addRow(new Object[] {"Bob", "+996 700 222 222"});
            cursor.addRow(new Object[] {"Carol", "+996 700 333 333"});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // Returning true tells the framework the provider loaded, so it stays registered for
            // the test.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void inviteFindsContactsWhoUseTheAppAndTextsTheOthers() throws Exception {
        StandInServer server = StandInServer.start();
        Map<String, Object> ann = SignIn.newUser(server, "Ann", "996700111111");
        Rows.user(server.store, "Bob", null, "996700222222", null);
        // Registers AddressBook under the contacts authority, so queries the picker sends to the
        // phone contact URIs are answered by query above.
        Robolectric.setupContentProvider(AddressBook.class, "com.android.contacts");
        // The contacts permission and the telephony feature are set before the screen opens, so
        // any check the picker makes when it starts already sees them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);

        Activity screen = Settings.tap(Settings.open(), R.id.settings_invite_friends_link);
        assertTrue(screen instanceof SelectContactsActivity);
        RecyclerView list = screen.findViewById(R.id.activity_contacts_list_recycler);
        Screens.await(() -> list.getVisibility() == View.VISIBLE);
        // Both "Bob" and "~ Bob" must be shown; Bob is the only address-book contact whose number
        // also belongs to a user on the server, and Carol appears only as "Carol".
        assertTrue(Screens.texts(list).containsAll(List.of("Bob", "~ Bob", "Carol")));

        // Bob's row asks for confirmation first. After the positive answer the chat starts
        // asynchronously, so the test waits until a started activity is queued before reading its
        // class.
        Settings.tap(screen, Settings.row(list, "Bob"));
        Settings.answer(DialogInterface.BUTTON_POSITIVE);
        Screens.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertEquals(DirectChatActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        // Tapping Carol selects her rather than starting anything; the invite button then hands
        // the selection over as an sms: intent.
        Settings.tap(screen, Settings.row(list, "Carol"));
        Intent sms = Settings.opened(screen.findViewById(R.id.activity_contacts_list_invite_button));
        // Each selected number is followed by ", ", so a single pick of Carol gives "sms:+996 700
        // 333 333, ".
        assertEquals("sms:+996 700 333 333, ", sms.getDataString());
        // The message body carries a deep link that ends in Ann's server id, which ties the invite
        // to the signed-in user.
        assertTrue(sms.getStringExtra("sms_body").contains("/deeplink/r/" + ann.get("id")));
    }

    @Test
    public void similarAppsLoadPageByPageAndOpenTheirLinks() throws Exception {
        StandInServer server = StandInServer.start();
        SignIn.newUser(server, "Ann", "996700111111");
        // Twenty-five rows, App 1 to App 25, so one load cannot show them all.
        for (int i = 1; i <= 25; i++) {
            server.store.insert("similar_apps", Store.row("app_name", "App " + i, "description", "An app",
                    "android_icon", StandInServer.BASE_URL + "media/x/icon.png", "url", "https://apps.test/" + i));
        }

        Activity screen = Settings.tap(Settings.open(), R.id.settings_similar_apps);
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        // After the first load the adapter holds 21 items. Scrolling to position 20, the last of
        // them, makes the screen fetch more, after which the count reaches 25.
        Screens.await(() -> list.getAdapter().getItemCount() == 21);
        list.scrollToPosition(20);
        Screens.await(() -> list.getAdapter().getItemCount() == 25);
        // The device has a browser for the apps' links.
        Screens.browser();
        assertEquals("https://apps.test/21", Settings.opened(Settings.row(list, "App 21")).getDataString());
    }
}
