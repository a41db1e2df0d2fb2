package im.grouvi.app.groups;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;

import standin.Json;
import standin.Rows;
import standin.StandInServer;
import standin.Store;

import im.grouvi.app.GsonFactory;
import im.grouvi.app.Screens;
import im.grouvi.app.SignIn;
import im.grouvi.app.entity.GroupChannel;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;

/** Groups and members made through the stand-in's own calls, and the app's screens opened on them. */
final class Groups {

    private Groups() {
    }

    /** Calls the stand-in's REST API as the user, and returns the answer's JSON (null when empty). */
    static Object call(StandInServer server, Map<String, Object> user, String method, String path, Object body)
            throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(StandInServer.BASE_URL + "api/" + path).openConnection();
        c.setRequestMethod(method);
        Map<String, Object> device = server.store.first("devices", d -> d.get("user_id").equals(user.get("id")));
        c.setRequestProperty("Authorization", "Bearer " + device.get("access_token"));
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(Json.write(body).getBytes(StandardCharsets.UTF_8));
            }
        }
        if (c.getResponseCode() >= 300) {
            throw new AssertionError(method + " " + path + ": " + c.getResponseCode());
        }
        try (InputStream in = c.getInputStream()) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return text.isEmpty() ? null : Json.parse(text);
        }
    }

    /** A group made by its owner through POST groups; returns its channel row. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> create(StandInServer server, Map<String, Object> owner, String title, String privacy)
            throws Exception {
        Map<String, Object> made = (Map<String, Object>) call(server, owner, "POST", "groups",
                Store.row("title", title, "privacy", privacy, "owner_username", "Owl", "searchable", true,
                        "age_restricted", false, "read_only", false, "local", false));
        return server.store.get("channels", ((Number) ((Map<String, Object>) made.get("channel")).get("id")).longValue());
    }

    /** The app's user, Ann, signed in through the stand-in. */
    static Map<String, Object> me(StandInServer server) throws Exception {
        return SignIn.newUser(server, "Ann", "996700123456");
    }

    /** Another user of the app, with a device of its own for its calls. */
    static Map<String, Object> user(StandInServer server, String firstName) {
        Map<String, Object> user = Rows.user(server.store, firstName, null, null, firstName.toLowerCase() + "@example.com");
        Rows.device(server.store, (Long) user.get("id"), null);
        return user;
    }

    /** The user's new membership of the group, with the role. */
    static Map<String, Object> member(StandInServer server, Map<String, Object> channel, Map<String, Object> user,
            String role) {
        return Rows.membership(server.store, (Long) user.get("id"), (Long) channel.get("id"), role);
    }

    static Map<String, Object> membership(StandInServer server, Map<String, Object> channel, Map<String, Object> user) {
        return Rows.membershipOf(server.store, (Long) user.get("id"), (Long) channel.get("id"));
    }

    /** Opens the screen with the channel and membership extras that the app passes to it. */
    static <T extends Activity> T open(Class<T> screen, Map<String, Object> channel, Map<String, Object> membership) {
        Intent intent = new Intent().putExtra("channel", Json.write(channel));
        if (membership != null) {
            intent.putExtra("membership", Json.write(membership));
        }
        return Screens.start(screen, intent);
    }

    /** The alert of the dialog fragment shown with the tag. */
    static AlertDialog dialog(FragmentActivity screen, String tag) {
        screen.getSupportFragmentManager().executePendingTransactions();
        return (AlertDialog) ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** Clicks the view that shows the text, or its nearest clickable parent. */
    static void click(View root, String text) {
        View view = find(root, text);
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private static View find(View view, String text) {
        if (view instanceof android.widget.TextView && text.equals(((android.widget.TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = find(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The group as the app reads it. */
    static GroupChannel channel(Map<String, Object> row) {
        return GsonFactory.INSTANCE.getGson().fromJson(Json.write(row), GroupChannel.class);
    }

    static android.app.Application context() {
        return RuntimeEnvironment.getApplication();
    }
}
