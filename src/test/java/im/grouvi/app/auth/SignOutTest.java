/*
 * Checks three ways a signed-in app ends up signed out: logout chosen from Settings and confirmed
 * in its dialog, a force_logout pushed by the broker, and the device's access token revoked by
 * another device of the same user. Each test signs in a new user with SignIn.newUser, triggers its
 * path, and waits for the session's user to become null. It then runs assertSignedOut, which
 * checks the saved auth data, the socket on both sides, the local membership of the posts group
 * and a queued MainActivity restart.
 */
package im.grouvi.app.auth;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;

import standin.Rows;
import standin.StandInServer;
import standin.Store;

import im.grouvi.app.App;
import im.grouvi.app.AppSession;
import im.grouvi.app.AppTest;
import im.grouvi.app.R;
import im.grouvi.app.Screens;
import im.grouvi.app.SignIn;
import im.grouvi.app.core.MembershipsManager;
import im.grouvi.app.core.Preferences;
import im.grouvi.app.core.mqtt.SocketManager;
import im.grouvi.app.entity.AppTabItem;
import im.grouvi.app.ui.activities.MainActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Sign out from Settings, or by the server (force_logout, or CONNACK 5 on connect); the app is left signed out. */
public class SignOutTest extends AppTest {

    @Test
    public void signsOutFromSettings() throws Exception {
        StandInServer server = StandInServer.start();
        SignIn.newUser(server, "Aida", "12015550123");
        // The device row is read while still signed in. After sign-out the test reads this same
        // map again, so it expects the server to change the row in place.
        Map<String, Object> device = server.store.get("devices", AppSession.INSTANCE.getDeviceId());
        Application app = RuntimeEnvironment.getApplication();
        // MainActivity is opened straight on the Settings tab so that the toolbar holding the
        // logout item exists.
        Activity main = Screens.start(MainActivity.class,
                MainActivity.Companion.getIntentAsNewTask(app, null, new AppTabItem.SettingsTab()));
        ((Toolbar) AuthScreens.settings(main).findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.logout, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        Screens.await(() -> AppSession.INSTANCE.getUser() == null);
        // On this path the server must also have dropped the device's access token. The
        // server-driven paths below do not check this.
        assertNull(device.get("access_token"));
        assertSignedOut(server, (Long) device.get("id"));
    }

    @Test
    public void signsOutWhenTheServerForcesIt() throws Exception {
        StandInServer server = StandInServer.start();
        Map<String, Object> user = SignIn.newUser(server, "Aida", "12015550123");
        long deviceId = AppSession.INSTANCE.getDeviceId();
        // The push is addressed by user id and carries nothing but its type.
        server.broker.push((Long) user.get("id"), Store.row("type", "force_logout"));
        Screens.await(() -> AppSession.INSTANCE.getUser() == null);
        assertSignedOut(server, deviceId);
    }

    @Test
    public void signsOutWhenItsSocketIsRefused() throws Exception {
        StandInServer server = StandInServer.start();
        Map<String, Object> user = SignIn.newUser(server, "Aida", "12015550123");
        long deviceId = AppSession.INSTANCE.getDeviceId();
        // Another device of the user signs this one out: the socket drops, and its reconnect gets CONNACK 5.
        Map<String, Object> other = Rows.device(server.store, (Long) user.get("id"), null);
        HttpURLConnection revoke = (HttpURLConnection) new URL(StandInServer.BASE_URL + "api/user/devices/" + deviceId
                + "/access_token").openConnection();
        revoke.setRequestMethod("DELETE");
        revoke.setRequestProperty("Authorization", "Bearer " + other.get("access_token"));
        // Checking for 200 makes sure the revoke really took effect on the server before the test
        // starts waiting on the app.
        assertEquals(200, revoke.getResponseCode());
        Screens.await(() -> AppSession.INSTANCE.getUser() == null);
        assertSignedOut(server, deviceId);
    }

    /**
     * Every sign-out path must leave: no saved auth data, no socket client on the App, no socket
     * connection, no broker connection for the device, no local membership of the posts group, and
     * a MainActivity start queued.
     */
    private static void assertSignedOut(StandInServer server, long deviceId) {
        assertNull(Preferences.INSTANCE.getAuthData());
        assertNull(App.Companion.getInstance().getSocketClient());
        assertFalse(SocketManager.INSTANCE.isConnected());
        // The broker sees the disconnect asynchronously, so this check polls instead of asserting
        // once.
        Screens.await(() -> !server.broker.isConnected(deviceId));
        // The membership lookup is an Rx observable read with toBlocking().single(). A null result
        // means the local data for the posts group has been cleared.
        Screens.await(() -> MembershipsManager.INSTANCE.getByChannelId(Rows.POSTS_GROUP_ID).toBlocking().single() == null);
        // Robolectric's getNextStartedActivity removes the intent it returns, so this checks the
        // next queued start.
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
    }
}
