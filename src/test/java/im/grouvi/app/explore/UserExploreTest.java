/*
 * Seeds Ann and three other users, with a direct chat only between Ann and Alina, signs Ann in and
 * drives UserExploreActivity. It reads the user counters first, then queries "ali" and checks the
 * result list. Tapping a row must give a profile intent carrying Alice's JSON, her action button a
 * dial intent, and Alina's row a direct chat because she already talks with Ann.
 */
package im.grouvi.app.explore;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import standin.Rows;
import standin.StandInServer;

import im.grouvi.app.AppTest;
import im.grouvi.app.R;
import im.grouvi.app.Screens;
import im.grouvi.app.SignIn;
import im.grouvi.app.ui.activities.DirectChatActivity;
import im.grouvi.app.ui.activities.ProfileActivity;
import im.grouvi.app.ui.activities.UserExploreActivity;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import static im.grouvi.app.explore.Explore.id;
import static im.grouvi.app.explore.Explore.next;
import static im.grouvi.app.explore.Explore.showing;
import static im.grouvi.app.explore.Explore.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The Directs tab's search: the user counters, then a plain user's search over its chats and the server. */
public class UserExploreTest extends AppTest {

    @Test
    public void plainUserFindsPeopleAndOpensChatProfileAndDialer() throws Exception {
        StandInServer server = StandInServer.start();
        Map<String, Object> me = Explore.user(server, "Ann", null, Explore.ANN);
        Map<String, Object> alina = Explore.user(server, "Alina", "Brown", "996700222222");
        Map<String, Object> alice = Explore.user(server, "Alice", "Smith", "996700333333");
        Explore.user(server, "Bob", "Stone", "996700444444");
        Rows.direct(server.store, id(me), id(alina));
        SignIn.as(server, me);

        UserExploreActivity screen = Screens.start(UserExploreActivity.class, new Intent());
        // The counters list is read once it shows "3", and it must also hold the new-users label.
        List<String> counters = showing(screen.findViewById(R.id.explore_items), "3");
        assertTrue(counters.contains(screen.getString(R.string.main_groups_search_new)));

        // "ali" must match Alice Smith and Alina Brown but not Bob Stone.
        screen.setQuery("ali");
        RecyclerView search = screen.findViewById(R.id.posts_recyclerview);
        List<String> texts = showing(search, "Alice Smith");
        assertTrue(texts.contains("Alina Brown"));
        assertFalse(texts.contains("Bob Stone"));
        tap(search, "Alice Smith");
        Intent profile = next();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        // Whitespace is stripped before matching, so the check holds whether the user extra is
        // pretty-printed or compact JSON.
        assertTrue(profile.getStringExtra("user").replaceAll("\\s", "").contains("\"id\":" + alice.get("id")));
        // This taps the row's action_button rather than the row itself, which gives a dial intent
        // instead of a profile.
        tap(search, "Alice Smith", R.id.action_button);
        Intent dial = next();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The stored number 996700333333 comes back with a leading + in the tel: URI.
        assertEquals("tel:+996700333333", dial.getDataString());
        // Alina already shares a direct chat with Ann, seeded above, so her row opens
        // DirectChatActivity rather than a profile.
        tap(search, "Alina Brown");
        assertEquals(DirectChatActivity.class.getName(), next().getComponent().getClassName());
    }
}
