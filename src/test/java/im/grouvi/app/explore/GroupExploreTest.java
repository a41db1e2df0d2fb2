package im.grouvi.app.explore;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import standin.StandInServer;

import im.grouvi.app.AppTest;
import im.grouvi.app.R;
import im.grouvi.app.Screens;
import im.grouvi.app.SignIn;
import im.grouvi.app.ui.activities.BrowseActivity;
import im.grouvi.app.ui.activities.GroupChatActivity;
import im.grouvi.app.ui.activities.GroupExploreActivity;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import static im.grouvi.app.explore.Explore.group;
import static im.grouvi.app.explore.Explore.next;
import static im.grouvi.app.explore.Explore.showing;
import static im.grouvi.app.explore.Explore.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The Groups tab's search: counters and keywords, then the groups a search finds. */
public class GroupExploreTest extends AppTest {

    @Test
    public void countersKeywordsAndSearchOpenTheirScreens() throws Exception {
        StandInServer server = StandInServer.start();
        Map<String, Object> me = Explore.user(server, "Ann", null, Explore.ANN);
        Map<String, Object> bob = Explore.user(server, "Bob", null, "996700222222");
        group(server, bob, "Jazz club", "music", me);
        // This tag differs from the first group's only in case, and the expected list counts both
        // under #music with 2, so keywords are merged without regard to case.
        group(server, bob, "Jazz fans", "Music");
        group(server, bob, "Chess corner", "games");
        SignIn.as(server, me);

        GroupExploreActivity screen = Screens.start(GroupExploreActivity.class, new Intent());
        RecyclerView explore = screen.findViewById(R.id.explore_items);
        // Beside their emoji: new, all three; popular, the club with two members; then the keywords by use.
        List<String> texts = showing(explore, "#games");
        // Drops every text that has no letter or digit, such as the emoji beside the counters, so
        // only labels and numbers are compared.
        texts.removeIf(t -> !t.matches(".*[\\p{L}\\p{N}].*"));
        assertEquals(List.of(screen.getString(R.string.main_groups_search_recommended),
                screen.getString(R.string.main_groups_search_popular), "1",
                screen.getString(R.string.main_groups_search_new), "3",
                screen.getString(R.string.main_groups_search_header_topics), "#music", "2", "#games", "1"), texts);

        screen.setQuery("jazz");
        // The query's results are read from a separate list, not from the explore items.
        RecyclerView search = screen.findViewById(R.id.posts_recyclerview);
        texts = showing(search, "Jazz fans");
        assertTrue(texts.contains("Jazz club"));
        // The lowercase query matches both Jazz titles, while the chess group is left out.
        assertFalse(texts.contains("Chess corner"));
        tap(search, "Jazz fans");
        Intent chat = next();
        assertEquals(GroupChatActivity.class.getName(), chat.getComponent().getClassName());
        assertTrue(chat.getStringExtra("channel").contains("Jazz fans"));

        // Clearing the query returns to the explore list before its new-groups counter is tapped.
        screen.setQuery("");
        tap(explore, screen.getString(R.string.main_groups_search_new));
        Intent browse = next();
        assertEquals(BrowseActivity.class.getName(), browse.getComponent().getClassName());
        // The browse payload is JSON in a string extra, and whitespace is stripped so the count
        // check doesn't depend on its spacing.
        String data = browse.getStringExtra(BrowseActivity.Companion.getKeyBrowseData()).replaceAll("\\s", "");
        // The same 3 that the explore list showed for new groups has to reach BrowseActivity.
        assertTrue(data, data.contains("\"newGroupsCount\":3"));
    }
}
