package im.grouvi.app.admin;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import standin.AdminRoutes;
import standin.Json;
import standin.Rows;
import standin.StandInServer;
import standin.Store;

import im.grouvi.app.R;
import im.grouvi.app.Screens;
import im.grouvi.app.SignIn;

import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/** The app's owner or an admin signed in through the stand-in, the users, groups and reports its own calls make. */
final class Admins {

    private Admins() {
    }

    /** Olga, signed in with the app role ("owner" or "admin"). */
    static Map<String, Object> signIn(StandInServer server, String role) throws Exception {
        Map<String, Object> me = me(server, role);
        SignIn.as(server, me);
        return me;
    }

    /** Olga with the app role, not signed in yet. */
    static Map<String, Object> me(StandInServer server, String role) {
        Map<String, Object> me = Rows.user(server.store, "Olga", "Owner", "996700100100", null);
        return Rows.appRole(server.store, (Long) me.get("id"), role);
    }

    static Map<String, Object> user(StandInServer server, String firstName, String phone) {
        return Rows.user(server.store, firstName, "Doe", phone, null);
    }

    static Map<String, Object> group(StandInServer server, Map<String, Object> owner, String title) {
        return Rows.group(server.store, (Long) owner.get("id"), title, "_public");
    }

    /** A report of the user or group ("user_reports" or "group_reports") as POST users|groups/{id}/report makes it. */
    static void report(StandInServer server, String table, Map<String, Object> target, Map<String, Object> reporter) {
        boolean user = table.equals("user_reports");
        server.store.insert(table, Store.row(user ? "user_id" : "channel_id", target.get("id"),
                user ? "reporter_id" : "user_id", reporter.get("id"), "reason", "spam", "created_at", Json.now()));
        AdminRoutes.countReports(server);
    }

    static <T extends Activity> T open(Class<T> screen) {
        return Screens.start(screen, new Intent());
    }

    /** The row of the screen's list that shows the text, once the list shows it. */
    static View row(Activity screen, String text) {
        return Screens.row(screen.findViewById(R.id.recycler_view), text);
    }

    /** Picks the item with the text in the bottom menu that the screen shows. */
    static void choose(Activity screen, String text) {
        ShadowLooper.idleMainLooper();
        DialogFragment menu = (DialogFragment) ((AppCompatActivity) screen).getSupportFragmentManager()
                .findFragmentByTag("open_bottom_context_menu");
        Screens.row(menu.getDialog().findViewById(R.id.bottom_sheet_action_recycler), text).performClick();
        ShadowLooper.idleMainLooper();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The screen that the app started last, by class name. */
    static String started() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }
}
