/*
 * Robolectric tests of the screens behind the Settings rows: privacy, logged-in devices, alerts
 * and sounds, and chat media and links. Each test starts a StandInServer with a signed-in Ann and
 * opens a screen from MainActivity through the Settings helper. Effects are checked in up to three
 * places: the user map the server holds, the user JSON saved in Preferences (through saved), and
 * the labels shown. The device tests also follow the server's device rows and the list adapter's
 * count. One of them rebinds a row by hand to check that a click listener is removed.
 */
package im.grouvi.app.profile;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import standin.Rows;
import standin.StandInServer;
import standin.Store;

import im.grouvi.app.AppSession;
import im.grouvi.app.AppTest;
import im.grouvi.app.R;
import im.grouvi.app.Screens;
import im.grouvi.app.SignIn;
import im.grouvi.app.core.Preferences;
import im.grouvi.app.ui.activities.SettingsAlertsSoundsActivity;
import im.grouvi.app.ui.activities.SettingsChatMediaLinksActivity;
import im.grouvi.app.ui.activities.SettingsPrivacyActivity;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SettingsScreensTest extends AppTest {

    /**
     * Looks for a JSON fragment inside the saved user string, so the expected text must match the
     * saved spacing exactly, e.g. a space after each colon. With no saved user it searches "" and
     * returns false.
     */
    private static boolean saved(String json) {
        return Preferences.INSTANCE.getPreferences().getString("user", "").contains(json);
    }

    @Test
    public void privacyChoiceReachesServerAndPreferences() throws Exception {
        StandInServer server = StandInServer.start();
        Map<String, Object> ann = SignIn.newUser(server, "Ann", "996700111111");

        Activity screen = Settings.tap(Settings.open(), R.id.setting_privacy);
        assertTrue(screen instanceof SettingsPrivacyActivity);
        Settings.tap(screen, R.id.who_can_contact_you);
        // Position 2 must become existing_contact on the server and in Preferences, and the row
        // must show "Only my contacts".
        Settings.pick(2);
        Settings.answer(DialogInterface.BUTTON_POSITIVE);
        Screens.await(() -> "existing_contact".equals(ann.get("contactable_user_property")));
        assertTrue(saved("\"contactable_user_property\": \"existing_contact\""));
        assertTrue(Screens.texts(screen.findViewById(R.id.who_can_contact_you)).contains("Only my contacts"));

        // Ann's session ends on another device: the next choice fails and the saved one shows again.
        server.store.first("devices", d -> ann.get("id").equals(d.get("user_id"))).put("access_token", null);
        // With the token gone, choosing position 0 fails on the server. The row must then show the
        // saved "Only my contacts" again, and Preferences must keep existing_contact.
        Settings.tap(screen, R.id.who_can_contact_you);
        Settings.pick(0);
        Settings.answer(DialogInterface.BUTTON_POSITIVE);
        Screens.await(() -> Screens.texts(screen.findViewById(R.id.who_can_contact_you)).contains("Only my contacts"));
        assertTrue(saved("\"contactable_user_property\": \"existing_contact\""));
    }

    @Test
    public void privacyValueTheAppDoesNotKnowOpensWithoutAName() throws Exception {
        StandInServer server = StandInServer.start();
        Map<String, Object> ann = Rows.user(server.store, "Ann", null, "996700111111", null);
        // Ann is signed in with a privacy value that the screen has no name for.
        ann.put("contactable_user_property", "friends_of_friends");
        SignIn.as(server, ann);

        Activity screen = Settings.tap(Settings.open(), R.id.setting_privacy);
        // The privacy row must hold a single text, since there is no name for the value.
        assertEquals(1, Screens.texts(screen.findViewById(R.id.who_can_contact_you)).size());
    }

    @Test
    public void devicesAreListedSeenAndLoggedOutOneThenTheOthers() throws Exception {
        StandInServer server = StandInServer.start();
        Map<String, Object> ann = SignIn.newUser(server, "Ann", "996700111111");
        long id = (Long) ann.get("id");
        // Two more devices for Ann: a web one already marked seen and an iPhone listed in
        // new_device_ids. The list should then have three rows: this device, the new iPhone and
        // the web device.
        Map<String, Object> web = Rows.device(server.store, id, Store.row("platform", "web", "os_version", "Linux"));
        web.put("seen", true);
        Map<String, Object> phone = Rows.device(server.store, id, Store.row("platform", "ios", "model", "iPhone", "os_version", "17"));
        ann.put("new_device_ids", List.of(phone.get("id")));

        Activity security = Settings.tap(Settings.open(), R.id.setting_security);
        Activity screen = Settings.tap(security, R.id.logged_in_devices);
        RecyclerView list = screen.findViewById(R.id.devices_recycler_view);
        // Opening the list must also leave new_device_ids empty on the server.
        Screens.await(() -> list.getAdapter().getItemCount() == 3 && ((List<?>) ann.get("new_device_ids")).isEmpty());
        // This device, with the address and country it signed in from.
        assertTrue(Screens.texts(list.getChildAt(0)).contains("127.0.0.1 - Kyrgyzstan"));
        assertTrue(Screens.texts(list.getChildAt(1)).containsAll(
                List.of(screen.getString(R.string.settings_privacy_devices_header_new_devices), "iPhone, 17")));

        // Tapping the iPhone row and confirming must clear that device's access token and cut the
        // list to two rows. The web device then moves to row 1, under the other-devices header.
        Settings.tap(screen, list.getChildAt(1).findViewById(R.id.device_info_layout));
        Settings.answer(DialogInterface.BUTTON_POSITIVE);
        Screens.await(() -> phone.get("access_token") == null && list.getAdapter().getItemCount() == 2);
        Screens.await(() -> Screens.texts(list.getChildAt(1)).containsAll(
                List.of(screen.getString(R.string.settings_privacy_devices_other_devices), "Linux")));
        // The current device's row holds the log-out-others button. Confirming it must clear the
        // web device's token and leave one row, while the app stays signed in.
        Settings.tap(screen, list.getChildAt(0).findViewById(R.id.log_out_other_devices));
        Settings.answer(DialogInterface.BUTTON_POSITIVE);
        Screens.await(() -> web.get("access_token") == null && list.getAdapter().getItemCount() == 1);
        assertTrue(AppSession.INSTANCE.isLoggedIn());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void recycledDeviceRowOfTheCurrentDeviceDropsTheLogOutTap() throws Exception {
        StandInServer server = StandInServer.start();
        Map<String, Object> ann = SignIn.newUser(server, "Ann", "996700111111");
        Rows.device(server.store, (Long) ann.get("id"), Store.row("platform", "ios", "model", "iPhone", "os_version", "17"));

        Activity security = Settings.tap(Settings.open(), R.id.setting_security);
        Activity screen = Settings.tap(security, R.id.logged_in_devices);
        RecyclerView list = screen.findViewById(R.id.devices_recycler_view);
        // Two rows are expected: this device and the iPhone.
        Screens.await(() -> list.getChildCount() == 2);
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(1);
        // Binding the current device, position 0, into the holder that showed the iPhone must
        // remove the click listener on that row, so a reused view cannot start logging out the
        // current device.
        list.getAdapter().onBindViewHolder(row, 0);
        assertFalse(row.itemView.findViewById(R.id.device_info_layout).hasOnClickListeners());
    }

    @Test
    public void alertsAndSoundsSaveOnServerAndInPreferences() throws Exception {
        StandInServer server = StandInServer.start();
        Map<String, Object> ann = SignIn.newUser(server, "Ann", "996700111111");

        Activity screen = Settings.tap(Settings.open(), R.id.setting_notifications);
        assertTrue(screen instanceof SettingsAlertsSoundsActivity);
        // The reply switch must set push_notify_on to all_messages on the server.
        Settings.tap(screen, R.id.reply_alert_switch);
        Screens.await(() -> "all_messages".equals(ann.get("push_notify_on")));
        // The messages switch mutes Ann, and while she is muted the LED colour row is hidden. The
        // second tap below unmutes her so that row can be used.
        Settings.tap(screen, R.id.messages_alert_switch);
        Screens.await(() -> Boolean.TRUE.equals(ann.get("muted")));
        assertTrue(saved("\"muted\": true") && saved("\"push_notify_on\": \"all_messages\""));
        assertEquals(View.GONE, screen.findViewById(R.id.led_color).getVisibility());
        Settings.tap(screen, R.id.messages_alert_switch);

        // Picking position 1 and then cancelling must leave the colour at 2196F3. Picking again
        // and confirming stores F44336, and the row then shows "Red".
        Settings.tap(screen, R.id.led_color);
        Settings.pick(1);
        Settings.answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("2196F3", Preferences.INSTANCE.getNotificationLedColor());
        Settings.tap(screen, R.id.led_color);
        Settings.pick(1);
        Settings.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("F44336", Preferences.INSTANCE.getNotificationLedColor());
        assertTrue(Screens.texts(screen.findViewById(R.id.led_color)).contains("Red"));

        // The posts switch mutes Ann's membership in the posts group, so the test watches that
        // membership row and not her user row.
        Map<String, Object> posts = Rows.membershipOf(server.store, (Long) ann.get("id"), Rows.POSTS_GROUP_ID);
        Settings.tap(screen, R.id.posts_alert_switch);
        Screens.await(() -> Boolean.TRUE.equals(posts.get("muted")));
    }

    @Test
    public void chatMediaLinksSetThePrefsTheChatReads() throws Exception {
        StandInServer server = StandInServer.start();
        SignIn.newUser(server, "Ann", "996700111111");

        Activity screen = Settings.tap(Settings.open(), R.id.setting_chat_media_links);
        assertTrue(screen instanceof SettingsChatMediaLinksActivity);
        // Always-download must turn on and hide the Wi-Fi switch; text-only mode must turn on and
        // hide always-download.
        Settings.tap(screen, R.id.always_download_switch);
        assertTrue(Preferences.INSTANCE.isAutoDownloadImagesAlways());
        assertEquals(View.GONE, screen.findViewById(R.id.wifi_switch).getVisibility());
        Settings.tap(screen, R.id.text_only_switch);
        assertTrue(Preferences.INSTANCE.isTextOnlyModeEnabled());
        assertEquals(View.GONE, screen.findViewById(R.id.always_download_switch).getVisibility());
        // Checked against its value before the tap, so the test passes whichever default is saved.
        boolean inApp = Preferences.INSTANCE.isUseInAppBrowser();
        Settings.tap(screen, R.id.inapp_browser_switch);
        assertEquals(!inApp, Preferences.INSTANCE.isUseInAppBrowser());
    }
}
