/*
 * Opens both user counters on UserExploreActivity and builds each started UsersListActivity from
 * the captured intent. The new-users list must put Bob before Alina and show the same rows after a
 * recreate. From a row it must open a profile, and from the row's action button a dialer. The
 * recommended list, reached from the same counters, must show Bob, who is flagged defined, and not
 * Alina.
 */
package im.grouvi.app.explore;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import standin.StandInServer;

import im.grouvi.app.AppTest;
import im.grouvi.app.R;
import im.grouvi.app.Screens;
import im.grouvi.app.SignIn;
import im.grouvi.app.ui.activities.ProfileActivity;
import im.grouvi.app.ui.activities.UserExploreActivity;
import im.grouvi.app.ui.activities.UsersListActivity;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static im.grouvi.app.explore.Explore.next;
import static im.grouvi.app.explore.Explore.showing;
import static im.grouvi.app.explore.Explore.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A user counter's list: the new users newest first, or the recommended ones. */
public class UsersListTest extends AppTest {

    @Test
    public void newAndRecommendedUsersListOpenProfileAndDialer() throws Exception {
        StandInServer server = StandInServer.start();
        Map<String, Object> me = Explore.user(server, "Ann", null, Explore.ANN);
        Explore.user(server, "Alina", "Brown", "996700222222");
        Map<String, Object> bob = Explore.user(server, "Bob", "Stone", "996700444444");
        // Only Bob's row gets "defined", which is the one difference the recommended-list check at
        // the end relies on.
        bob.put("defined", true);
        SignIn.as(server, me);

        UserExploreActivity explore = Screens.start(UserExploreActivity.class, new Intent());
        RecyclerView counters = explore.findViewById(R.id.explore_items);
        tap(counters, explore.getString(R.string.main_groups_search_new));
        // The counter tap only records an intent; buildActivity(...).setup() takes the list
        // through create, start and resume on that intent.
        ActivityController<UsersListActivity> list = Robolectric.buildActivity(UsersListActivity.class, next()).setup();
        List<String> texts = showing(list.get().findViewById(R.id.recycler_view), "Alina Brown");
        // Bob was created after Alina, so newest-first order must place him earlier.
        assertTrue(texts.indexOf("Bob Stone") < texts.indexOf("Alina Brown"));
        // Turning the screen keeps the list the view model loaded once.
        list.recreate();
        RecyclerView users = list.get().findViewById(R.id.recycler_view);
        // The whole list of texts must match the one read before recreate, in the same order.
        assertEquals(texts, showing(users, "Alina Brown"));
        tap(users, "Bob Stone");
        assertEquals(ProfileActivity.class.getName(), next().getComponent().getClassName());
        tap(users, "Bob Stone", R.id.action_button);
        // The stored 996700444444 becomes tel:+996700444444.
        assertEquals("tel:+996700444444", next().getDataString());

        // The explore screen is still alive, so its counters list is reused for the second
        // counter.
        tap(counters, explore.getString(R.string.main_groups_search_recommended));
        UsersListActivity recommended = Robolectric.buildActivity(UsersListActivity.class, next()).setup().get();
        texts = showing(recommended.findViewById(R.id.recycler_view), "Bob Stone");
        assertFalse(texts.contains("Alina Brown"));
    }
}
