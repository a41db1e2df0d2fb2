/*
 * Follows a signed-in app's socket through the app lifecycle, using the device row's silent flag
 * as the server's view of foreground and background. Showing MainActivity clears silent. Pushed
 * Message and User entities reach the local database, the session and the screen text. Pausing and
 * stopping the activity sets silent again. The connection survives 59 s in the background and is
 * gone after the 60th second, and resuming the activity reconnects it.
 */
package im.grouvi.app.auth;

import android.content.Intent;

import standin.Rows;
import standin.StandInServer;

import im.grouvi.app.AppSession;
import im.grouvi.app.AppTest;
import im.grouvi.app.Screens;
import im.grouvi.app.SignIn;
import im.grouvi.app.core.MessagesManager;
import im.grouvi.app.core.mqtt.SocketManager;
import im.grouvi.app.ui.activities.MainActivity;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The signed-in app's socket tells the server it is in the foreground, takes what the server pushes into the
 * database and the open screens, leaves 60 s after the app goes to the background and comes back with it.
 */
public class SocketTest extends AppTest {

    @Test
    public void followsTheAppAndTakesPushes() throws Exception {
        StandInServer server = StandInServer.start();
        Map<String, Object> user = SignIn.newUser(server, "Aida", "12015550123");
        long userId = (Long) user.get("id");
        Map<String, Object> device = server.store.get("devices", AppSession.INSTANCE.getDeviceId());
        // Right after sign-in, before any activity is shown, the device counts as silent.
        assertEquals(true, device.get("silent"));

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        // silent turns false only once MainActivity has been set up, so the test polls for it.
        Screens.await(() -> Boolean.FALSE.equals(device.get("silent")));

        Map<String, Object> message = Rows.message(server.store, Rows.COMMENTS_GROUP_ID, userId, null, "Pushed hello");
        // Each push names an entity type and carries a row. The user row is renamed to Aidana
        // before it is pushed so that the session's first name shows whether the push was applied.
        server.broker.push(userId, "entity", "Message", message);
        user.put("first_name", "Aidana");
        server.broker.push(userId, "entity", "User", user);
        Screens.await(() -> MessagesManager.INSTANCE.getByUuids(new String[] {(String) message.get("uuid")})
                .toBlocking().single().size() == 1);
        Screens.await(() -> "Aidana".equals(AppSession.INSTANCE.getUser().getFirstName()));
        // The pushed text must appear somewhere in the view tree of the open MainActivity, not
        // just in the database.
        Screens.await(() -> Screens.texts(main.get().getWindow().getDecorView()).toString().contains("Pushed hello"));

        main.pause().stop();
        Screens.await(() -> Boolean.TRUE.equals(device.get("silent")));
        // The main looper is advanced by 59 s and then by 1 s more. At 59 s the connection must
        // still be up; after the full 60 s it must be gone on both the server and the app side.
        ShadowLooper.idleMainLooper(59, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(server.broker.isConnected((Long) device.get("id")));
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        Screens.await(() -> !server.broker.isConnected((Long) device.get("id")) && !SocketManager.INSTANCE.isConnected());

        // Bringing MainActivity back to the foreground must reconnect both sides.
        main.start().resume();
        Screens.await(() -> server.broker.isConnected((Long) device.get("id")) && SocketManager.INSTANCE.isConnected());
    }
}
