package im.grouvi.app.explore;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import standin.Rows;
import standin.StandInServer;

import im.grouvi.app.Screens;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/** The explore tests' people and groups, made on the stand-in, and the lists they show in the app. */
final class Explore {
    static final String ANN = "996700111111";

    private Explore() {
    }

    static long id(Map<String, Object> row) {
        return (Long) row.get("id");
    }

    static Map<String, Object> user(StandInServer server, String firstName, String lastName, String phone) {
        return Rows.user(server.store, firstName, lastName, phone, null);
    }

    /** A public group of the owner with a hashtag, which the others joined. */
    @SafeVarargs
    static Map<String, Object> group(StandInServer server, Map<String, Object> owner, String title, String hashtag,
            Map<String, Object>... members) {
        Map<String, Object> group = Rows.group(server.store, id(owner), title, "_public");
        group.put("hashtags", new ArrayList<>(List.of(hashtag)));
        for (Map<String, Object> member : members) {
            Rows.membership(server.store, id(member), id(group), "member");
        }
        return group;
    }

    /** The texts of the list, once it shows the text. */
    static List<String> showing(RecyclerView list, String text) {
        Screens.await(() -> texts(list).stream().anyMatch(t -> t.contains(text)));
        return texts(list);
    }

    private static List<String> texts(RecyclerView list) {
        list.measure(0, 0);
        list.layout(0, 0, 1080, 5000);
        return Screens.texts(list);
    }

    /** Taps the text in the list (or the view of that id in its row), a while after any earlier tap. */
    static void tap(RecyclerView list, String text, int viewId) {
        showing(list, text);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (Screens.texts(row).contains(text)) {
                View view = viewId == 0 ? showing(row, text) : row.findViewById(viewId);
                while (!view.isClickable()) {
                    view = (View) view.getParent();
                }
                ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
                view.performClick();
                return;
            }
        }
    }

    private static View showing(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = showing(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static void tap(RecyclerView list, String text) {
        tap(list, text, 0);
    }

    /** The intent of the screen the app starts next. */
    static Intent next() {
        Screens.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
